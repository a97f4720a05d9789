/*
 * Full-screen image viewer that pairs a camera reply page with a conversation page in a vertical
 * pager. Page 0 is CameraReplyFragment, page 1 is ImageBrowseFragment, and the pager opens on page
 * 1. The camera fragment reports button presses as integer codes through OnImageActionListener,
 * and onAction drives the shared CameraManager singleton and the pictureView overlay from them.
 * Page-selection and scroll-state callbacks hide or show the shoot button. The preview starts from
 * the open listener that bindCameraCallback installs, either when requestCameraPermission returns
 * true or after onRequestPermissionsResult reports a grant for request code 1.
 */
package com.here.chat.ui

import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.view.View
import com.here.chat.R
import com.here.chat.ui.adapter.FragmentListAdapter
import com.here.chat.ui.fragment.CameraReplyFragment
import com.here.chat.ui.fragment.ImageBrowseFragment
import com.here.chat.ui.view.CameraManager
import com.here.chat.util.CameraPermissionHelper
import com.here.chat.util.ToastUtil
import com.here.chat.view.VerticalViewPager
import com.daltavia.utils.DaltaviaLog

/**
 * 查看图片界面（带回复）
 **/
class ImageBrowseActivity : BaseActivity() {

    /**
     * Custom pager whose scrolling onAction turns off after a photo is taken and back on at the
     * start of every action.
     */
    internal lateinit var viewPager: VerticalViewPager
    private lateinit var conversationFragment: ImageBrowseFragment
    /**
     * Set once in initContent; the pager and action callbacks still check it for null before use.
     */
    internal var cameraFragment: CameraReplyFragment? = null
    private val fragments: MutableList<Fragment> = ArrayList()
    private lateinit var pagerAdapter: com.here.chat.ui.adapter.FragmentListAdapter
    private lateinit var imageActionListener: com.here.chat.ui.ImageBrowseActivity.OnImageActionListener
    /**
     * Read with a default of 0, so a missing extra yields 0 rather than null.
     */
    private var messageId: Long? = null
    /**
     * Callers must put CONVERSATION_ID_KEY into the intent, because the value read from it is
     * unwrapped with !! when passed to the conversation fragment.
     */
    private var conversationId: String? = ""
    internal lateinit var cameraView: com.here.chat.ui.view.CameraTextureView
    /**
     * Overlay that shows the captured photo over the camera preview. Action 0 shows it after a
     * shot, and actions 1, 3 and 6 hide it.
     */
    internal var pictureView: android.widget.ImageView? = null
    /**
     * Index of the selected pager page. It starts at 1, the conversation page.
     */
    internal var currentPage = 1

