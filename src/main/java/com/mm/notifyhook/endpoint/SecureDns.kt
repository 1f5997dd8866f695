package com.mm.notifyhook.endpoint

import java.net.Inet6Address
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import okhttp3.Dns
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.dnsoverhttps.DnsOverHttps

/**
 * DNS สำหรับ endpoint ของ backend — resolve hostname ผ่าน **DNS-over-HTTPS** (ถาม DNS ในช่อง HTTPS)
 *
 * ใส่ **หลาย resolver + fallback** (Cloudflare → Google → system) และ **filter ผลที่ผิดปกติ**
 * (drop IP link-local/any) — bootstrap IP ใช้ IP ดิบของ resolver เอง (ไม่ต้อง resolve hostname ของ resolver ก่อน)
 */
object SecureDns : Dns {

    /**
     * Shared by both DoH resolvers; the 5-second timeouts keep a stalled resolver from blocking
     * the fallback to the next one.
     */
    private val bootstrap = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .build()

    /** DoH ตาม build setting doh.resolvers (ค่าเริ่มต้น: Cloudflare ก่อน แล้ว Google) แล้วค่อย system เป็น fallback */
    private val resolvers: List<Pair<String, Dns>> = EndpointConfig.setting("doh.resolvers").split(';').filter { it.isNotBlank() }.map {
        val (name, url, ips) = it.split('|') // name|url|bootstrap IPs คั่นด้วย ,
        name to doh(url, *ips.split(',').toTypedArray())
    } + ("DNS ของระบบ" to Dns.SYSTEM)

    private fun doh(url: String, vararg ips: String) = DnsOverHttps.Builder()
        .client(bootstrap)
        .url(url.toHttpUrl())
        .bootstrapDnsHosts(ips.map { InetAddress.getByName(it) }) // IP ดิบ — DoH คุยกับ resolver ตรง
        .includeIPv6(true)
        .build()

    // cache ผล + แหล่งที่ resolve ได้ กันยิง DoH ซ้ำทุกคำขอ + ให้ดูได้ว่า resolve ผ่าน resolver ไหน
    private const val CACHE_MS = 5 * 60_000L
    /**
     * Each value is a (storedAtMillis, addresses) pair; stale entries are overwritten, never
     * removed.
     */
    private val cache = mutableMapOf<String, Pair<Long, List<InetAddress>>>()
    private val lastSource = mutableMapOf<String, String>()

    /**
     * Null until a lookup of this hostname succeeds.
     */
    fun describe(hostname: String): String? = synchronized(lastSource) { lastSource[hostname] }

    override fun lookup(hostname: String): List<InetAddress> {
        // The lock is released before resolving, so concurrent misses can resolve the same host
        // twice; the later write wins.
        synchronized(cache) {
            cache[hostname]?.let { (t, addrs) ->
                if (System.currentTimeMillis() - t < CACHE_MS) return addrs
            }
        }
        var lastErr: Exception? = null
        // Order matters: the first resolver with a non-empty filtered result wins, so the system
        // resolver is reached only after both DoH resolvers fail or return nothing.
        for ((name, resolver) in resolvers) {
            try {
                // safety filter — กัน IP ผิดปกติ (link-local/any)
                val addrs = resolver.lookup(hostname)
                    .filter { !it.isLinkLocalAddress && !it.isAnyLocalAddress }
                    .sortedBy { it is Inet6Address } // IPv4 ก่อน
                // An empty list, including one emptied by the filter, moves to the next resolver
                // without recording an error.
                if (addrs.isNotEmpty()) {
                    synchronized(lastSource) { lastSource[hostname] = "$name → ${addrs.joinToString { it.hostAddress.orEmpty() }}" }
                    synchronized(cache) { cache[hostname] = System.currentTimeMillis() to addrs }
                    return addrs
                }
            } catch (e: Exception) {
                lastErr = e
            }
        }
        // Lists only the last resolver's error, or says there were no results if every resolver
        // answered empty.
        throw UnknownHostException("หา IP ของ $hostname ไม่ได้: ${lastErr?.message ?: "ไม่มีผลลัพธ์"}")
    }
}
