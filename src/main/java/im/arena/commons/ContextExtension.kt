/*
 * Checks a permission for the caller or this app; null counts as not granted.
 */
package im.arena.commons

import android.content.Context
import android.content.pm.PackageManager

fun Context.hasPermission(permission: String?): Boolean {
  return permission != null && checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
}
