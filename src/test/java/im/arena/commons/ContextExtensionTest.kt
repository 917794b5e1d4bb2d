/*
 * Checks the hasPermission extension on Robolectric's application context. A null permission is
 * refused without any system lookup, and a granted permission is told apart from one never
 * granted.
 */
package im.arena.commons

import android.Manifest
import android.content.ContextWrapper
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ContextExtensionTest {
  @Test
  fun hasPermission() {
    val application = RuntimeEnvironment.getApplication()
    // Any call to checkCallingOrSelfPermission fails the test, so the null case must return false
    // before the context is asked.
    val neverAsked = object : ContextWrapper(application) {
      override fun checkCallingOrSelfPermission(permission: String): Int =
          throw AssertionError("asked for $permission")
    }
    assertFalse(neverAsked.hasPermission(null))

    shadowOf(application).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE)
    assertTrue(application.hasPermission(Manifest.permission.ACCESS_NETWORK_STATE))
    assertFalse(application.hasPermission(Manifest.permission.CAMERA))
  }
}
