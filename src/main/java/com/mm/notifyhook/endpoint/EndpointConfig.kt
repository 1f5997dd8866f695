package com.mm.notifyhook.endpoint

import java.util.Properties
import okhttp3.CertificatePinner
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * The member endpoint that this build talks to: its base URL and, optionally, certificate pins
 * (`sha256/…`) for its host. Both are build settings (pom.xml → notifyhook.properties).
 */
class EndpointConfig(url: String, private val pins: List<String> = emptyList()) {
    /** Null when the setting is empty or does not parse. */
    val baseUrl: HttpUrl? = url.toHttpUrlOrNull()

    /** Only an https base URL is used; anything else leaves the app "not configured". */
    val isUsable: Boolean get() = baseUrl?.isHttps == true

    /** Null without pins, so the platform's certificate checks apply alone. */
    fun certificatePinner(): CertificatePinner? {
        val host = baseUrl?.host ?: return null
        if (pins.isEmpty()) return null
        return CertificatePinner.Builder().add(host, *pins.toTypedArray()).build()
    }

    companion object {
        private val settings = Properties().apply {
            EndpointConfig::class.java.getResourceAsStream("/notifyhook.properties")?.use { load(it) }
        }

        /** A build setting from notifyhook.properties; empty when it is not set. */
        fun setting(key: String): String = settings.getProperty(key).orEmpty().trim()

        /** endpoint.url, and endpoint.pins separated by commas. */
        fun fromBuild() = EndpointConfig(
            setting("endpoint.url"),
            setting("endpoint.pins").split(',').map { it.trim() }.filter { it.isNotEmpty() },
        )
    }
}
