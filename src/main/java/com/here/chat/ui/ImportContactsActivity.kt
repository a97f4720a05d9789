/*
 * Shows a screen that asks for contacts access and, once access is granted and contacts are
 * present, imports them behind a progress dialog before moving on to a follow-up screen. The
 * import button goes through ContactsPermissionHelper, whose result is forwarded from
 * onRequestPermissionsResult. importContacts and showReadyPrompt both switch to the failure layout
 * when hasContactPermission is false. During an import, ContactsManager reports step indices to
 * updateProgress, which sets the percentage from ContactsManager.progressSteps and starts a
 * one-second ticker that creeps toward the next step's value. The back key stays disabled until
 * allowBackPress runs, which the shown code does only after an import error.
 */
package com.here.chat.ui

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import permissions.dispatcher.PermissionUtils
import com.here.chat.R
import com.here.chat.common.text.PrefsManager
import com.here.chat.logic.manager.ContactsManager
import com.here.chat.stat.StatConstants
import com.here.chat.stat.StatSdk
import com.here.chat.ui.dialog.CommonDialogs
import com.here.chat.ui.dialog.ProgressDialog
import com.here.chat.util.ContactsImporter
import com.here.chat.util.ErrorHandler
import com.here.chat.util.ToastUtil
import com.daltavia.utils.DaltaviaLog
import com.daltavia.utils.Stopwatch
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers.mainThread
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers.io
import java.util.concurrent.TimeUnit

/**
 * 获取通讯录权限提示
 * 同时处理通讯录导入
 */
class ImportContactsActivity : BaseActivity() {
    /**
     * Created when an import starts and nulled by dismissProgress; while it is null,
     * updateProgressView draws nothing.
     */
    private var progressDialog: ProgressDialog? = null
    /**
     * Holds the one-second progress ticker; updateProgress disposes the previous ticker before
     * starting another, so at most one runs at a time.
     */
    private var disposable: Disposable? = null
    /**
     * Percentage shown in the dialog: it is reset to the current step's base value and then raised
     * in steps of 5 by the ticker.
     */
    private var progress = 0
    /**
     * Starts false, so onBackPressed ignores the back key from the moment the screen opens.
     */
    private var allowBack: Boolean = false
    /**
     * Index into ContactsManager.progressSteps; the ticker also reads index + 1, which is why it
     * only advances while this is below finishStep.
     */
    private var stepIndex = ContactsManager.startStep
    /**
     * Makes the first onResume after creation do nothing, so the layout's initial state is kept
     * until the user returns to the screen.
     */
    private var skipResume = true

