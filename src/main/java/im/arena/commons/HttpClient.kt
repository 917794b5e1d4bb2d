/*
 * Builds an OkHttp client for the app. Each request sent through it gets identifying headers,
 * falls back to the disk cache when the device looks offline, and passes through a network-level
 * cache interceptor. Application interceptors run in the order they are added. Logging therefore
 * sees the request before the headers are set, and the offline check rewrites cache control after
 * that. isOnline is also public for callers that need a connectivity check.
 */
package im.arena.commons

import android.app.Application
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import androidx.annotation.Keep
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.Cache
import okhttp3.CacheControl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor

@Keep
object HttpClient {
  /**
   * 25 MiB, that is 26,214,400 bytes, for the response cache under the app's cache directory.
   */
  private const val CACHE_SIZE = 25L * 1024L * 1024L
  /**
   * Seconds, applied separately to connect, read and write.
   */
  private const val TIME_OUT = 10L
  private const val CACHE_ARENA = "arena_http_client"

  private const val HEADER_KEY_APP_IDENTIFIER = "x-app-identifier"
  private const val HEADER_KEY_LIBRARY_VERSION = "x-sdk-version"
  private const val HEADER_KEY_CLIENT_VERSION = "x-client-version"
  private const val HEADER_KEY_PLATFORM = "x-platform-id"
  private const val HEADER_VALUE_PLATFORM = "Android"

  fun builderOkHttp(application: Application): OkHttpClient {
    val applicationContext = application.applicationContext
    // Null when the package lookup fails, in which case the app identifier and client version
    // headers go out empty.
    val packageInfo = applicationContext.packageInfo()

    val okHttpBuilder = OkHttpClient.Builder()
        .addInterceptor(providerInterceptorLogging())
        .addInterceptor(
            providerHeaderInterceptor(packageInfo?.packageName, packageInfo?.versionName)
        )
        .addInterceptor(providerInterceptorOffline(application))
        .addNetworkInterceptor(providerInterceptorCache())
        .cache(Cache(File(application.cacheDir, CACHE_ARENA), CACHE_SIZE))
        .connectTimeout(TIME_OUT, TimeUnit.SECONDS)
        .readTimeout(TIME_OUT, TimeUnit.SECONDS)
        .writeTimeout(TIME_OUT, TimeUnit.SECONDS)

    return okHttpBuilder.build()
  }

  // Headers and bodies, tokens and user data among them, reach the device log only in a debug
  // build.
  private fun providerInterceptorLogging() = HttpLoggingInterceptor().setLevel(
      if (BuildConfig.DEBUG) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE
  )

  private fun Context.packageInfo(): PackageInfo? {
    return try {
      packageManager.getPackageInfo(packageName, 0)
    } catch (e: PackageManager.NameNotFoundException) {
      null
    }
  }

  private fun providerInterceptorOffline(context: Context): Interceptor {
    return object : Interceptor {
      override fun intercept(chain: Interceptor.Chain): Response {
        val builder = chain.request().newBuilder()
        // With FORCE_CACHE, OkHttp answers only from the cache; if nothing usable is stored, it
        // returns a 504 instead of going to the network.
        if (!isOnline(context)) {
          builder.cacheControl(CacheControl.FORCE_CACHE)
        }
        return chain.proceed(builder.build())
      }
    }
  }

  private fun providerInterceptorCache(): Interceptor {
    return CacheInterceptor()
  }

  private fun providerHeaderInterceptor(
    applicationId: String?,
    versionName: String?
  ): Interceptor {
    return object : Interceptor {
      override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()
        val builder = original.newBuilder()
        // header() replaces any value the caller already set under the same name rather than
        // adding a second one.
        builder.header(HEADER_KEY_APP_IDENTIFIER, applicationId ?: "")
        builder.header(HEADER_KEY_CLIENT_VERSION, versionName ?: "")
        builder.header(HEADER_KEY_LIBRARY_VERSION, BuildConfig.VERSION_NAME)
        builder.header(HEADER_KEY_PLATFORM, HEADER_VALUE_PLATFORM)

        return chain.proceed(builder.build())
      }
    }
  }

  fun isOnline(context: Context): Boolean {
    // No connectivity service means offline.
    val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        ?: return false

    // From API 23, the active network counts as online only with a Wi-Fi, cellular or Ethernet
    // transport; any other transport returns false.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      val network: Network = cm.activeNetwork ?: return false
      val networkCapabilities: NetworkCapabilities = cm.getNetworkCapabilities(network)
          ?: return false

      networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
          networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
          networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
    } else {
      // Older releases fall back to NetworkInfo, where a network that is still connecting also
      // counts as online.
      val activeNetwork = cm.activeNetworkInfo
      activeNetwork?.isConnectedOrConnecting ?: false
    }
  }
}
