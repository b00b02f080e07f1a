package com.quavaren.media.interceptors

import java.io.IOException

import okhttp3.CacheControl
import okhttp3.Interceptor
import okhttp3.Response

/**
 * An interceptor that sends requests for a byte range to the network, so that a cached response
 * of the whole resource is not served in their place.
 */
class NoCacheRangeRequestsInterceptor : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        if (request.header("Range") != null) {
            return chain.proceed(request.newBuilder().cacheControl(CacheControl.FORCE_NETWORK).build())
        }
        return chain.proceed(request)
    }
}
