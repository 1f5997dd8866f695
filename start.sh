#!/usr/bin/env bash
# Starts NotifyHook on this machine, where Robolectric is its host (see README.md):
#   bash start.sh            the stand-ins below (unless already running) and then the app
#   bash start.sh app        NotifyHookApp and MainActivity under Robolectric, commands on stdin
#   bash start.sh endpoint [--port 18443] [--max-body N] [--version-code N] [--skew-ms N] [code...]
#                            the member endpoint stand-in (stubs/EndpointStub.kt)
#   bash start.sh dns [ports] [host=address...]
#                            the DoH resolver stand-ins (stubs/DohStub.kt)
# The app's settings are src/test/resources/notifyhook.properties: the endpoint
# https://endpoint.example.com:18443/, a name that only the DoH stand-ins on 18853 and 18854 know.
set -euo pipefail
cd "$(dirname "$0")"
mkdir -p target
( flock 9  # one build at a time when parts start together
  if [ ! -e target/cp.txt ] || [ -n "$(find pom.xml src stubs -newer target/cp.txt | head -1)" ]; then
    mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt -Dmdep.includeScope=test </dev/null
  fi ) 9>target/start.lock
run=(java -Djavax.net.ssl.trustStore=target/tls/trust.p12 -Djavax.net.ssl.trustStorePassword=notifyhook
  -Djavax.net.ssl.trustStoreType=PKCS12 -cp "target/test-classes:target/classes:$(cat target/cp.txt)")
up() { (exec 3<>/dev/tcp/127.0.0.1/"$1") 2>/dev/null; }
case "${1:-}" in
  endpoint) shift; exec "${run[@]}" com.mm.notifyhook.stubs.EndpointStubKt "$@" ;;
  dns) shift; exec "${run[@]}" com.mm.notifyhook.stubs.DohStubKt "$@" ;;
  app) exec "${run[@]}" -Drobolectric.usePreinstrumentedJars=false -Xmx3g org.junit.runner.JUnitCore com.mm.notifyhook.start.AppStart ;;
  "")
    trap 'kill $(jobs -p) 2>/dev/null' EXIT
    up 18443 || exec "${run[@]}" com.mm.notifyhook.stubs.EndpointStubKt 123456 </dev/null &
    up 18853 || exec "${run[@]}" com.mm.notifyhook.stubs.DohStubKt </dev/null &
    sleep 2
    "${run[@]}" -Drobolectric.usePreinstrumentedJars=false -Xmx3g org.junit.runner.JUnitCore com.mm.notifyhook.start.AppStart ;;
  *) sed -n '2,9p' "$0"; exit 2 ;;
esac
