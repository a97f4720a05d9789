/*
 * Shows the signed-in user's profile screen: avatar, nickname, id, friend count, top-face slots,
 * and today's face and peek counters. It also routes taps to other screens. initContent builds the
 * view, registers listeners with FriendManager and FaceManager (removed again in onDestroy), and
 * draws counts from JSON cached in PrefsManager. It then fetches fresh data over Rx, caches it
 * again and redraws through updateCountViews. An avatar change runs pickImage, then the
 * REQUEST_PICK_IMAGE branch of onActivityResult, then ClipActivity, then the REQUEST_CLIP_IMAGE
 * branch that uploads the file and applies the returned URL. exitPage pops SkipTrackManager before
 * finishing, and finish plays the slide-out animation.
 */
package com.here.chat.ui

import android.annotation.SuppressLint
import android.app.AppOpsManager
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import butterknife.ButterKnife
import com.facebook.drawee.view.SimpleDraweeView
import com.google.gson.Gson
import com.here.chat.R
import com.here.chat.common.hereapi.ApiService
import com.here.chat.common.hereapi.bean.ApiResponse
import com.here.chat.common.hereapi.bean.UserInfo3 as FriendInfo
import com.here.chat.common.hereapi.bean.UserCenterBean
import com.here.chat.common.hereapi.bean.UserInfoRequest
import com.here.chat.common.support.ApiClient2
import com.here.chat.common.text.DisplayNameUtil
import com.here.chat.common.text.PrefsManager
import com.here.chat.logic.login.LoginManager
import com.here.chat.logic.manager.ChatStateManager
import com.here.chat.logic.manager.FaceManager
import com.here.chat.logic.manager.FriendManager
import com.here.chat.logic.manager.InviteManager
import com.here.chat.logic.manager.SkipTrack
import com.here.chat.logic.manager.SkipTrackManager
import com.here.chat.stat.StatConstants
import com.here.chat.stat.StatSdk
import com.here.chat.ui.dialog.CommonDialogs
import com.here.chat.ui.dialog.InputDialog
import com.here.chat.ui.fragment.ShowQrDialogFragment
import com.here.chat.util.BitmapUtils
import com.here.chat.util.BitmapUtils2
import com.here.chat.util.CameraPermissionHelper
import unnamed.PermissionHelper
import com.here.chat.util.ErrorHandler
import com.here.chat.util.FileSizeUtils
import com.here.chat.util.ImageLoader
import com.here.chat.util.ToastUtil
import com.here.daemon.AutoStartManager
import com.daltavia.utils.DaltaviaLog
import com.zxing.activity.CaptureActivity
import io.reactivex.functions.Consumer
import java.io.File
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

class UserCenterActivity : BaseActivity(), BaseActivity.EntranceMarker {

    /**
     * Null until the cached JSON parses or the network call succeeds; the face_receive and peek
     * taps do nothing while it is null, and updateCountViews requires it to be set.
     */
    private var userCenterBean: UserCenterBean? = null

    private var loadingDialog: Dialog? = null

    /**
     * Request codes for the two image steps; onActivityResult tells them apart from each other and
     * from the scan request code 200.
     */
    private var REQUEST_PICK_IMAGE = 0
    private val REQUEST_CLIP_IMAGE = 1

    /**
     * Compared with >= in onActivityResult, so a file of exactly 10 MB is already rejected.
     */
    private val MAX_IMAGE_SIZE_MB = 10

    private val TAG = "UserCenterActivity"

    /**
     * Kept in fields so the very same lambda instances reach both the add calls in initContent and
     * the remove calls in onDestroy; a new lambda would not match the registered one.
     */
    private val onAddFriendListener: (FriendInfo) -> Unit = { updateFriendCount() }
    /**
     * Redraws the top slots only for a non-empty uid equal to the signed-in user's uid; updates
     * for any other uid are ignored.
     */
    private val onFaceTopUpdateListener: (String) -> Unit = { uid ->
        DaltaviaLog.verbose(TAG, "OnFaceTopUpdateListener")
        if (!TextUtils.isEmpty(uid)) {
            if (uid == LoginManager.getUid())
                updateTopFaces()
        }
    }

