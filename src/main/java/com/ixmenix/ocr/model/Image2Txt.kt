package com.ixmenix.ocr.model

import java.io.Serializable

/** A recognition endpoint and the title of its screen. */
class Image2Txt(val url: String, val title: String) : Serializable
