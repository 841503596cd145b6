package com.nordario.app

import com.nordario.testing.Js
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import com.reactnativenavigation.NavigationActivity

@RunWith(RobolectricTestRunner::class)
class ApplicationLabelTest {
  @Test
  fun j12_labelIsTheOneTheSystemShows() {
    Robolectric.buildActivity(NavigationActivity::class.java).setup()
    val promise = Js.call("RNApplicationLabel", "getApplicationLabel")!!
    assertEquals("Nordario", promise.value)
  }
}
