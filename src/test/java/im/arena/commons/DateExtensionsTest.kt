/*
 * Tests formatByPattern and moments against fixed instants. Each test forces the default time
 * zone, and the zone is restored after every test so other tests still see the original.
 */
package im.arena.commons

import android.os.SystemClock
import java.text.SimpleDateFormat
import java.time.ZoneOffset
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DateExtensionsTest {
  /**
   * Read when JUnit builds the instance for each test, which happens before that test changes the
   * default.
   */
  private val timeZone = TimeZone.getDefault()

  @After
  fun restoreTimeZone() = TimeZone.setDefault(timeZone)

  @Test
  fun formatByPattern() {
    TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
    assertEquals(
        "2023-11-14T22:13:20Z",
        Date(1_700_000_000_000L).formatByPattern(PATTERN_YYYY_MM_DD_T_HH_MM_SS_Z)
    )
  }

  @Test
  fun moments() {
    val context = RuntimeEnvironment.getApplication()
    val now = System.currentTimeMillis()
    // Pins the clock that moments reads to the same instant the offsets below are taken from.
    SystemClock.setCurrentTimeMillis(now)
    // A zone where it is now between noon and one, so that two hours ago is still today.
    val utcHour = (now / HOUR_MILLIS % 24).toInt()
    // For a utcHour of 9 the offset is +3, so local time is 12:xx and 150 minutes earlier is 9:xx
    // or later, still the same day.
    TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(12 - utcHour)))
    fun ago(millis: Long) = Date(now - millis).moments(context)

    assertEquals("A few seconds ago", ago(20 * SECOND_MILLIS))
    assertEquals("5 min ago", ago(5 * MINUTE_MILLIS))
    assertEquals("2 h ago", ago(150 * MINUTE_MILLIS))
    // Twenty-four hours back from local noon always lands on the previous calendar day.
    assertEquals("Yesterday", ago(24 * HOUR_MILLIS))
    // Ten days back is beyond the relative phrases, so the month, day and time are shown in US
    // English.
    assertEquals(
        SimpleDateFormat("MMM dd 'at' HH:mm", Locale.US).format(Date(now - 240 * HOUR_MILLIS)),
        ago(240 * HOUR_MILLIS)
    )
  }
}
