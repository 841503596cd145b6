// Stand-in for the COS SDK's exceptions (the SDK is not served here): failures on this side
// (files, credentials) and failures the bucket's service reports.
package com.tencent.cos.xml.exception

class CosXmlClientException(val errorCode: Int, message: String, cause: Throwable? = null) :
    Exception(message, cause)

class CosXmlServiceException(val errorCode: String, message: String) : Exception(message)
