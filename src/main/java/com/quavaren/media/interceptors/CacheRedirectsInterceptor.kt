package com.quavaren.media.interceptors

import java.io.IOException

import okhttp3.Interceptor
import okhttp3.Response

/**
 * An interceptor that persists url redirects in the request chain so that resources that redirect
 * can skip the redirecting roundtrip to the server on later requests.
 * Redirect info is kept for the given timeout; a timeout of 0 keeps it indefinitely.
 */
class CacheRedirectsInterceptor(timeout: Long) : Interceptor {
    private val cache = ExpiringRedirectCache(timeout)

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        val originalUrl = originalRequest.url
        val cachedUrl = cache[originalUrl]
        // Modify the request with cached redirect URL if we have one
        if (cachedUrl != null) {
            return chain.proceed(originalRequest.newBuilder().url(cachedUrl).build())
        } else {
            val response = chain.proceed(originalRequest)
            val newUrl = response.request.url
            // Cache any new redirects that we have seen
            if (originalUrl != newUrl) {
                cache[originalUrl] = newUrl
            }
            return response
        }
    }
}
