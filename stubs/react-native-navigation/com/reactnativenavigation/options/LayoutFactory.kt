// Stand-in for react-native-navigation's LayoutFactory: builds screens on the given React host.
package com.reactnativenavigation.options

import com.facebook.react.ReactHost

class LayoutFactory(val reactHost: ReactHost?)