    override fun initContent(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_user_center)
        setTransparentStatusBar()
        // Captured once at creation and read later by exitPage to decide whether to pop a second
        // track entry.
        notInChat = ChatStateManager.isForeground()
        // A track entry for this screen is pushed only when the screen was not opened with this
        // extra set to true, so an entry is not pushed again when SkipTrackManager itself launched
        // the screen.
        if (!intent.getBooleanExtra("key_is_from_skip_track_manager", false)) {
            SkipTrackManager.push(SkipTrack(UserCenterActivity::class.java, "", 0))
        }

        ButterKnife.bind(this)

        val userHead = findViewById<SimpleDraweeView>(R.id.user_head_image)
        ImageLoader.loadCircleImage(userHead, LoginManager.getHeadImgUrl())

        val userName = findViewById<TextView>(R.id.user_name_text)
        userName.text = LoginManager.getNickName()

        // TextUtils.isEmpty treats null as empty as well, so the id row is hidden whether the id
        // is missing or blank.
        if (TextUtils.isEmpty(LoginManager.getHdId())) {
            findViewById<TextView>(R.id.id_text).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.id_text).visibility = View.VISIBLE
            findViewById<TextView>(R.id.id_text).text = getString(R.string.text_hdid, LoginManager.getHdId())
        }

        updateFriendCount()
        updateTopFaces()

        // Traced through the branches, autoBootSetting is set VISIBLE in every case except one:
        // both checks return MODE_ALLOWED, neither intent is found, and the SDK is below M; that
        // case leaves the layout's default visibility.
        val requestResult = PermissionHelper.getAdapterType(4)
        if (requestResult == AppOpsManager.MODE_ALLOWED) {
            val boot2Result = PermissionHelper.getAdapterType(3)
            if (boot2Result == AppOpsManager.MODE_ALLOWED) {
                val autoStartIntent = AutoStartManager.AutoStartProvider.findAutoStartIntent()
                if (autoStartIntent != null) {
                    findViewById<RelativeLayout>(R.id.autoBootSetting).visibility = View.VISIBLE
                } else {
                    val settingsIntent = AutoStartManager.AutoStartProvider.findSettingsIntent()
                    if (settingsIntent != null || Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        findViewById<RelativeLayout>(R.id.autoBootSetting).visibility = View.VISIBLE
                    }
                }
            } else {
                findViewById<RelativeLayout>(R.id.autoBootSetting).visibility = View.VISIBLE
            }
        } else {
            findViewById<RelativeLayout>(R.id.autoBootSetting).visibility = View.VISIBLE
        }

        // Both registrations must stay paired with the removals in onDestroy, or the managers keep
        // calling back into a destroyed activity.
        FriendManager.addFriendAddedListener(onAddFriendListener)
        FaceManager.addFaceTopUpdatedListener(onFaceTopUpdateListener)

        findViewById<SimpleDraweeView>(R.id.user_head_image).setOnClickListener {
            pickImage()
            StatSdk.trackPageEvent(StatConstants.Pages.USER_CENTER, StatConstants.UserCenter.ICON)
        }

        findViewById<RelativeLayout>(R.id.add_friend_btn).setOnClickListener {
            startActivity(Intent(this@UserCenterActivity, AddFriendActivity::class.java))
            overridePendingTransition(R.anim.ac_slide_right_in, R.anim.ac_null)
            StatSdk.trackPageEvent(StatConstants.Pages.USER_CENTER, StatConstants.UserCenter.TO_ADD_FRIEND)
        }

        findViewById<RelativeLayout>(R.id.my_friend_btn).setOnClickListener {
            startActivity(Intent(this@UserCenterActivity, FriendsActivity::class.java))
            overridePendingTransition(R.anim.ac_slide_right_in, R.anim.ac_null)
            StatSdk.trackPageEvent(StatConstants.Pages.USER_CENTER, StatConstants.UserCenter.TO_MY_FRIENDS)
        }

        findViewById<RelativeLayout>(R.id.user_privacy_setting_btn).setOnClickListener {
            startActivity(Intent(this@UserCenterActivity, PrivacySettingActivity::class.java))
            overridePendingTransition(R.anim.ac_slide_right_in, R.anim.ac_null)
            StatSdk.trackPageEvent(StatConstants.Pages.USER_CENTER, StatConstants.UserCenter.TO_PRIVACY_SETTINGS)
        }

        findViewById<Button>(R.id.system_setting_btn).setOnClickListener {
            startActivity(Intent(this@UserCenterActivity, SystemSettingActivity::class.java))
            overridePendingTransition(R.anim.ac_slide_right_in, R.anim.ac_null)
            StatSdk.trackPageEvent(StatConstants.Pages.USER_CENTER, StatConstants.UserCenter.TO_SYS_SETTINGS)
        }

        findViewById<Button>(R.id.btn_scan).setOnClickListener {
            if (CameraPermissionHelper.requestCameraPermission(this, getString(R.string.dialog_set_camera_title), getString(R.string.dialog_scan_permission_des))) {
                startScan()
                StatSdk.trackPageEventWithContent(StatConstants.Pages.QR_CODE_PAGE, StatConstants.QRCode.OPEN_SCAN_QR, "入口[个人中心]")
            }
        }

        findViewById<Button>(R.id.btn_back).setOnClickListener {
            exitPage()
            StatSdk.trackPageEventWithContent(StatConstants.Pages.USER_CENTER, StatConstants.UserCenter.CLOSE, getString(R.string.click_close_btn))
        }

        findViewById<TextView>(R.id.user_name_text).setOnClickListener { showModifyUserNameDialog() }
        findViewById<ImageView>(R.id.user_name_icon_modify).setOnClickListener { showModifyUserNameDialog() }

        // With pvToday 0 an explanatory dialog is shown instead of opening ShareFaceActivity;
        // otherwise today's total and uvToday are passed as extras.
        findViewById<ImageView>(R.id.face_receive).setOnClickListener {
            DaltaviaLog.verbose(TAG, "face_receive")
            userCenterBean?.also { userCenter ->
                val total = userCenter.face.pvToday
                if (total == 0) {
                    CommonDialogs.showOkDialogWithDesc(this, getString(R.string.share_face), getString(R.string.note_for_face_0))
                } else {
                    startActivity(Intent(this, ShareFaceActivity::class.java).apply {
                        putExtra(ShareFaceActivity.extraTotal, total)
                        putExtra(ShareFaceActivity.extraFriendCount, userCenter.face.uvToday)
                    })
                    overridePendingTransition(R.anim.ac_slide_right_in, R.anim.ac_null)
                    StatSdk.trackPageEvent(StatConstants.Pages.USER_CENTER, StatConstants.UserCenter.TO_FACE_RECEIVE)
                }
            }
        }

        findViewById<ImageView>(R.id.share_location).setOnClickListener {
            DaltaviaLog.verbose(TAG, "share_location")
            startActivity(Intent(this, ShareLocationActivity::class.java))
            overridePendingTransition(R.anim.ac_slide_right_in, R.anim.ac_null)
            StatSdk.trackPageEventWithContent(StatConstants.Pages.HOME, StatConstants.Home.TO_SHARE_LOCATION, "个人中心")
        }

        findViewById<ImageView>(R.id.peek).setOnClickListener {
            DaltaviaLog.verbose(TAG, "peek")
            // Same rule as the face button: a zero today count shows a note, and otherwise four
            // peek values from the bean are handed to SharePeekActivity.
            userCenterBean?.also { userCenter ->
                val peekInfo = userCenter.peek
                val todayCount = peekInfo.pvToday
                if (todayCount == 0) {
                    CommonDialogs.showOkDialogWithDesc(this, getString(R.string.today_peek), getString(R.string.note_for_peek_0))
                } else {
                    startActivity(Intent(this, SharePeekActivity::class.java).apply {
                        putExtra(SharePeekActivity.friendCountExtra, peekInfo.uvToday)
                        putExtra(SharePeekActivity.totalExtra, peekInfo.total)
                        putExtra(SharePeekActivity.totalTodayExtra, todayCount)
                        putExtra(SharePeekActivity.percentExtra, peekInfo.rankPercentToday)
                    })
                    overridePendingTransition(R.anim.ac_slide_right_in, R.anim.ac_null)
                    StatSdk.trackPageEvent(StatConstants.Pages.USER_CENTER, StatConstants.UserCenter.TO_PEEK)
                }
            }
        }

        findViewById<RelativeLayout>(R.id.autoBootSetting).setOnClickListener {
            var intent = Intent(this, AutoBootGuideActivity::class.java)
            startActivity(intent)
            overridePendingTransition(R.anim.ac_slide_right_in, R.anim.ac_null)
        }

        // The cache is drawn first so counts appear before the network answers; a parse failure is
        // only logged and leaves the count labels as laid out, while an empty cache shows "0" for
        // both.
        val cacheData = PrefsManager.getString("user_center_data", "")

        if (!TextUtils.isEmpty(cacheData)) {
            try {
                userCenterBean = Gson().fromJson(cacheData, UserCenterBean::class.java)
                updateCountViews()
            } catch (e: Exception) {
                DaltaviaLog.logException(TAG, e)
            }
        } else {
            findViewById<TextView>(R.id.face_count_text_view).text = getString(R.string.receive_face_count, "0")
            findViewById<TextView>(R.id.peek_count_text_view).text = getString(R.string.peeped_count, "0")
        }

        // Fresh data replaces the bean, is written back under the same prefs key for the next
        // launch, and redraws the counts; in RxJava 2, a throw inside the success consumer (for
        // example from data!! on a null body) goes to the error consumer, which only logs it.
        ApiClient2.createService(ApiService::class.java).getUserCenterData()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(Consumer { response: ApiResponse<UserCenterBean> ->
                    userCenterBean = response.data!!
                    val json = Gson().toJson(userCenterBean)
                    PrefsManager.putString("user_center_data", json)
                    updateCountViews()
                }, Consumer { e: Throwable ->
                    DaltaviaLog.logException(TAG, e)
                })

        // Cleared on every open of this screen.
        PrefsManager.putBoolean("guide_add_friend_red_point", false)
    }

    @SuppressLint("StringFormatMatches")
    private fun updateCountViews() {
        // Callers set userCenterBean just before calling, so the non-null assertion holds on both
        // paths.
        val userCenter = userCenterBean!!
        val todayCount = userCenter.peek.pvToday

        // Counts above 999 are capped in the label: 1200 shows "999+", while 999 shows "999".
        if (userCenter.face.pvToday > 999) {
            findViewById<TextView>(R.id.face_count_text_view).text = getString(R.string.receive_face_count, "999+")
        } else {
            findViewById<TextView>(R.id.face_count_text_view).text = getString(R.string.receive_face_count, userCenter.face.pvToday.toString())
        }

        if (todayCount > 999) {
            findViewById<TextView>(R.id.peek_count_text_view).text = getString(R.string.peeped_count, "999+")
        } else {
            findViewById<TextView>(R.id.peek_count_text_view).text = getString(R.string.peeped_count, todayCount.toString())
        }

        // Above 99 a plain background replaces the digit images; otherwise digits are drawn as
        // images, for example 47 gives number_1 = 4 and number_2 = 7, while 5 gives number_1 = 5
        // with number_2 hidden.
        if (todayCount > 99) {
            findViewById<ImageView>(R.id.peek).setImageResource(R.drawable.peek_bg_more)
            findViewById<ImageView>(R.id.number_1).visibility = View.GONE
            findViewById<ImageView>(R.id.number_2).visibility = View.GONE
        } else {
            findViewById<ImageView>(R.id.peek).setImageResource(R.drawable.peek_bg_less)
            findViewById<ImageView>(R.id.number_1).visibility = View.VISIBLE
            if (todayCount > 9) {
                findViewById<ImageView>(R.id.number_2).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.number_1).setImageResource(BitmapUtils.getPeekNumberDrawableRes(todayCount / 10))
                findViewById<ImageView>(R.id.number_2).setImageResource(BitmapUtils.getPeekNumberDrawableRes(todayCount % 10))
            } else {
                findViewById<ImageView>(R.id.number_2).visibility = View.GONE
                findViewById<ImageView>(R.id.number_1).setImageResource(BitmapUtils.getPeekNumberDrawableRes(todayCount % 10))
            }
        }
    }

    private fun startScan() {
        // Request code 200 is matched by the scan branch of onActivityResult.
        startActivityForResult(Intent(this@UserCenterActivity, CaptureActivity::class.java), 200)
        overridePendingTransition(R.anim.slide_in_bottom, R.anim.ac_null)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        DaltaviaLog.debug(TAG, "onActivityResult")

        // Cancelling the picker returns silently; a null intent or an unresolvable path shows the
        // load-failure toast.
        if (requestCode == REQUEST_PICK_IMAGE) {
            if (resultCode != RESULT_OK) {
                return
            }
            if (data == null) {
                Toast.makeText(this, getString(R.string.loadbitmap_failed), Toast.LENGTH_SHORT).show()
                return
            }
            val uri = data.data
            val filePathTmp = arrayOf(MediaStore.Images.Media.DATA)
            // The content URI is resolved to a file path through the DATA column; if the query
            // itself returns null, the URI's own path is used instead.
            var cursor = contentResolver.query(uri, filePathTmp, null, null, null)
            var filePath: String? = null

            if (cursor != null) {
                // The first row is read only when moveToFirst finds one; an empty cursor leaves
                // filePath null.
                if (cursor.moveToFirst()) {
                    val columnIndex = cursor!!.getColumnIndex(filePathTmp[0])
                    filePath = cursor.getString(columnIndex)
                }
                cursor.close()
            } else if (uri != null) {
                filePath = uri.path
            }
            if (filePath == null) {
                Toast.makeText(this, getString(R.string.loadbitmap_failed), Toast.LENGTH_SHORT).show()
                return
            }

            // An oversized image reopens the picker right away so the user can choose another one.
            if (FileSizeUtils.getFileSizeMb(filePath) >= MAX_IMAGE_SIZE_MB) {
                DaltaviaLog.verbose(TAG, ("file size is " + FileSizeUtils.getFileSizeMb(filePath)))
                Toast.makeText(this, getString(R.string.bitmap_oversize), Toast.LENGTH_SHORT).show()
                pickImage()
                return
            }
            // ClipActivity receives the chosen path and is expected to return the clipped file's
            // path under the same "path" extra.
            var intent = Intent(this, ClipActivity::class.java)
            intent.putExtra("path", filePath)
            startActivityForResult(intent, REQUEST_CLIP_IMAGE)

        } else if (requestCode == REQUEST_CLIP_IMAGE) {
            if (resultCode != RESULT_OK) {
                return
            }
            val filePath = data!!.getStringExtra("path")
            if (filePath != null) {
                // The local file is shown before the upload finishes; the error path restores the
                // previous URL from LoginManager.
                ImageLoader.loadCircleImage(findViewById<SimpleDraweeView>(R.id.user_head_image), "file://" + filePath)
                val imageFile = File(filePath)
                val service = ApiClient2.createService(ApiService::class.java)
                // The clipped image is sent as a multipart part named "file" with the file's own
                // name.
                val requestBody = okhttp3.RequestBody.create(MediaType.parse("multipart/jpeg"), imageFile)
                val file = MultipartBody.Part.createFormData("file", imageFile.name, requestBody)

                service.uploadAvatar(file)
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(Consumer { response: ApiResponse<UserInfoRequest> ->
                            if (response.data != null) {
                                onUserHeadUpdated(response.data!!)
                                // The clipped file is deleted after a success that carries data
                                // and after an error.
                                BitmapUtils2.deleteFile(filePath)
                            }
                        }, Consumer { e: Throwable ->
                            val exceptionEvent = ErrorHandler.toStatEvent(e)
                            DaltaviaLog.verbose(TAG, "update userHead failed " + e)
                            BitmapUtils2.deleteFile(filePath)
                            ImageLoader.loadCircleImage(findViewById<SimpleDraweeView>(R.id.user_head_image), LoginManager.getHeadImgUrl())
                            // The toast includes the exception code mapped by ErrorHandler, so the
                            // failure reason is visible to the user.
                            Toast.makeText(this, getString(R.string.update_userhead_failed, exceptionEvent.exceptionCode), Toast.LENGTH_LONG).show()
                        })
            }
        } else if (requestCode == 200) {
            // Scan result: a null intent is ignored, result code 101 opens ShowQrDialogFragment,
            // and 100 hands the scanned string to InviteManager.
            if (data == null)
                return
            if (resultCode == 101) {
                val f = ShowQrDialogFragment()
                val ft = supportFragmentManager.beginTransaction()
                ft.add(f, "show_qr")
                // commitAllowingStateLoss avoids the IllegalStateException a plain commit throws
                // if this runs after the activity's state was saved.
                ft.commitAllowingStateLoss()
            } else if (resultCode == 100) {
                val result = data.getStringExtra("SCAN_RESULT_LEY")
                InviteManager.handleScanCode(result)
            }
        }
        // Reached only when no branch returned early; the early returns skip the super call.
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun pickImage() {
        // Opens the system picker on external images; the result arrives in onActivityResult under
        // REQUEST_PICK_IMAGE.
        val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*")
        startActivityForResult(intent, REQUEST_PICK_IMAGE)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // For request code 1, a first grant result of GRANTED starts the scan; an empty or denied
        // result shows the camera-forbidden toast.
        if (requestCode == 1) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startScan()
            } else {
                ToastUtil.showStringRes(R.string.camera_forbiden)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Refreshing here picks up friends added or removed while other screens were on top.
        updateFriendCount()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Undoes the registrations made in initContent, and dismisses loadingDialog if one exists.
        FriendManager.removeFriendAddedListener(onAddFriendListener)
        FaceManager.removeFaceTopUpdatedListener(onFaceTopUpdateListener)
        loadingDialog?.dismiss()
    }

    override fun onBackPressed() {
        // Runs the default back handling and then the same exitPage path as the close button,
        // logged with its own label.
        super.onBackPressed()
        exitPage()
        StatSdk.trackPageEventWithContent(StatConstants.Pages.USER_CENTER, StatConstants.UserCenter.CLOSE, "按下 BACK 键")
    }

    private fun exitPage() {
        // The top entry is popped first; if one exists the app navigates to it, and otherwise a
        // second pop happens only when notInChat was true at creation. finish runs in every case.
        val skipTrack = SkipTrackManager.pop()
        when {
            skipTrack != null -> SkipTrackManager.navigateToSkipTrack(this, skipTrack)
            this.notInChat -> SkipTrackManager.pop()
            else -> {
            }
        }
        finish()
    }

    override fun finish() {
        super.finish()
        // Placed in finish so every way of closing the screen slides it out downward.
        overridePendingTransition(R.anim.ac_null, R.anim.slide_out_bottom)
    }

    /**
     * 显示Top朋友
     */
    private fun updateTopFaces() {
        // The three slots hold drawable ids for the signed-in user; setTopImage hides any slot
        // whose id is not positive.
        val topSlots = FaceManager.getFaceTopSlots(LoginManager.getUid())

        setTopImage(findViewById(R.id.topOne), topSlots.first)
        setTopImage(findViewById(R.id.topTwo), topSlots.second)
        setTopImage(findViewById(R.id.topThree), topSlots.third)
    }

    private fun setTopImage(imageView: ImageView, resId: Int) {

        // Hidden first so that an id of 0 or less leaves the slot GONE even if it showed an image
        // before.
        imageView.visibility = View.GONE
        if (resId > 0) {
            imageView.setImageResource(resId)
            imageView.visibility = View.VISIBLE
        }
    }

    private fun updateFriendCount() {
        val friendList = FriendManager.getFriends()
        val count = friendList.size
        // With zero friends the label is hidden, but its text is still set to the formatted count.
        findViewById<TextView>(R.id.my_friend_count).visibility = if (count > 0) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.my_friend_count).text = String.format(getString(R.string.friend_count), count)
    }

    private var notInChat: Boolean = false


    private fun onUserHeadUpdated(req: UserInfoRequest) {
        // An empty URL from the server is ignored and no success toast is shown.
        if (!TextUtils.isEmpty(req.url)) {
            ImageLoader.loadCircleImage(findViewById<SimpleDraweeView>(R.id.user_head_image), req.url)
            // Updates the stored user info and notifies the head-image listener, if one is
            // registered, with the new URL.
            LoginManager.getUserInfo()?.headImgUrl = req.url
            LoginManager.getHeadImgListener()?.invoke(LoginManager.getHeadImgUrl())
            Toast.makeText(this, getString(R.string.update_userhead_success), Toast.LENGTH_LONG).show()
        }
    }

    private fun updateUserName(name: String) {
        // The loading dialog is dismissed on both success and failure; only a successful save
        // updates the label and LoginManager, with the trimmed name.
        val dialog = CommonDialogs.showLoadingDialog(this, R.string.save_loading, false)
        val userInfoRequest = UserInfoRequest()
        userInfoRequest.nickName = name
        ApiClient2.createService(ApiService::class.java).updateUserInfo(userInfoRequest)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(Consumer { _: ApiResponse<Void> ->
                    findViewById<TextView>(R.id.user_name_text).text = name.trim()
                    LoginManager.setNickName(name.trim())
                    dialog.dismiss()
                    DaltaviaLog.verbose(TAG, "update userInfo success")

                }, Consumer { e: Throwable ->
                    dialog.dismiss()
                    Toast.makeText(this, "update userInfo failed " + e, Toast.LENGTH_SHORT).show()
                })
    }

    private var inputDialog: InputDialog? = null

    private fun showModifyUserNameDialog() {
        // A new InputDialog is built on each tap and replaces the field, so its listener always
        // refers to the current dialog.
        inputDialog = InputDialog(this)
        inputDialog!!.listener = { _: DialogInterface, which: Int ->
            when (which) {
                DialogInterface.BUTTON_NEGATIVE -> {
                    DaltaviaLog.debug(TAG, "BUTTON_NEGATIVE ")
                    inputDialog?.dismiss()
                }

                DialogInterface.BUTTON_POSITIVE -> {
                    // The input is trimmed and cut to 32 bytes by DisplayNameUtil; an empty or
                    // unchanged name leaves the dialog open and sends nothing.
                    var name = DisplayNameUtil.truncateToBytes(inputDialog!!.inputText.trim(), 32)
                    DaltaviaLog.debug(TAG, "upload username =" + name)
                    if (!TextUtils.isEmpty(name) && name != findViewById<TextView>(R.id.user_name_text).text.toString()) {
                        StatSdk.trackPageEvent(StatConstants.Pages.CONFIRM_USER_NAME, StatConstants.ConfirmUserName.SUBMIT_APPLICATIONS)
                        updateUserName(name)
                        inputDialog?.dismiss()
                    }
                }
                else -> {
                }
            }
        }

        inputDialog!!.inputEnabled = true
        // Pre-filled with the label's current text; the positive button compares the new name
        // against that same label.
        inputDialog!!.setInitialText(findViewById<TextView>(R.id.user_name_text).text.toString())
        inputDialog!!.setTitle(R.string.modifyname_title)
        val slogan = getString(R.string.modifyname_slogn)

        // The slogan is set only when the string resource is non-empty.
        if (!TextUtils.isEmpty(slogan)) {
            inputDialog!!.slogan = slogan
        }

        inputDialog!!.setYesButtonText(R.string.confirm)
        inputDialog!!.setNoButtonText(R.string.cancel)
        inputDialog!!.show()
        inputDialog!!.focusInput()
    }
}
