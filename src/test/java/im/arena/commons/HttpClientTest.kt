/*
 * Exercises HttpClient against Robolectric's connectivity shadow and a MockWebServer. isOnline is
 * checked for each transport type and for a missing service or network. The built OkHttp client is
 * checked for its identifying headers, for serving a cached body once offline, and for keeping
 * bodies out of its logs.
 */
package im.arena.commons

import android.content.Context
import android.content.ContextWrapper
import android.net.ConnectivityManager
import android.net.NetworkCapabilities.TRANSPORT_BLUETOOTH
import android.net.NetworkCapabilities.TRANSPORT_CELLULAR
import android.net.NetworkCapabilities.TRANSPORT_ETHERNET
import android.net.NetworkCapabilities.TRANSPORT_WIFI
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class HttpClientTest {
  @get:Rule
  val server = MockWebServer()
  private val application = RuntimeEnvironment.getApplication()
  private val connectivityManager =
      application.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

  /**
   * Replaces the active network's capabilities with ones holding only the given transport, so each
   * call overrides the one before it.
   */
  private fun connect(transport: Int) {
    val capabilities = ShadowNetworkCapabilities.newInstance()
    shadowOf(capabilities).addTransportType(transport)
    shadowOf(connectivityManager)
        .setNetworkCapabilities(connectivityManager.activeNetwork, capabilities)
  }

  @Test
  fun isOnline() {
    for (transport in listOf(TRANSPORT_WIFI, TRANSPORT_CELLULAR, TRANSPORT_ETHERNET)) {
      connect(transport)
      assertTrue(HttpClient.isOnline(application))
    }
    // Bluetooth alone does not count as online.
    connect(TRANSPORT_BLUETOOTH)
    assertFalse(HttpClient.isOnline(application))
    // A context that returns no connectivity service must give false rather than fail.
    assertFalse(HttpClient.isOnline(object : ContextWrapper(application) {
      override fun getSystemService(name: String): Any? = null
    }))
    // With no active network info, isOnline must also report false.
    shadowOf(connectivityManager).setActiveNetworkInfo(null)
    assertFalse(HttpClient.isOnline(application))
  }

  @Test
  fun builderOkHttp() {
    val logged = StringBuilder()
    // Collects every message logged under OkHttpClient's logger name, so the final check can
    // confirm the response body never reached the log.
    Logger.getLogger(OkHttpClient::class.java.name).addHandler(object : Handler() {
      override fun publish(record: LogRecord) { logged.append(record.message) }
      override fun flush() {}
      override fun close() {}
    })
    val client = HttpClient.builderOkHttp(application)
    fun get(path: String) =
        client.newCall(Request.Builder().url(server.url(path)).build()).execute()
    server.enqueue(MockResponse().setBody("hello").setHeader("Pragma", "no-cache"))
    connect(TRANSPORT_WIFI)

    assertEquals("hello", get("/news").body!!.string())
    val request = server.takeRequest()
    assertEquals(application.packageName, request.getHeader("x-app-identifier"))
    // The client version header is sent, but its value here is empty.
    assertEquals("", request.getHeader("x-client-version"))
    assertEquals("1.8.1", request.getHeader("x-sdk-version"))
    assertEquals("Android", request.getHeader("x-platform-id"))

    // After going offline, the second /news call is answered from the cache, so the server still
    // counts a single request.
    shadowOf(connectivityManager).setActiveNetworkInfo(null)
    assertEquals("hello", get("/news").body!!.string())
    assertEquals(1, server.requestCount)
    // /other was never fetched, so offline there is nothing cached to serve and OkHttp answers
    // with 504.
    assertEquals(504, get("/other").code)
    assertFalse(logged.contains("hello"))
  }
}
