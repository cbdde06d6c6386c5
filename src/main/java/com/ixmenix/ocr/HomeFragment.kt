/*
 * Provides the home screen, whose buttons either pick one gallery image for local recognition or
 * open CameraActivity with a recognition type code and endpoint. Both paths are gated on a runtime
 * permission. The permission is checked first, then explained in a QMUI dialog, then requested,
 * and the answer comes back through onRequestPermissionsResult under the matching request code. A
 * gallery pick goes to scanLocal, which sends the file to DetectObjTask. On success, scanLocal
 * stores a history row through resultDao and then opens Image2ObjResultAct with the same data.
 */
package com.ixmenix.ocr

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.PermissionUtils
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.ToastUtils
import com.ixmenix.ocr.ad.AdNet
import com.ixmenix.ocr.ad.AdSdk
import com.ixmenix.ocr.model.Image2Txt
import com.ixmenix.ocr.model.ImageDetectData
import com.ixmenix.ocr.model.db.ResultHistoryDao
import com.ixmenix.ocr.model.db.ResultHistoryTableBean
import com.ixmenix.ocr.net.DetectObjBack
import com.ixmenix.ocr.net.DetectObjTask
import com.ixmenix.ocr.net.Url
import com.ixmenix.ocr.utils.GlideEngine
import com.luck.picture.lib.basic.PictureSelector
import com.luck.picture.lib.config.SelectMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.interfaces.OnResultCallbackListener
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction

class HomeFragment : Fragment() {
    companion object {
        /**
         * The two request codes are the only way onRequestPermissionsResult can tell a camera
         * answer from a storage answer, so each request must use its own code.
         */
        private const val REQUEST_CODE_CAMERA_PERMISSION = 101
        private const val REQUEST_CODE_STORAGE_PERMISSION = 102
    }

