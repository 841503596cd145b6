/*
 * Checks that the application label reported over the bridge matches the label the system shows
 * for the app.
 */
package com.nordario.app

import com.nordario.testing.Js
import com.nordario.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApplicationLabelTest {
  @Test
  fun labelIsTheOneTheSystemShows() {
    // The activity is started so the React host and its modules are running before the call.
    Robolectric.buildActivity(MainActivity::class.java).setup()
    assertEquals("Nordario", Js.call("RNApplicationLabel", "getApplicationLabel")!!.value)
  }
}