    override fun initContent(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_get_contacts)
        setTransparentStatusBar()
        findViewById<TextView>(R.id.import_contacts).setOnClickListener {
            // 用户主动触发的访问通讯录，先申请权限（异步，等待用户操作结果）
            ContactsPermissionHelper.requestContactsPermission(this@ImportContactsActivity)
            StatSdk.trackPageEvent(StatConstants.Pages.CONTACT, StatConstants.Contact.LOAD)
        }
        findViewById<TextView>(R.id.go_to_settings).setOnClickListener { openAppSettings(this@ImportContactsActivity) }
        // Skips importing entirely: this screen is closed and AddFriendActivity is opened instead.
        findViewById<TextView>(R.id.jump).setOnClickListener {
            finish()
            startActivity(Intent(this@ImportContactsActivity, AddFriendActivity::class.java))
        }
        StatSdk.trackPageEventWithContent(StatConstants.Pages.CONTACT, StatConstants.Contact.EXPOSURE, "导入通讯录页面曝光")
    }

    /**
     * 引导绑定通讯录
     */
    fun importContacts() {
        // Requires both the READ_CONTACTS grant and ContactsImporter.hasContacts, so a granted
        // permission without contacts still ends in the failure layout.
        if (hasContactPermission()) {
            // 长时操作
            // 更新本地标志
            PrefsManager.putBoolean("import_contact_background", true)
            // Keeps the back key blocked while the import runs; only the error branch turns it
            // back on.
            allowBack = false
            progressDialog = CommonDialogs.showProgressDialog(this, getString(R.string.dlg_txt_importing_contacts))
            val stopwatch = Stopwatch()
            // The callback receives each step index from ContactsManager and drives the dialog's
            // progress. The import itself is subscribed on the io scheduler, and its result is
            // delivered on the main thread.
            ContactsManager.importContacts { nextStepIndex ->
                updateProgress(nextStepIndex)
            }
                    .subscribeOn(io())
                    .observeOn(mainThread())
                    .subscribe({ users ->
                        dismissProgress()
                        // dismissProgress runs first, so the ticker stops and the dialog closes
                        // before navigateAfterImport finishes this activity.
                        navigateAfterImport(this@ImportContactsActivity, users)
                        stopwatch.logElapsed(TAG, "import all contacts", false)
                    }, { err ->
                        allowBackPress(this@ImportContactsActivity)
                        DaltaviaLog.logException(TAG, err)
                        dismissProgress()
                        showFailurePrompt() // 仍然提示无法导入通讯录
                        ErrorHandler.reportException(err)
                        ToastUtil.showShort(ErrorHandler.getErrorMessage(err,
                                this@ImportContactsActivity,
                                R.string.import_failed))
                    })
        } else {
            // 权限检查失败
            showFailurePrompt()
        }
    }

    /**
     * Stops the ticker and closes the dialog. Every step is null-checked, so a second call only
     * re-disposes the same ticker; it runs after both import outcomes and in onDestroy.
     */
    fun dismissProgress() {
        disposable?.dispose()
        progressDialog?.dismiss()
        progressDialog = null
    }

    /**
     * 准备绑定通讯录
     */
    fun showReadyPrompt() {
        // Ready layout: the import button is shown and the settings link is hidden, the reverse of
        // showFailurePrompt. INVISIBLE keeps the hidden view's space in the layout.
        if (hasContactPermission()) {
            findViewById<ImageView>(R.id.icon_iv).setImageResource(R.drawable.ic_get_contacts_permission)
            findViewById<TextView>(R.id.text_title_tv).setText(R.string.who_in_app)
            findViewById<TextView>(R.id.get_contacts_des_tv).text = getString(R.string.import_contacts_des)
            findViewById<TextView>(R.id.import_contacts).visibility = View.VISIBLE
            findViewById<TextView>(R.id.go_to_settings).visibility = View.INVISIBLE
        } else {
            // 未获得权限，表现为无法导入通讯录
            showFailurePrompt()
        }
    }

    /**
     * 无法绑定通讯录
     */
    fun showFailurePrompt() {
        // Failure layout: the import button is hidden and the link that opens app settings is
        // shown.
        findViewById<ImageView>(R.id.icon_iv).setImageResource(R.drawable.ic_import_contacts_failed)
        findViewById<TextView>(R.id.text_title_tv).setText(R.string.can_not_import_contacts_title)
        findViewById<TextView>(R.id.get_contacts_des_tv).text = getString(R.string.can_not_import_contacts_desc)
        findViewById<TextView>(R.id.import_contacts).visibility = View.INVISIBLE
        findViewById<TextView>(R.id.go_to_settings).visibility = View.VISIBLE
    }

    override fun onResume() {
        super.onResume()
        // 创建后的首次调用跳过
        if (skipResume) {
            skipResume = false
        } else {
            // Re-checks access on every later resume, for example after returning from the app
            // settings page, so a newly granted permission brings back the import button.
            showReadyPrompt()
        }
    }

    /**
     * Example with steps [0, 40, 100] at step 0: progress starts at 0 and ticks 5, 10 … 35. At 35,
     * 35 + 5 is not below 40, so it holds there until the next step is reported.
     */
    private fun updateProgress(stepIndex: Int) {
        this@ImportContactsActivity.stepIndex = stepIndex
        // progressSteps needs an entry for every index the importer reports, finishStep included.
        progress = ContactsManager.progressSteps[this@ImportContactsActivity.stepIndex]

        // The view update is posted to the main thread because this callback's thread is set by
        // ContactsManager.
        runOnUiThread { updateProgressView() }

        disposable?.dispose()
        // No ticker is started at finishStep, because there is no following step value for it to
        // approach.
        if (stepIndex != ContactsManager.finishStep) {
            // 每秒推进5%，但不超过下一阶段的进度
            disposable = Observable.interval(1, TimeUnit.SECONDS)
                    .subscribeOn(io())
                    .observeOn(mainThread())
                    .subscribe {
                        // Reads the field rather than the captured argument, so a step change made
                        // by a later updateProgress is respected.
                        if (this@ImportContactsActivity.stepIndex < ContactsManager.finishStep) {
                            if (progress + 5 < ContactsManager.progressSteps[this@ImportContactsActivity.stepIndex + 1]) {
                                progress += 5
                                updateProgressView()
                            }
                        }
                    }
        }
    }

    private fun updateProgressView() {
        // A local copy keeps the label and the bar on the same value.
        val progress = progress
        progressDialog?.run {
            findViewById<TextView>(R.id.tv_progress).text = "$progress%"
            findViewById<ProgressBar>(R.id.pb_progress).progress = progress
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Hands the permission outcome to ContactsPermissionHelper.
        ContactsPermissionHelper.handleContactsPermissionResult(this, requestCode, grantResults)
    }

    /**
     * 检查通讯录权限，同时检查通讯录中是否有数据
     */
    private fun hasContactPermission(): Boolean = PermissionUtils.hasSelfPermissions(this, Manifest.permission.READ_CONTACTS) && ContactsImporter.hasContacts(this)

    override fun onBackPressed() {
        // Back is honoured only after allowBackPress has set the flag.
        if (allowBack) {
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        // Stops the ticker and closes the dialog before the activity goes away.
        dismissProgress()
        super.onDestroy()
    }

    companion object {
        private val TAG = ImportContactsActivity::class.java.simpleName

        // 跳转到应用详情设置页
        internal fun openAppSettings(activity: ImportContactsActivity) {
            val intent = Intent()
            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            // Opens this app's system details page, where the user can grant the contacts
            // permission by hand.
            intent.data = Uri.fromParts("package", activity.packageName, null)
            activity.startActivity(intent)
        }

        internal fun allowBackPress(activity: ImportContactsActivity) {
            activity.allowBack = true
        }

        internal fun navigateAfterImport(activity: ImportContactsActivity, users: ArrayList<*>?) {
            // A non-empty user list leads to RecommendFriendActivity; a null or empty list leads
            // to AddFriendActivity. Both paths use the same slide animation and finish this
            // screen.
            if (users != null && !users.isEmpty()) {
                activity.startActivity(Intent(activity, RecommendFriendActivity::class.java))
                activity.overridePendingTransition(R.anim.ac_slide_right_in, R.anim.ac_slide_left_out)
                activity.finish()
            } else {
                activity.startActivity(Intent(activity, AddFriendActivity::class.java))
                activity.overridePendingTransition(R.anim.ac_slide_right_in, R.anim.ac_slide_left_out)
                activity.finish()
            }
        }
    }
}
