// Stand-in for react-native-navigation's NavigationApplication (its npm package holds only sources
// that need React Native's native build).
package com.reactnativenavigation

import android.app.Application
import com.facebook.react.ReactApplication

abstract class NavigationApplication : Application(), ReactApplication
