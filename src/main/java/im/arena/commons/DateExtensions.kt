/*
 * Turns a Date into short display text relative to now, using the device's default locale and
 * Android's day boundaries. moments picks one bucket (minutes or seconds ago, hours ago,
 * yesterday, or month, day and time) using the today and yesterday checks and the whole-unit
 * differences below.
 */
package im.arena.commons

import android.content.Context
import android.text.format.DateUtils
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

const val PATTERN_YYYY = "yyyy"
const val PATTERN_DD = "dd"
const val PATTERN_HH_MM = "HH:mm"
const val PATTERN_MMM = "MMM"

const val SECOND_MILLIS = 1000L
const val MINUTE_MILLIS = 60 * SECOND_MILLIS
const val HOUR_MILLIS = 60 * MINUTE_MILLIS

const val PATTERN_YYYY_MM_DD_T_HH_MM_SS_Z = "yyyy-MM-dd'T'HH:mm:ss'Z'"

fun Date.formatByPattern(pattern: String): String {
  return try {
    SimpleDateFormat(pattern, Locale.getDefault()).format(this)
  } catch (parseException: ParseException) {
    ""
  }
}

/**
 * Example: a date from today 90 minutes ago gives hoursDiff 1, so the hour string; 30 minutes ago
 * gives hours 0 and minutes 30; under a minute ago gives the seconds string.
 */
fun Date.moments(context: Context): String {
  return when {
    isToday(this) -> {
      val hours = hoursDiff(this)
      if (hours == 0) {
        val minutesDiff = minutesDiff(this)
        if (minutesDiff > 0) {
          context.getString(R.string.header_text_view_minute_ago, minutesDiff)
        } else {
          context.getString(R.string.header_text_view_seconds_ago)
        }
      } else {
        context.getString(R.string.header_text_view_hour_ago, hours)
      }
    }
    isYesterday(this) -> {
      context.getString(R.string.header_text_view_yesterday)
    }
    else -> {
      context.getString(
          R.string.header_text_view_seven_days_before, formatByPattern(PATTERN_MMM)
          .capitalize(),
          formatByPattern(PATTERN_DD),
          formatByPattern(PATTERN_HH_MM)
      )
    }
  }
}

fun isToday(date: Date) = DateUtils.isToday(date.time)

/**
 * Shifting the date forward one day puts it in today exactly when it fell in yesterday.
 */
fun isYesterday(date: Date) = DateUtils.isToday(date.time + DateUtils.DAY_IN_MILLIS)

/**
 * Integer division truncates, so 119 minutes counts as one hour.
 */
fun hoursDiff(date: Date): Int =
  ((Date().time - date.time) / HOUR_MILLIS).toInt()

fun minutesDiff(date: Date): Int =
  ((Date().time - date.time) / MINUTE_MILLIS).toInt()
