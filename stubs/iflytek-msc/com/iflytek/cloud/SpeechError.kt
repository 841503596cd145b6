// Stand-in for iFlytek MSC's SpeechError (the MSC SDK is not served here): an error code with
// its description, handed to listeners.
package com.iflytek.cloud

class SpeechError(val errorCode: Int, val errorDescription: String) :
    Exception("$errorDescription (code $errorCode)")