    override fun initContent(savedInstanceState: Bundle?) {
        window.setFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN, android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(R.layout.activity_image_browse)
        conversationId = intent.getStringExtra(CONVERSATION_ID_KEY)
        messageId = intent.getLongExtra(MESSAGE_ID_KEY, 0)
        pictureView = findViewById(xyz.nordador.R.id.picture_camera_view)
        cameraView = findViewById(R.id.camera_view)
        viewPager = findViewById(R.id.verticalViewPager)
        conversationFragment = ImageBrowseFragment()
        cameraFragment = CameraReplyFragment()
        // The order of the adds fixes the page indices. Camera first gives page 0 and conversation
        // second gives page 1, which currentPage and setCurrentItem(1) rely on.
        fragments.add(cameraFragment!!)
        conversationFragment.conversionId = conversationId!!
        conversationFragment.messageId = messageId!!
        fragments.add(conversationFragment)
        pagerAdapter = FragmentListAdapter(supportFragmentManager, fragments)
        viewPager.adapter = pagerAdapter
        viewPager.currentItem = currentPage
        viewPager.setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageSelected(position: Int) {
                currentPage = position
                // Hides the shoot button as soon as the image page is selected.
                if (currentPage == 1 && cameraFragment != null) {
                    cameraFragment?.setTakePictureVisible(false)
                }
                DaltaviaLog.verbose(TAG, "onPageSelected = " + position)
            }

            override fun onPageScrollStateChanged(state: Int) {
                DaltaviaLog.verbose(TAG, "onPageScrollStateChanged = " + state)
                val i = currentPage
                // Shows the shoot button again only once scrolling settles (state 0) on page 0.
                if (currentPage == 0 && state == 0) {
                    if (cameraFragment != null) {
                        cameraFragment?.setTakePictureVisible(true)
                    }
                }
            }
        })
        // Every action first re-enables pager scrolling, and only action 0 disables it again. A
        // captured photo therefore stays in place until the next action. Codes without a branch,
        // such as 2, only re-enable scrolling.
        imageActionListener = object : com.here.chat.ui.ImageBrowseActivity.OnImageActionListener {
            override fun onAction(action: Int) {
                viewPager.setCanScroll(true)
                when (action) {
                    // take a picture and show it over the preview
                    0 -> {
                        // The capture callback stores the JPEG in CameraManager. It switches the
                        // fragment to its confirm layout only if a bitmap was produced and the
                        // fragment is still set.
                        CameraManager.getInstance().takePicture(android.hardware.Camera.PictureCallback { data, camera ->
                            CameraManager.getInstance().saveJpegData(data)

                            if ((CameraManager.getInstance().photoBitmap != null) && (cameraFragment != null)) {
                                // Swaps the idle buttons (back, shoot, switch camera) for the
                                // confirm set (cancel, ok, reshoot).
                                cameraFragment!!.view!!.findViewById<View>(R.id.btn_back_2).visibility = View.GONE
                                cameraFragment!!.view!!.findViewById<View>(R.id.btn_cancel).visibility = View.VISIBLE
                                cameraFragment!!.view!!.findViewById<View>(R.id.btn_shoot).visibility = View.GONE
                                cameraFragment!!.view!!.findViewById<View>(R.id.btn_change_camera).visibility = View.GONE
                                cameraFragment!!.view!!.findViewById<View>(R.id.btn_ok).visibility = View.VISIBLE
                                cameraFragment!!.view!!.findViewById<View>(R.id.btn_re_shoot).visibility = View.VISIBLE

                                pictureView!!.visibility = View.VISIBLE
                                pictureView!!.setImageBitmap(CameraManager.getInstance().photoBitmap)

                            }
                        })
                        viewPager.setCanScroll(false)
                    }
                    // back to the camera preview
                    1 -> {
                        pictureView!!.visibility = View.GONE
                        CameraManager.getInstance().startPreview(cameraView.surfaceTexture)
                        cameraFragment?.resetIdleViews()
                    }
                    // hide the picture and go back to the conversation page
                    3 -> {
                        pictureView!!.visibility = View.GONE
                        viewPager.setCurrentItem(1)
                    }
                    4 -> {
                        CameraManager.getInstance().openCamera(cameraView.surfaceTexture)
                    }
                    // Sending is handed to CameraManager with this activity. While CameraManager
                    // reports isSending, onBackPressed ignores the back key.
                    5 ->

                        CameraManager.getInstance().sendPhoto(this@ImageBrowseActivity)
                    // restart the preview and go back to the conversation page
                    6 -> {
                        pictureView!!.visibility = View.GONE
                        CameraManager.getInstance().startPreview(cameraView.surfaceTexture)
                        cameraFragment?.resetIdleViews()
                        viewPager.setCurrentItem(1)
                    }
                }
            }

        }
        // Wires the action listener into the camera fragment so that its buttons reach onAction.
        if (cameraFragment != null) {
            cameraFragment?.listener = imageActionListener
        }

        // A true result binds the open callback immediately; otherwise binding waits for
        // onRequestPermissionsResult.
        if (CameraPermissionHelper.requestCameraPermission(this, getString(R.string.dialog_set_camera_title), getString(R.string.dialog_camera_permission_des))) {
            bindCameraCallback()
        }
    }


    /**
     * Back is swallowed while CameraManager reports a send in progress, so the activity cannot
     * finish mid-send.
     */
    override fun onBackPressed() {
        if (!CameraManager.getInstance().isSending)
            super.onBackPressed()
    }

    /**
     * Only request code 1 triggers binding. An empty or denied result, with any request code,
     * shows the camera-forbidden toast.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        DaltaviaLog.verbose(TAG, "onRequestPermissionsResult")
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == 1) {
                bindCameraCallback()
            }
        } else {
            ToastUtil.showStringRes(R.string.camera_forbiden)
        }
    }

    /**
     * Installs a listener on the camera view that starts the preview on its surface texture once
     * the camera reports that it has opened.
     */
    private fun bindCameraCallback() {
        cameraView.openListener = object : com.here.chat.ui.view.CameraManager.CameraOpenListener {
            override fun onOpened() {
                CameraManager.getInstance().startPreview(cameraView.surfaceTexture)
            }

        }
    }


    override fun onResume() {
        super.onResume()
    }

    interface OnImageActionListener {
        fun onAction(action: Int)
    }

    /**
     * The ImageView drops its reference to the captured photo before CameraManager clears its own
     * bitmap.
     */
    override fun onDestroy() {
        super.onDestroy()
        pictureView?.setImageBitmap(null)
        CameraManager.getInstance().clearBitmap()
        DaltaviaLog.verbose(TAG, "onDestroy")
    }

    companion object {

        /**
         * Intent extra keys that callers must use when starting this activity. The message-id
         * extra is read as a Long.
         */
        var CONVERSATION_ID_KEY = "CONVERSATION_ID"
        var MESSAGE_ID_KEY = "MESSAGER_ID"
        val TAG = ImageBrowseActivity::class.java.simpleName
    }

}
