/*
 * Shows the "result_path" file in iv_result and the keywords of "result_data" in tv_result, one
 * per line, e.g. 绿色 then 黑色 on two lines.
 */
package com.ixmenix.ocr

import android.graphics.BitmapFactory
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.ixmenix.ocr.model.ImageDetectData

/** The result screen: the picture at "result_path" and the keywords of "result_data". */
class Image2ObjResultAct : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_result)
        findViewById<ImageView>(R.id.iv_result).setImageBitmap(BitmapFactory.decodeFile(intent.getStringExtra("result_path")))
        // Without the extra, data is null and tv_result gets no text; a null keyword gives an
        // empty line.
        val data = intent.getSerializableExtra("result_data") as ImageDetectData?
        findViewById<TextView>(R.id.tv_result).text = data?.result?.joinToString("\n") { it.keyword.orEmpty() }
    }
}
