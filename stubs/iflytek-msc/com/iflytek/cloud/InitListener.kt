// Stand-in for iFlytek MSC's InitListener (the MSC SDK is not served here): told the outcome of a
// synthesizer's initialisation, 0 for success, an error code otherwise.
package com.iflytek.cloud

fun interface InitListener {
    fun onInit(code: Int)
}
