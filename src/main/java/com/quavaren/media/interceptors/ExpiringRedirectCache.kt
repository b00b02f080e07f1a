package com.quavaren.media.interceptors

import java.util.LinkedHashMap

import kotlin.Pair

import okhttp3.HttpUrl

/**
 * Expires HttpUrl source to destination url mappings after the specified [timeout].
 * A [timeout] of 0 means mappings never expire.
 * If the mapping is set again, the timeout will be reset.
 */
internal class ExpiringRedirectCache(private val timeout: Long) : RedirectCache<HttpUrl, HttpUrl> {

    private val cache: MutableMap<HttpUrl, Pair<Long, HttpUrl>> = LinkedHashMap()

    override fun set(key: HttpUrl, value: HttpUrl) {
        cache[key] = Pair(System.currentTimeMillis(), value)
    }

    override fun get(key: HttpUrl): HttpUrl? {
        val entry = cache[key]
        if (entry != null) {
            if (timeout != 0L && entry.first + timeout < System.currentTimeMillis()) {
                cache.remove(key)
                return null
            }
            return entry.second
        }
        return null
    }

}
