/*
 * Captures receipt photos through a CameraControl fragment, or takes one image from the gallery,
 * and stores each image through PicturePaths. When the session ends it returns the stored paths to
 * the caller as a string list extra with RESULT_OK. onCreate builds the views, attaches or
 * recovers the camera fragment, reads the shot limit from the intent, and then asks for camera
 * permission; once it is granted, the info overlay or the first-run help dialog appears. Each
 * button click goes through a permission handler before it touches the camera. The nested dialogs
 * reach back into the activity's private state through the activity reference set in onAttach.
 */
package com.welterel.shufoo.android

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.preference.PreferenceManager
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment

import com.welterel.shufoo.android.constants.Constants
import com.welterel.shufoo.android.fragments.ReceiptCameraFragment
import com.welterel.shufoo.android.helper.CameraControl
import com.welterel.shufoo.android.helper.UiHelper
import com.welterel.shufoo.android.logic.PicturePaths
import com.welterel.shufoo.android.permissions.CameraPermissionHandler
import com.welterel.shufoo.android.permissions.ReadStoragePermissionHandler
import com.welterel.shufoo.android.util.ModelUtil

import java.io.ByteArrayOutputStream
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ReceiptCameraActivity : AppCompatActivity() {

    companion object {
        /**
         * PICTURE_PATHS is the result extra that end() fills with the stored paths.
         * TAKE_PICTURE_LIMIT is the intent extra that initCamera reads as the maximum number of
         * shots in repeat mode.
         */
        const val PICTURE_PATHS = "picture_paths"
        const val TAKE_PICTURE_LIMIT = "take_picture_limit"

        /**
         * Request code sent with the gallery pick intent and matched again in onActivityResult.
         */
        private const val REQ_CODE_GALLEY = 0
        /**
         * Passed as the first argument of UiHelper.fadeOutView wherever the camera info overlay is
         * faded out.
         */
        private const val CAMERA_INFO_VISIBLE_SEC = 2L
        private const val KEY_TITLE = "key_title"
        private const val KEY_MESSAGE = "key_message"
    }

    /**
     * Bounds for the shot limit taken from the intent. An extra of 12 is above MAX (10) and an
     * extra of 0 is below MIN (1), so both fall back to DEFAULT (3). An extra of 5 is kept.
     */
    enum class TakeLimit(val value: Int) {
        DEFAULT(3),
        MIN(1),
        MAX(10)
    }

    /**
     * Base for the nested dialogs. The typed reference is set only when the attached context is a
     * ReceiptCameraActivity, and it is cleared in onDestroy so a dialog does not keep hold of the
     * activity. Subclasses must null-check it, except the help dialog, which forces it.
     */
    abstract class ReceiptDialogBase: DialogFragment() {
        // Fragment#getActivity() との衝突を避けるため getter 名を変更
        @get:JvmName("getReceiptCameraActivity")
        var activity: ReceiptCameraActivity? = null

        override fun onAttach(context: Context) {
            super.onAttach(context)
            if (context is ReceiptCameraActivity) {
                activity = context
            }
        }

        override fun onDestroy() {
            super.onDestroy()
            activity = null
        }
    }

    /**
     * Shown after a shot while repeat mode is on and the limit is not yet reached. Continue only
     * dismisses, so the user can shoot again. Restart drops the stored paths with the same clear
     * call that initializeState uses to delete picture files. End returns what was collected. The
     * dialog is not cancelable, so one of the three must be picked.
     */
    class RepeatDialog : ReceiptDialogBase() {
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val layoutInflater = activity?.layoutInflater
            val dialogView = layoutInflater?.inflate(R.layout.repeat_dialog_view, null)
            val dialog = AlertDialog.Builder(activity)
                .setView(dialogView)
                .create()
            dialogView?.findViewById<View>(R.id.take_continue)?.setOnClickListener {
                dismiss()
            }
            dialogView?.findViewById<View>(R.id.take_restart)?.setOnClickListener {
                activity?.apply {
                    mPicturePaths.clear(this, "receiptcamera")
                }
                dismiss()
            }
            dialogView?.findViewById<View>(R.id.take_end)?.setOnClickListener {
                activity?.apply {
                    end()
                }
                dismiss()
            }
            isCancelable = false
            return dialog
        }
    }

    /**
     * Shown when the camera failed to open or a capture reported an error; closing it only
     * dismisses it.
     */
    class CameraOpenErrorDialog : ReceiptDialogBase() {
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            return AlertDialog.Builder(activity)
                .setTitle(R.string.title_camera_error)
                .setMessage(R.string.message_camera_error)
                .setPositiveButton(R.string.button_name_close) { _, _ -> dismiss()}
                .create()
        }
    }

    class ReceiptHelpDialog : ReceiptDialogBase() {
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            // Needs an attached activity for the themed dialog; its content comes from
            // onCreateView.
            return Dialog(activity!!, R.style.CustomDialogTheme)
        }

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            val view = inflater.inflate(R.layout.camera_help_dialog_view, container)
            view?.apply {
                findViewById<View>(R.id.close_a).setOnClickListener(onClickClose)
                findViewById<View>(R.id.close_b).setOnClickListener(onClickClose)
            }
            return view
        }

        /**
         * Both close buttons record that the first visit is over, so later calls to visibleInfo
         * fade the overlay instead of reopening help. The flag is written only while it is still
         * true. The overlay fade then starts, as it would have if help had not been shown.
         */
        private val onClickClose = View.OnClickListener {
            val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity)
            if (sharedPreferences.getBoolean(
                    "key_receipt_camera_first_visible",
                    true
                )
            ) {
                sharedPreferences.edit()
                    .putBoolean("key_receipt_camera_first_visible", false)
                    .apply()
            }
            activity?.apply {
                UiHelper.fadeOutView(CAMERA_INFO_VISIBLE_SEC, mCameraInfo)
            }
            dismiss()
        }
    }

    /**
     * Names used as fragment tags by openDialog. REPEAT_INFO is not a fragment and is shown
     * through Common instead.
     */
    enum class DialogTag {
        REPEAT,
        REPEAT_INFO,
        CAMERA_OPEN_ERROR,
        HELP,
    }

    private lateinit var mFragmentBase: ViewGroup
    private lateinit var mHeader: ViewGroup
    private lateinit var mFooter: ViewGroup
    private lateinit var mClose: ImageButton
    private lateinit var mFlash: ImageButton
    private lateinit var mTakePicture: ImageButton
    private lateinit var mRepeat: ImageButton
    private lateinit var mGallery: ImageButton
    private lateinit var mHelp: ImageButton
    private lateinit var mCameraInfo: ImageView
    private lateinit var mProgress: ProgressBar

    /**
     * Created without a looper, so it posts to the thread that built the activity. It is used to
     * run work after the current callback returns.
     */
    private val mHandler = Handler()
    private lateinit var mCameraControl: CameraControl

    // これまで選択した画像のパスのデータ
    private var mPicturePaths = PicturePaths()

    // 複数枚処理の上限数
    private var mTakeLimit = TakeLimit.DEFAULT.value

    /**
     * Created in initPermissions. Both handlers receive every permission result forwarded from
     * onRequestPermissionsResult.
     */
    private var mCameraPermissionHandler: CameraPermissionHandler? = null

    private var mStoragePermissionHandler: ReadStoragePermissionHandler? = null

    /**
     * Runs once camera permission is granted on open or from the shutter button; it shows the
     * overlay or the first-run help.
     */
    private val mPermissionHandleOnCameraOpen = {
        visibleInfo()
    }

    /**
     * initPermissions must run before requestPermission, because the handlers are null until it
     * does. initCamera must run before any click can reach mCameraControl.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_receipt_camera)
        initViews()
        initCamera(savedInstanceState, intent)
        initPermissions()

        // カメラ許可を確認する
        mCameraPermissionHandler?.requestPermission()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // A fragment in pop_fragment_base is popped instead of leaving. Otherwise the state is
        // reset with file deletion and the activity finishes without setResult, so the caller
        // receives RESULT_CANCELED.
        supportFragmentManager?.apply {
            if (findFragmentById(R.id.pop_fragment_base) != null) {
                popBackStack()
                return
            }
        }
        initializeState(true)
        finish()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        mCameraPermissionHandler?.permissionResult(requestCode, permissions, grantResults)
        mStoragePermissionHandler?.permissionResult(requestCode, permissions, grantResults)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick delivers no data, and nothing changes.
        if (data == null){
            return
        }

        if (requestCode == REQ_CODE_GALLEY){
            val uri: Uri? = data.data
            if(uri != null) {
                // The picked image is resolved to a file path, decoded, and re-encoded as JPEG at
                // quality 100 in memory before being stored. Because the gallery click already
                // cleared the stored paths, end() returns just this one image.
                val imagePath = parseGalleryData(uri) ?: return
                val cropData = BitmapFactory.decodeFile(imagePath) ?: return
                val stream = ByteArrayOutputStream()
                cropData.compress(Bitmap.CompressFormat.JPEG, 100, stream)
                cropData.recycle()

                // UIブロック中の為ハンドラ経由で画像処理
                mHandler.post {
                    stream.toByteArray()?.let {
                        addPicture(it)
                        end()
                    }
                }
            }
        }
    }

    /**
     * A denied permission shows its message as a snackbar when the handler supplies one. A granted
     * storage permission launches the image picker. With no app to handle ACTION_PICK, the
     * exception is swallowed and nothing happens.
     */
    private fun initPermissions() {
        mCameraPermissionHandler = CameraPermissionHandler(
            this,
            mPermissionHandleOnCameraOpen
        ).also {
            it.onPermissionNg = {
                s -> s?.let { msg -> showRational(msg)}
            }
        }
        mStoragePermissionHandler = ReadStoragePermissionHandler(this) {
            val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
            try {
                startActivityForResult(intent, REQ_CODE_GALLEY)
            } catch (e: ActivityNotFoundException) {
            }
        }.also {
            it.onPermissionNg = { s ->
                s?.let { msg -> showRational(msg) }
            }
        }
    }

    internal fun doFlash() {
        // mFlash is selected only after the camera reports SUCCESS, so its state mirrors the real
        // flash and picks the direction of the toggle.
        if(mCameraControl.isCameraOpenError){
            openDialog(DialogTag.CAMERA_OPEN_ERROR)
            return
        }
        if(mFlash.isSelected) {
            flashOff()
        } else {
            flashOn()
        }
    }

    /**
     * The progress bar stays visible until the capture callback runs. Failures are checked in
     * order: open error, capture error, then a null picture, which is dropped silently. The image
     * is rotated by the camera's degree before being stored. With limit 3 and repeat on, the first
     * and second shots give sizes 1 and 2, which are below 3, so the repeat dialog opens. The
     * third gives 3, which is not below 3, so end() returns three paths. With repeat off, the
     * first shot ends the session.
     */
    private fun doTakePicture() {
        mProgress.visibility = View.VISIBLE
        mCameraControl.takePicture { pic, err ->
            mProgress.visibility = View.GONE
            if(mCameraControl.isCameraOpenError){
                openDialog(DialogTag.CAMERA_OPEN_ERROR)
                return@takePicture
            }
            if(err){
                // カメラ操作に失敗した際だけ通知
                openDialog(DialogTag.CAMERA_OPEN_ERROR)
                return@takePicture
            }
            if(pic == null){
                return@takePicture
            }
            val rotatePic = doVertical(pic, mCameraControl.degree) ?: return@takePicture
            addPicture(rotatePic)

            if (mRepeat.isSelected && mPicturePaths.size() < mTakeLimit) {
                openDialog(DialogTag.REPEAT)
            } else {
                end()
            }
        }
    }

    private fun doRepeat() {
        if(mCameraControl.isCameraOpenError){
            openDialog(DialogTag.CAMERA_OPEN_ERROR)
            return
        }
        // Switching repeat mode either way discards the pictures collected so far, so each mode
        // starts with an empty set.
        mPicturePaths.clear(this, "receiptcamera")
        if(mRepeat.isSelected) {
            repeatOff()
        } else {
            repeatOn()
        }
    }

    private fun initViews() {
        val header: Toolbar = findViewById(R.id.header)
        setSupportActionBar(header)
        supportActionBar?.setTitle("")

        mFragmentBase = findViewById(R.id.fragment_base)
        mHeader = findViewById(R.id.header)
        mFooter = findViewById(R.id.footer)
        mClose = findViewById(R.id.close)
        mFlash = findViewById(R.id.flash)
        mTakePicture = findViewById(R.id.takePicture)
        mRepeat = findViewById(R.id.repeatMode)
        mGallery = findViewById(R.id.gallery)
        mHelp = findViewById(R.id.help)
        mCameraInfo = findViewById(R.id.camera_info)
        mProgress = findViewById(R.id.progress)

        // Closing releases the camera and reports RESULT_CANCELED explicitly.
        mClose.setOnClickListener {
            mCameraControl.release()
            setResult(Activity.RESULT_CANCELED)
            finish()
        }

        mHelp.setOnClickListener {
            openDialog(DialogTag.HELP)
        }

        mGallery.setOnClickListener {
            // The state is reset before the storage permission check, so a later pick starts from
            // an empty set.
            initializeState(true)
            mStoragePermissionHandler?.requestPermission()
        }

        mFlash.setOnClickListener {
            // Flash and repeat run their action through the permission handler and post it, so it
            // runs after the permission flow returns.
            mCameraPermissionHandler?.requestPermission { mHandler.post { doFlash() } }
        }

        mTakePicture.setOnClickListener {
            // Without permission, the first press requests it and shows the info overlay on grant
            // instead of taking a picture; a later press shoots.
            if (mCameraPermissionHandler?.isNotGranted() == true) {
                mCameraPermissionHandler?.requestPermission(mPermissionHandleOnCameraOpen)
                return@setOnClickListener
            }
            doTakePicture()
        }

        mRepeat.setOnClickListener {
            // ここでパーミッションのチェック
            mCameraPermissionHandler?.requestPermission(
                { mHandler.post { doRepeat() } }
            )
        }
    }

    /**
     * Files left in "receiptcamera" by an earlier run are removed first. On a fresh start the
     * fragment is created and becomes the CameraControl. After recreation the existing fragment in
     * fragment_base is reused if it implements CameraControl.
     */
    private fun initCamera(savedInstanceState: Bundle?, intent: Intent?) {
        // 前回終了時の未使用ファイル削除
        ModelUtil.deleteDirectory(this, "receiptcamera")

        if(savedInstanceState == null) {
            val cameraFragment = ReceiptCameraFragment.newInstance()
            mCameraControl = cameraFragment
            supportFragmentManager
                .beginTransaction()
                .replace(R.id.fragment_base, cameraFragment, "ReceiptCameraFragment")
                .addToBackStack(null)
                .commit()
        } else {
            val f = supportFragmentManager.findFragmentById(R.id.fragment_base)
            if(f is CameraControl) {
                mCameraControl = f
            }
        }

        // カメラのエラーはここでは何もしない
        mCameraControl.onError = { _, _ ->
        }

        // IntentのExtraから複数枚処理の上限数を取得する。
        if(intent != null) {
            // See TakeLimit for how out-of-range extras fall back to the default.
            mTakeLimit = intent.getIntExtra(TAKE_PICTURE_LIMIT,
                TakeLimit.DEFAULT.value
            )
            if (mTakeLimit > TakeLimit.MAX.value || mTakeLimit < TakeLimit.MIN.value) {
                mTakeLimit = TakeLimit.DEFAULT.value
            }
        }
    }

    private fun openDialog(dialogName: DialogTag, args: Bundle? = null) {
        // A fragment already showing under the same tag stops a second copy, for example after
        // repeated taps on help.
        if(supportFragmentManager!!.findFragmentByTag(dialogName.name) != null){
            return
        }
        val dialogFragment = when(dialogName) {
            DialogTag.REPEAT -> RepeatDialog()
            DialogTag.CAMERA_OPEN_ERROR -> CameraOpenErrorDialog()
            DialogTag.HELP -> ReceiptHelpDialog()
            DialogTag.REPEAT_INFO -> {
                // REPEAT_INFO is built directly from the title and message in args, so the method
                // returns before the fragment path.
                Common.showCloseLabelDialog(
                    this,
                    args?.getString(KEY_TITLE, null),
                    args?.getString(KEY_MESSAGE, ""),
                    { di, _ -> di.dismiss() }
                )
                return
            }
        }
        args?.let { bundle ->
            dialogFragment.arguments = bundle
        }
        dialogFragment.show(supportFragmentManager, dialogName.name)
    }

    /**
     * With true, the clear call is given the "receiptcamera" folder name; otherwise it gets null.
     * Flash and repeat are always switched off afterwards.
     */
    private fun initializeState(deletePictureFiles: Boolean = false) {
        if (deletePictureFiles) {
            mPicturePaths.clear(this, "receiptcamera")
        } else {
            mPicturePaths.clear(this, null)
        }
        flashOff()
        repeatOff()
    }

    private fun flashOff() {
        // The button state changes only on SUCCESS, so a failed call leaves the UI matching the
        // camera.
        if (mCameraControl.flashOff() == CameraControl.Result.SUCCESS) {
            mFlash.isSelected = false
        }
    }

    private fun flashOn() {
        if (mCameraControl.flashOn() == CameraControl.Result.SUCCESS) {
            mFlash.isSelected = true
        }
    }

    private fun repeatOff() {
        mRepeat.isSelected = false
    }

    /**
     * Turning repeat on also explains the mode in a dialog whose title and message are passed
     * through the args bundle.
     */
    private fun repeatOn() {
        mRepeat.isSelected = true
        openDialog(DialogTag.REPEAT_INFO,
            Bundle().apply {
                putString(KEY_TITLE, getString(R.string.title_repeat_info))
                putString(KEY_MESSAGE, getString(R.string.message_repeat_info))
            }
        )
    }

    private fun addPicture(picture: ByteArray) {
        mPicturePaths.add(picture, this)
    }

    /**
     * The result carries PicturePaths.paths under PICTURE_PATHS, in the order the images were
     * added.
     */
    private fun end() {
        val intent = Intent().apply {
            putStringArrayListExtra(PICTURE_PATHS, mPicturePaths.paths)
        }
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    /**
     * Reads the DATA column for the picked URI. A null cursor or a missing column returns null. An
     * empty cursor makes getString throw a RuntimeException, which is also turned into null. Each
     * path closes the cursor before returning.
     */
    private fun parseGalleryData(selectedImage: Uri): String? {
        val filePathColumn = arrayOf(MediaStore.Images.Media.DATA)
        val cursor = contentResolver.query(selectedImage, filePathColumn, null, null, null)
            ?: return null
        cursor.moveToFirst()

        val columnIndex = cursor.getColumnIndex(filePathColumn[0])
        if(columnIndex <0) {
            cursor.close()
            return null
        }
        val imagePath = try {
            cursor.getString(columnIndex)
        } catch (e: RuntimeException){
            cursor.close()
            return null
        }
        cursor.close()
        return imagePath
    }

    private fun visibleInfo() {
        // The overlay is shown first; on the first visit help opens on top of it. After that visit
        // it just fades out.
        mCameraInfo.visibility = View.VISIBLE
        if (PreferenceManager
                .getDefaultSharedPreferences(this)
                .getBoolean(
                    "key_receipt_camera_first_visible",
                    true
                )
        ) {
            mHandler.post { openDialog(DialogTag.HELP) }
        } else {
            UiHelper.fadeOutView(CAMERA_INFO_VISIBLE_SEC, mCameraInfo)
        }
    }

    // カメラで保存した画像を縦向きに修正
    private fun doVertical(pic: ByteArray, degree: Int): ByteArray? {
        // Decodes the JPEG, rotates it by the given degree with filtering, and re-encodes it at
        // quality 100. For example, 90 degrees turns a 4000x3000 image into a 3000x4000 one. Both
        // bitmaps are recycled once the bytes are copied out.
        val original = BitmapFactory.decodeByteArray(pic, 0 , pic.size)
        val sw = original.width
        val sh = original.height

        val mat = Matrix().also {
            it.postRotate(degree.toFloat())
        }
        val rotate = Bitmap.createBitmap(original, 0, 0, sw, sh,mat,true)
        try {
            val bos = ByteArrayOutputStream()
            var result: ByteArray? = null
            bos.use {
                rotate?.compress(Bitmap.CompressFormat.JPEG, 100, bos)
                bos.flush()
                result = bos.toByteArray()
                original?.recycle()
                rotate?.recycle()
            }
            return result
        } catch (e: IOException){
            return null
        }
    }

    /**
     * Acts only in debug builds with mounted external storage. It writes a copy under DCIM/Camera
     * and registers it with MediaStore. Errors are printed, and the stream is closed in every
     * case.
     */
    private fun savePicture(arr: ByteArray){
        if(Constants.isDebug
            && Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
            // The name is "rcp_" followed by the year-month-day, an underscore and the hour,
            // minute and second, plus ".jpg", so files taken in different seconds get different
            // names.
            val d = SimpleDateFormat("yyyy-MM-dd_HHmmss", Locale.JAPANESE)
            val fileName = "rcp_" +d.format(Date()) + ".jpg"
            val filePath =
                "${Environment.getExternalStorageDirectory().path}/DCIM/Camera/$fileName"
            val contentType = "image/jpeg"
            var fs: FileOutputStream? = null
            try {
                fs = FileOutputStream(filePath, false)
                val bm = BitmapFactory.decodeByteArray(arr, 0, arr.size)
                bm.compress(Bitmap.CompressFormat.JPEG, 100, fs)
                bm.recycle()

                val contentValues = ContentValues()
                contentValues.put(MediaStore.Images.Media.MIME_TYPE, contentType)
                contentValues.put(MediaStore.MediaColumns.DATA, filePath)
                contentResolver.insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues
                )
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                fs?.close()
            }
        }
    }
    /**
     * Shows a permission explanation as a long snackbar anchored to the root view.
     */
    private fun showRational(message: String){
        UiHelper.showSnackbarLong(this, findViewById(R.id.root), message)
    }
}
