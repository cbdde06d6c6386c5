/*
 * Holds an integer type tag beside an untyped ad value; both fields are reassignable.
 */
package com.ixmenix.ocr.ad

/**
 * Generated equals and hashCode use both var fields, so mutating one changes the hash.
 */
data class FeedAdWrap(var type :Int,var ad: Any)
