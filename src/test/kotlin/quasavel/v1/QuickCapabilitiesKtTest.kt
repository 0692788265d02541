/*
 * Tests the QuickCapabilities Kotlin builder and copy DSL. It sets one platform field, swaps it
 * for the other in a copy, and reads unset fields as null through the OrNull accessors.
 */
package quasavel.v1

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import quasavel.v1.InitializationRequestOuterClass.QuickCapabilities

class QuickCapabilitiesKtTest {
  @Test
  fun buildsCopiesAndReadsOptionalFields() {
    val android = QuickCapabilities.Android.getDefaultInstance()
    val ios = QuickCapabilities.Ios.getDefaultInstance()

    val original = quickCapabilities { this.android = android }
    assertTrue(original.hasAndroid())
    assertFalse(original.hasIos())
    assertEquals(android, original.androidOrNull)
    assertNull(original.iosOrNull)

    val copy = original.copy {
      clearAndroid()
      this.ios = ios
    }
    assertFalse(copy.hasAndroid())
    assertTrue(copy.hasIos())
    assertNull(copy.androidOrNull)
    assertEquals(ios, copy.iosOrNull)
    // copy leaves its source message unchanged, so the original still has android.
    assertTrue(original.hasAndroid())
  }
}
