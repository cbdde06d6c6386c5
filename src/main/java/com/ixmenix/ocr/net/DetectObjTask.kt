/*
 * Does the whole request on a new plain thread. It reads the file, Base64-encodes it without line
 * breaks, posts it as the form field image to Url.resolve(url) and parses the body with Gson into
 * clazz. Any exception, including a non-200 status turned into an IOException, ends in onFail with
 * its message. Either outcome is posted through activity.runOnUiThread.
 */
package com.ixmenix.ocr.net

import android.app.Activity
import android.util.Base64
import com.blankj.utilcode.util.GsonUtils
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/** Posts the picture to url as the form field "image", in Base64, and parses the JSON answer. */
class DetectObjTask(private val activity: Activity, private val filePath: String, private val url: String) {
    fun <T> start(back: DetectObjBack<T>, clazz: Class<T>) {
        Thread {
            val answer = runCatching {
                val image = Base64.encodeToString(File(filePath).readBytes(), Base64.NO_WRAP)
                val connection = URL(Url.resolve(url)).openConnection() as HttpURLConnection
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                // URL-encoding keeps Base64's + / = characters intact through form decoding.
                connection.outputStream.use { it.write("image=${URLEncoder.encode(image, "UTF-8")}".toByteArray()) }
                if (connection.responseCode != HttpURLConnection.HTTP_OK) throw IOException("HTTP ${connection.responseCode}")
                connection.inputStream.reader().use { GsonUtils.fromJson(it, clazz) }
            }
            activity.runOnUiThread { answer.fold({ back.onSuccess(it) }, { back.onFail(it.message) }) }
        }.start()
    }
}
