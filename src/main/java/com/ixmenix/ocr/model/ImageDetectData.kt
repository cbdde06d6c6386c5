/*
 * Gson fills it from the answer's JSON; it is Serializable so it can travel as an Intent extra.
 */
package com.ixmenix.ocr.model

import java.io.Serializable

/** The recognition service's answer. */
class ImageDetectData : Serializable {
    var result: List<ResultBean>? = null

    class ResultBean : Serializable {
        var keyword: String? = null
    }
}
