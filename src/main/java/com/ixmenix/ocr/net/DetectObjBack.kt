package com.ixmenix.ocr.net

/** The answer of a DetectObjTask, given on the main thread. */
abstract class DetectObjBack<T> {
    abstract fun onSuccess(data: T?)
    abstract fun onFail(msg: String?)
}
