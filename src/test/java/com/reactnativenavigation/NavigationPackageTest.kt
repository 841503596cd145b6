/*
 * Checks, after MainActivity setup, that the React host created the custom-row module eagerly,
 * creates the turbo module only on its first lookup, wires that module's layout factory to the
 * same host and registers the modal view manager.
 */
package com.reactnativenavigation

import com.nordario.MainActivity
import com.nordario.testing.Js
import com.reactnativenavigation.react.NavigationTurboModule
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NavigationPackageTest {
  @Test
  fun hostGetsEagerCustomRowModuleLazyTurboModuleAndModalViewManager() {
    Robolectric.buildActivity(MainActivity::class.java).setup()
    val host = Js.host
    assertTrue("RNNBottomTabsCustomRowModule" in host.createdModuleNames())
    assertFalse("RNNTurboModule" in host.createdModuleNames())
    val turbo = host.getNativeModule("RNNTurboModule") as NavigationTurboModule
    // assertSame demands the very host instance, not an equal one.
    assertSame(host, turbo.layoutFactory.reactHost)
    assertTrue("RNNModalViewManager" in host.viewManagerNames())
  }
}
