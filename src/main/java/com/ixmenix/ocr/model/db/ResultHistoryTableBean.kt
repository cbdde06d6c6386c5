package com.ixmenix.ocr.model.db

/** One row of the recognition history. */
class ResultHistoryTableBean {
    var localPath: String? = null
    var title: String? = null
    var type: Int = 0
    var result: String? = null
    var time: Long = 0
}
