#!/usr/bin/env bash
# Android build steps that Maven has no plugin for (called by pom.xml):
#   resources: unpacks the AARs onto the class paths, compiles the app's and the libraries' res
#              with Debian's aapt into R.java and target/resources.ap_, and writes Robolectric's
#              test_config.properties;
#   tls:       the stand-in endpoint's certificate (target/tls/server.p12) and the trust store
#              that the JVM running the app is given (target/tls/trust.p12).
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
case "$1" in
resources)
  rm -rf $t/aar/x
  mkdir -p $t/aar/x $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
  res=() pkgs=()
  for a in $t/aar/all/*.aar; do
    n=$(basename "$a" .aar) d=$t/aar/x/$(basename "$a" .aar)
    unzip -qo "$a" -d "$d"
    out=$t/test-classes
    if [ -e "$t/aar/main/$n.aar" ]; then
      out=$t/classes
      if [ -d "$d/res" ]; then
        # aapt v1 reads neither <id name=".."/> nor attributes newer than its framework
        find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' -e '/<attr name="android:lStar"/d' {} +
        res+=(-S "$d/res")
      fi
      [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
    fi
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -e "$j" ] && unzip -qo "$j" -d "$out"; done
  done
  aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $t/resources.ap_
  printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.mm.notifyhook\n' \
    "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/resources.ap_" > $t/test-classes/com/android/tools/test_config.properties
  ;;
tls)
  d=$t/tls
  [ -e $d/trust.p12 ] && exit 0
  mkdir -p $d
  keytool -genkeypair -alias endpoint -keyalg EC -groupname secp256r1 -validity 3650 -dname CN=endpoint.example.com \
    -ext SAN=dns:endpoint.example.com,ip:127.0.0.1 -keystore $d/server.p12 -storetype PKCS12 -storepass notifyhook
  keytool -exportcert -alias endpoint -keystore $d/server.p12 -storepass notifyhook -file $d/endpoint.crt
  keytool -importcert -noprompt -alias endpoint -file $d/endpoint.crt -keystore $d/trust.p12 -storetype PKCS12 -storepass notifyhook
  ;;
esac
