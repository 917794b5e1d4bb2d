package im.arena.commons

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Makes every network response storable by the client's cache for a short while, so that the
 * offline interceptor has something to answer from.
 */
class CacheInterceptor : Interceptor {
  override fun intercept(chain: Interceptor.Chain): Response {
    return chain.proceed(chain.request()).newBuilder()
        .header(HEADER_CACHE_CONTROL, "public, max-age=$MAX_AGE_SECONDS")
        .removeHeader(HEADER_PRAGMA)
        .build()
  }

  private companion object {
    /**
     * Sixty seconds, so a stored copy counts as fresh for one minute after it arrives.
     */
    const val MAX_AGE_SECONDS = 60
    const val HEADER_CACHE_CONTROL = "Cache-Control"
    const val HEADER_PRAGMA = "Pragma"
  }
}
