/*
 * Reads a type and a recognition url from the starting intent and, on a fresh start only, asks the
 * camera for a preview bitmap. The bitmap is saved as JPEG in filesDir and posted through
 * DetectObjTask. Success stores one history row and opens Image2ObjResultAct with the same type,
 * path and data. A cancelled capture or a failed request just closes the screen.
 */
package com.ixmenix.ocr

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.blankj.utilcode.util.GsonUtils
import com.ixmenix.ocr.model.Image2Txt
import com.ixmenix.ocr.model.ImageDetectData
import com.ixmenix.ocr.model.db.ResultHistoryDao
import com.ixmenix.ocr.model.db.ResultHistoryTableBean
import com.ixmenix.ocr.net.DetectObjBack
import com.ixmenix.ocr.net.DetectObjTask
import java.io.File

/** Takes a photo with the system camera and recognizes it at the url that HomeFragment hands in "data_key_data". */
class CameraActivity : AppCompatActivity() {
    private var type = 0
    private lateinit var url: String

    /**
     * Registered as a property so the launcher exists before the activity starts, as the
     * ActivityResult API requires.
     */
    private val takePicture = registerForActivityResult(ActivityResultContracts.TakePicturePreview()) { bitmap ->
        if (bitmap == null) return@registerForActivityResult finish()
        val file = File(filesDir, "${System.currentTimeMillis()}.jpg")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        DetectObjTask(this, file.path, url).start(object : DetectObjBack<ImageDetectData>() {
            override fun onSuccess(data: ImageDetectData?) {
                val bean = ResultHistoryTableBean()
                bean.localPath = file.path
                // A missing answer, an empty result list or a null first keyword gives the fixed
                // title "识别失败".
                bean.title = data?.result?.firstOrNull()?.keyword ?: "识别失败"
                bean.type = type
                bean.result = GsonUtils.toJson(data)
                bean.time = System.currentTimeMillis()
                ResultHistoryDao(this@CameraActivity).insertHistoryItem(bean)
                startActivity(Intent(this@CameraActivity, Image2ObjResultAct::class.java)
                    .putExtra("result_type", type).putExtra("result_path", file.path).putExtra("result_data", data))
                finish()
            }

            override fun onFail(msg: String?) = finish()
        }, ImageDetectData::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        type = intent.getIntExtra("data_key_type", 0)
        // Type 0 needs a String url extra and throws without one; other types need an Image2Txt.
        if (type == 0) {
            url = intent.getStringExtra("data_key_data")!!
        } else {
            val image2Txt = intent.getSerializableExtra("data_key_data") as Image2Txt
            url = image2Txt.url
            title = image2Txt.title
        }
        if (savedInstanceState == null) takePicture.launch(null)
    }
}