    /**
     * Set in onCreate, so it is null only before that call; the insert in scanLocal uses a safe
     * call and silently skips writing history while it is null.
     */
    var resultDao: ResultHistoryDao? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        resultDao = ResultHistoryDao(activity)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_home_layout, container, false)
    }

    /**
     * Sends the file at filePath to the general_basic endpoint and parses the reply as
     * ImageDetectData. Success both records history and navigates, while failure does neither.
     */
    private fun scanLocal(filePath: String) {
        DetectObjTask(requireActivity(), filePath, Url.general_basic)
            .start(object : DetectObjBack<ImageDetectData>() {
                override fun onSuccess(data: ImageDetectData?) {
                    // The title falls back to the default text when data is null or its result
                    // list is empty; otherwise it is the first entry's keyword, for example result
                    // = [{keyword: "cat"}, {keyword: "dog"}] gives "cat".
                    var title: String = "识别失败"
                    if (data?.result != null && data.result!!.isNotEmpty()) {
                        title = data.result!![0].keyword!!
                    }
                    val resultHistoryTableBean = ResultHistoryTableBean()
                    resultHistoryTableBean.localPath = filePath
                    resultHistoryTableBean.title = title
                    // The type -1 here matches the result_type extra put below, so the history row
                    // and the result screen describe the same local-image kind.
                    resultHistoryTableBean.type = -1
                    // Stores the whole response as a JSON string, so the history row can rebuild
                    // the result without another network call.
                    resultHistoryTableBean.result = GsonUtils.toJson(data)
                    resultHistoryTableBean.time = System.currentTimeMillis()
                    // The insert happens before startActivity, so the row exists even if the
                    // result screen is closed at once.
                    resultDao?.insertHistoryItem(resultHistoryTableBean)

                    val intent = Intent(
                        this@HomeFragment.activity,
                        Image2ObjResultAct::class.java
                    )
                    intent.putExtra("result_type", -1)
                    intent.putExtra("result_path", filePath)
                    // Passing the parsed object as an extra requires ImageDetectData to be a type
                    // Intent extras accept, such as Serializable or Parcelable.
                    intent.putExtra("result_data", data)
                    startActivity(intent)
                }

                // An empty body means a failed request writes no history and shows nothing to the
                // user.
                override fun onFail(msg: String?) {

                }

            }, ImageDetectData::class.java)
    }

    /**
     * Launches the given CameraActivity intent only if camera permission is already held.
     * Otherwise it asks first, and even after a grant the user has to tap the button again,
     * because the intent is not kept.
     */
    private fun openCamera(intent: Intent) {
        if (PermissionUtils.isGranted(Manifest.permission.CAMERA)) {
            activity?.startActivity(intent)
        } else {
            QMUIDialog.MessageDialogBuilder(activity)
                .setMessage("此功能需要进行拍照识别,是否允许获取相机权限?")
                .addAction(QMUIDialogAction("取消") { dialog, _ -> dialog.dismiss() })
                .addAction(QMUIDialogAction("确定") { dialog, _ ->
                    dialog.dismiss()
                    // Reads a stored "reject" boolean that defaults to false; nothing in this
                    // class sets it.
                    val rejectNotAllowAll =
                        SPUtils.getInstance().getBoolean("reject")

                    // While the flag is false, the system permission prompt is shown again; once
                    // it is true, the user is sent to this app's settings page instead.
                    if (!rejectNotAllowAll) {
                        requestPermissions(
                            arrayOf(Manifest.permission.CAMERA),
                            REQUEST_CODE_CAMERA_PERMISSION
                        )
                    } else {
                        AppUtils.launchAppDetailsSettings()
                    }
                }).create().show()
        }
    }

    /**
     * The permission to check depends on the API level: READ_MEDIA_IMAGES from 33 up,
     * READ_EXTERNAL_STORAGE below. requestStoragePermission must pick the same one.
     */
    private fun chooseImage() {
        //判断是否具有读取权限
        val permissionStorage: String = if (Build.VERSION.SDK_INT < 33) {
            Manifest.permission.READ_EXTERNAL_STORAGE
        } else {
            Manifest.permission.READ_MEDIA_IMAGES
        }
        // Uses ContextCompat rather than PermissionUtils, and checks the same API-dependent
        // permission that requestStoragePermission later asks for.
        val hasSystemPermission =
            ContextCompat.checkSelfPermission(
                requireContext(),
                permissionStorage
            ) == PackageManager.PERMISSION_GRANTED

        // hasSystemPermission表示以前就同意过相关权限，就直接打开相册
        if (hasSystemPermission) {
            // Permission was granted earlier, so no dialog is shown.
            openGallery()
        } else {
            val content = if (Build.VERSION.SDK_INT < 33) {
                "选择图片进行识别，需要获取您存储权限是否允许？"
            } else {
                "选择图片进行识别，需要获取您的读取相册权限是否允许？"
            }
            //显示允许的弹框
            QMUIDialog.MessageDialogBuilder(activity)
                .setMessage(content)
                .addAction(QMUIDialogAction("不允许") { dialog, _ -> dialog.dismiss() })
                .addAction(QMUIDialogAction("允许") { dialog, _ ->
                    dialog.dismiss()
                    // The system prompt is shown only after the user accepts the explanation
                    // dialog; choosing the other action just closes it.
                    requestStoragePermission()
                }).create().show()
        }
    }

    /**
     * The result arrives in onRequestPermissionsResult under REQUEST_CODE_STORAGE_PERMISSION,
     * which opens the gallery on a grant.
     */
    private fun requestStoragePermission() {
        val permissionStorage: String = if (Build.VERSION.SDK_INT < 33) {
            Manifest.permission.READ_EXTERNAL_STORAGE
        } else {
            Manifest.permission.READ_MEDIA_IMAGES
        }
        requestPermissions(
            arrayOf(permissionStorage),
            REQUEST_CODE_STORAGE_PERMISSION
        )
    }

    /**
     * Limits the picker to images and to at most one selection, which is why onResult only reads
     * the first item.
     */
    private fun openGallery() {
        PictureSelector.create(this@HomeFragment)
            .openGallery(SelectMimeType.ofImage()).setMaxSelectNum(1)
            .setImageEngine(GlideEngine.createGlideEngine())
            .forResult(object : OnResultCallbackListener<LocalMedia> {
                override fun onResult(result: ArrayList<LocalMedia>) {
                    // The file path comes from the item's realPath, so scanLocal works on a path
                    // string and not a content Uri.
                    val realPath = result[0].realPath
                    scanLocal(realPath)
                }

                // Cancelling the picker does nothing and leaves the screen as it was.
                override fun onCancel() {

                }
            })
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The banner is loaded into ad_container only while AdNet.adLimit is false.
        if (!AdNet.adLimit) {
            AdSdk.getInstance()
                .showBanner(activity, view.findViewById(R.id.ad_container))
        }


        view.findViewById<ImageView>(R.id.iv_local).setOnClickListener {
            //打开本地图片
            chooseImage()
        }

        // This button passes Url.general_basic as the data extra, while the cell buttons below
        // each pass an Image2Txt holding an endpoint and a label.
        view.findViewById<ImageView>(R.id.iv_scan).setOnClickListener {
            //图像识别
            val intent = Intent(activity, CameraActivity::class.java)
            intent.putExtra("data_key_type", 0)
            intent.putExtra("data_key_data", Url.general_basic)
            openCamera(intent)
        }

        // Each cell button builds the same kind of CameraActivity intent, differing only in the
        // data_key_type code and the Image2Txt endpoint and label, and then goes through
        // openCamera for the permission check.
        view.findViewById<ImageView>(R.id.iv_cell1).setOnClickListener {
            //植物识别
            val intent = Intent(activity, CameraActivity::class.java)
            intent.putExtra("data_key_type", 8)
            intent.putExtra(
                "data_key_data",
                Image2Txt("https://aip.baidubce.com/rest/2.0/image-classify/v1/plant", "植物识别")
            )
            openCamera(intent)
        }

        view.findViewById<ImageView>(R.id.iv_cell2).setOnClickListener {
            //动物识别
            val intent = Intent(activity, CameraActivity::class.java)
            intent.putExtra("data_key_type", 9)
            intent.putExtra(
                "data_key_data",
                Image2Txt("https://aip.baidubce.com/rest/2.0/image-classify/v1/animal", "动物识别")
            )
            openCamera(intent)
        }
        // Uses the same endpoint as iv_cell1 but type 12 instead of 8, so only the type code tells
        // the two results apart.
        view.findViewById<ImageView>(R.id.iv_cell3).setOnClickListener {
            //花卉识别
            val intent = Intent(activity, CameraActivity::class.java)
            intent.putExtra("data_key_type", 12)
            intent.putExtra(
                "data_key_data",
                Image2Txt("https://aip.baidubce.com/rest/2.0/image-classify/v1/plant", "花卉识别")
            )
            openCamera(intent)
        }
        view.findViewById<ImageView>(R.id.iv_cell4).setOnClickListener {
            //果蔬识别
            val intent = Intent(activity, CameraActivity::class.java)
            intent.putExtra("data_key_type", 10)
            intent.putExtra(
                "data_key_data",
                Image2Txt(
                    "https://aip.baidubce.com/rest/2.0/image-classify/v1/classify/ingredient",
                    "果蔬识别"
                )
            )
            openCamera(intent)
        }
        view.findViewById<ImageView>(R.id.iv_cell5).setOnClickListener {
            //品牌logo
            val intent = Intent(activity, CameraActivity::class.java)
            intent.putExtra("data_key_type", 13)
            intent.putExtra(
                "data_key_data",
                Image2Txt("https://aip.baidubce.com/rest/2.0/image-classify/v2/logo", "品牌logo")
            )
            openCamera(intent)
        }
        view.findViewById<ImageView>(R.id.iv_cell6).setOnClickListener {
            //菜品识别
            val intent = Intent(activity, CameraActivity::class.java)
            intent.putExtra("data_key_type", 14)
            intent.putExtra(
                "data_key_data",
                Image2Txt("https://aip.baidubce.com/rest/2.0/image-classify/v2/dish", "菜品识别")
            )
            openCamera(intent)
        }
        view.findViewById<ImageView>(R.id.iv_cell7).setOnClickListener {
            //地标识别
            val intent = Intent(activity, CameraActivity::class.java)
            intent.putExtra("data_key_type", 15)
            intent.putExtra(
                "data_key_data",
                Image2Txt("https://aip.baidubce.com/rest/2.0/image-classify/v1/landmark", "地标识别")
            )
            openCamera(intent)
        }
        view.findViewById<ImageView>(R.id.iv_cell8).setOnClickListener {
            //货币识别
            val intent = Intent(activity, CameraActivity::class.java)
            intent.putExtra("data_key_type", 16)
            intent.putExtra(
                "data_key_data",
                Image2Txt("https://aip.baidubce.com/rest/2.0/image-classify/v1/currency", "货币识别")
            )
            openCamera(intent)
        }
        view.findViewById<ImageView>(R.id.iv_cell9).setOnClickListener {
            //商品识别
            val intent = Intent(activity, CameraActivity::class.java)
            intent.putExtra("data_key_type", 17)
            intent.putExtra(
                "data_key_data",
                Image2Txt(
                    "https://aip.baidubce.com/rest/2.0/image-classify/v2/advanced_general",
                    "商品识别"
                )
            )
            openCamera(intent)
        }
        // Shares its endpoint with iv_cell9, with type 3 instead of 17.
        view.findViewById<ImageView>(R.id.iv_cell10).setOnClickListener {
            //文字识别
            val intent = Intent(activity, CameraActivity::class.java)
            intent.putExtra("data_key_type", 3)
            intent.putExtra(
                "data_key_data",
                Image2Txt(
                    "https://aip.baidubce.com/rest/2.0/image-classify/v2/advanced_general",
                    "文字识别"
                )
            )
            openCamera(intent)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Codes other than the two defined here fall through the when and are ignored.
        when (requestCode) {
            REQUEST_CODE_CAMERA_PERMISSION -> {

                // An empty grantResults array, which can happen when the request is interrupted,
                // is treated as a denial.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ToastUtils.showShort("相机权限已获取，请重新点击拍照")
                } else {
                    ToastUtils.showLong("请打开相机权限")
                }

            }
            REQUEST_CODE_STORAGE_PERMISSION -> {

                // Only this branch continues the original action on a grant; the camera branch
                // just shows a prompt.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openGallery()
                } else {
                    ToastUtils.showLong("请允许获取相关授权")

                }

            }
        }
    }
}
