/*
 * Robolectric tests drive the app from its launcher through the home buttons, permission dialogs,
 * and the gallery and camera flows, to the history table and result screen. Each test gets its own
 * RecognitionServer, and setUp points Url.resolve at it through the ocr.host property; tearDown
 * stops it and clears AdNet.adLimit. Recognition runs on a real background thread, so awaitStarted
 * polls the main looper until the result screen is started. ask, pick and assertRecognized bundle
 * the prompt, the gallery pick and the final checks.
 */
package com.ixmenix.ocr

import android.Manifest.permission.*
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager.*
import android.content.pm.ResolveInfo
import android.graphics.*
import android.net.Uri
import android.os.Looper.getMainLooper
import android.provider.*
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.blankj.utilcode.util.*
import com.ixmenix.ocr.ad.AdNet
import com.ixmenix.ocr.model.db.ResultHistoryDao
import com.luck.picture.lib.basic.PictureSelectorSupporterActivity
import com.luck.picture.lib.config.SelectorProviders
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.utils.DoubleUtils
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.*
import stubs.RecognitionServer
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO

/** The app's jobs, against stubs.RecognitionServer. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds one AppTest per test method, so each test starts a server on a new free port.
     */
    private val server = RecognitionServer.start()

    @Before
    fun setUp() {
        // utilcode and PictureSelector keep the app and the last tap's time in statics that outlive a test.
        Utils.init(app)
        DoubleUtils::class.java.getDeclaredField("lastClickTime").apply { isAccessible = true }.setLong(null, 0)
        // Url.resolve reads this on every request, so it must be set before any button is tapped.
        System.setProperty("ocr.host", "http://127.0.0.1:${server.address.port}")
    }

    @After
    fun tearDown() {
        server.stop(0)
        AdNet.adLimit = false
    }

    private fun home(vararg granted: String): MainActivity {
        // Only the listed permissions are granted; home() with none leaves all of them denied, as
        // permissionBranches needs.
        shadowOf(app).grantPermissions(*granted)
        return Robolectric.setupActivity(MainActivity::class.java)
    }

    // A second apart: PictureSelector takes quicker taps for double clicks.
    private fun click(view: View) {
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1))
        view.performClick()
        shadowOf(getMainLooper()).idle()
    }

    /**
     * Matches views whose text contains text, ignoring case, so one text can hit several views.
     */
    private fun View.withText(text: String) = ArrayList<View>().also { findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }

    // The last match: 允许 stands after 不允许.
    private fun clickDialog(text: String) = click(ShadowDialog.getLatestDialog().window!!.decorView.withText(text).last())

    /** Taps button and the dialog's ok, then answers the system's permission prompt as the system does; no results, no data. */
    private fun ask(home: Activity, button: Int, ok: String, permission: String, vararg results: Int) {
        click(home.findViewById(button))
        clickDialog(ok)
        val prompt = shadowOf(app).nextStartedActivity
        assertEquals(permission, prompt.getStringArrayExtra(EXTRA_REQUEST_PERMISSIONS_NAMES)!![0])
        // Empty results send null data, which permissionBranches expects to end in the "请打开相机权限"
        // toast.
        shadowOf(home).receiveResult(prompt, Activity.RESULT_OK, if (results.isEmpty()) null
            else Intent().putExtra(EXTRA_REQUEST_PERMISSIONS_NAMES, arrayOf(permission)).putExtra(EXTRA_REQUEST_PERMISSIONS_RESULTS, results))
    }

    private fun assertToast(text: String) = assertEquals(1, ShadowToast.getLatestToast().view!!.withText(text).size)

    /** The next activity started, once the answer reaches the main thread; null after 3 s. */
    private fun awaitStarted(): Intent? {
        val end = System.currentTimeMillis() + 3000
        // peek leaves the intent queued, so the final nextStartedActivity both returns and
        // consumes it, or gives null after 3 s. Each 20 ms idle runs the runOnUiThread callback
        // once it has been posted.
        while (shadowOf(app).peekNextStartedActivity() == null && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(getMainLooper()).idle()
        }
        return shadowOf(app).nextStartedActivity
    }

    private fun history() = ResultHistoryDao(app).readableDatabase.rawQuery("SELECT local_path, title, type, result FROM result_history", null)

    private fun assertRecognized(result: Intent, path: String, type: Int, keyword: String) {
        assertEquals(listOf(Image2ObjResultAct::class.java.name, type, path),
            listOf(result.component!!.className, result.getIntExtra("result_type", 0), result.getStringExtra("result_path")))
        history().use {
            it.moveToFirst()
            // A count of exactly 1 means no earlier failed attempt in the same test stored a row.
            assertEquals(listOf(1, path, keyword, type), listOf(it.count, it.getString(0), it.getString(1), it.getInt(2)))
            assertTrue(it.getString(3).contains("\"keyword\":\"$keyword\""))
        }
        // The result screen is built from the very intent the app sent, so it reads the extras the
        // app put in.
        val screen = Robolectric.buildActivity(Image2ObjResultAct::class.java, result).setup().get()
        assertEquals(keyword, screen.findViewById<TextView>(R.id.tv_result).text.toString())
    }

    private fun assertGalleryOpened() = assertEquals(PictureSelectorSupporterActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

    private fun pick(file: File): Intent? {
        click(home(READ_MEDIA_IMAGES).findViewById(R.id.iv_local))
        assertGalleryOpened()
        // Calls PictureSelector's result listener directly with one LocalMedia, as if file had
        // been picked in the gallery.
        SelectorProviders.getInstance().selectorConfig.onResultCallListener.onResult(arrayListOf(LocalMedia().apply { realPath = file.path }))
        return awaitStarted()
    }

    /** The start: opens the app as the system opens its launcher, and draws the home screen to target/home.png. */
    @Test
    fun startShowsTwelveButtonsAndBanner() {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        val home = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // These are iv_local, iv_scan and iv_cell1 to iv_cell10, looked up by name; a missing id
        // gives 0 and fails the test.
        val buttons = (listOf("local", "scan") + (1..10).map { "cell$it" })
            .map { home.findViewById<View>(app.resources.getIdentifier("iv_$it", "id", app.packageName)) }
        assertTrue(buttons.all { it.isShown && it.getGlobalVisibleRect(Rect()) })
        assertEquals("广告", (home.findViewById<ViewGroup>(R.id.ad_container).getChildAt(0) as TextView).text)

        val screen = home.window.decorView
        // NATIVE graphics mode really draws, so the PNG shows the laid-out screen; the target
        // folder must already exist for the write.
        val picture = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(picture))
        File("target/home.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun adLimitHidesBanner() {
        AdNet.adLimit = true
        assertEquals(0, home().findViewById<ViewGroup>(R.id.ad_container).childCount)
    }

    @Test
    fun galleryPickIsRecognized() {
        // Picking a text file must start no screen and store no row.
        assertNull(pick(File(app.filesDir, "note.txt").apply { writeText("no picture") }))
        history().use { assertEquals(0, it.count) }

        val picture = File(app.filesDir, "black.png")
        // A new TYPE_INT_RGB image has all pixels zero: the max channel 0 is below 64, so all 16
        // pixels count as 黑色.
        ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", picture)
        assertRecognized(pick(picture)!!, picture.path, -1, "黑色")
    }

    @Test
    fun cameraPhotoIsRecognized() {
        click(home(CAMERA).findViewById(R.id.iv_cell1))
        val camera = Robolectric.buildActivity(CameraActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val capture = shadowOf(app).nextStartedActivity
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.action)
        // For pixel (0,255,0), max minus min is 255, which is not below 48, and the max sits at
        // index 1, so the server answers 绿色. The shifts drop alpha.
        val photo = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GREEN) }
        // TakePicturePreview reads its bitmap from the "data" extra of the result.
        shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, Intent().putExtra("data", photo))
        val result = awaitStarted()!!
        // CameraActivity passes its "data_key_type" on as result_type and as the history type, so
        // 8 is what the iv_cell1 tap sent.
        assertRecognized(result, result.getStringExtra("result_path")!!, 8, "绿色")
    }

    @Test
    fun permissionBranches() {
        val home = home()
        // With "reject" stored, 确定 opens the app's settings page instead of asking.
        SPUtils.getInstance().put("reject", true)
        val settings = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${app.packageName}"))
        shadowOf(app.packageManager).addResolveInfoForIntent(settings, ResolveInfo())
        click(home.findViewById(R.id.iv_cell1))
        clickDialog("确定")
        assertEquals(settings.action, shadowOf(app).nextStartedActivity.action)
        assertNull(shadowOf(home).lastRequestedPermission)

        SPUtils.getInstance().put("reject", false)
        // For the camera, a grant and a missing answer end in two different toasts.
        ask(home, R.id.iv_scan, "确定", CAMERA, PERMISSION_GRANTED)
        assertToast("相机权限已获取，请重新点击拍照")
        ask(home, R.id.iv_scan, "确定", CAMERA)
        assertToast("请打开相机权限")

        // For the gallery, a denial shows its toast, and a grant opens PictureSelector at once.
        ask(home, R.id.iv_local, "允许", READ_MEDIA_IMAGES, PERMISSION_DENIED)
        assertToast("请允许获取相关授权")
        ask(home, R.id.iv_local, "允许", READ_MEDIA_IMAGES, PERMISSION_GRANTED)
        assertGalleryOpened()
    }
}
