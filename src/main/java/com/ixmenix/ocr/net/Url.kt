package com.ixmenix.ocr.net

object Url {
    private const val host = "https://aip.baidubce.com"

    const val general_basic = "$host/rest/2.0/image-classify/v2/advanced_general"

    /** The url a request goes to: the system property "ocr.host" points the service's host at another server. */
    fun resolve(url: String): String = url.replace(host, System.getProperty("ocr.host") ?: host)
}
