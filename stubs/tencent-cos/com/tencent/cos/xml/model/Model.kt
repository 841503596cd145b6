// Stand-in for the COS SDK's request and result bases (the SDK is not served here).
package com.tencent.cos.xml.model

open class CosXmlRequest(val bucket: String, val cosPath: String)

open class CosXmlResult {
  /** Where the stored object can be read. */
  var accessUrl: String? = null
}
