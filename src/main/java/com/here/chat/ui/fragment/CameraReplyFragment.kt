/*
 * Fragment holding the camera reply controls: it inflates the layout, attaches one listener object
 * to each button, and offers methods that show or hide the capture layout and restore the idle
 * buttons. Each listener logs, checks ClickDebouncer and reports a numeric action code through
 * listener, so the hosting activity decides what each button does. The methods that touch views
 * dereference view with !!, so they may only be called after onCreateView and before the view is
 * destroyed.
 */
package com.here.chat.ui.fragment

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.here.chat.R
import com.here.chat.ui.ImageBrowseActivity
import com.daltavia.utils.DaltaviaLog

class CameraReplyFragment : Fragment() {
    companion object {
        private val TAG = CameraReplyFragment::class.java.simpleName
        /**
         * The separate listener classes call this so they log under the fragment's tag.
         */
        fun getTag(): String {
            return TAG
        }
    }

    /**
     * The host sets this; if it is null, button taps only log, and the cancel and re-shoot buttons
     * still reset the controls.
     */
    var listener: ImageBrowseActivity.OnImageActionListener? = null

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        DaltaviaLog.verbose(TAG,"onActivityCreated")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        DaltaviaLog.verbose(TAG,"onCreateView")
        return inflater?.inflate(R.layout.camera_replay_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<ImageView>(R.id.btn_back_2).setOnClickListener(BackClickListener(this))
        view.findViewById<ImageView>(R.id.btn_cancel).setOnClickListener(CancelClickListener(this))
        view.findViewById<ImageView>(R.id.btn_shoot).setOnClickListener(ShootClickListener(this))
        view.findViewById<ImageView>(R.id.btn_change_camera).setOnClickListener(ChangeCameraClickListener(this))
        view.findViewById<ImageView>(R.id.btn_ok).setOnClickListener(SendClickListener(this))
        view.findViewById<ImageView>(R.id.btn_re_shoot).setOnClickListener(ReShootClickListener(this))
    }

    fun setTakePictureVisible(visible: Boolean) {
        if (visible) {
            view!!.findViewById<View>(R.id.take_picture_layout).visibility = View.VISIBLE
        }else{
            view!!.findViewById<View>(R.id.take_picture_layout).visibility = View.GONE
        }
    }

    /**
     * The idle state shows back, shoot and camera switch and hides cancel, confirm and re-shoot;
     * cancel and re-shoot taps call this to return to it.
     */
    fun resetIdleViews() {
        view!!.findViewById<ImageView>(R.id.btn_back_2).visibility=View.VISIBLE
        view!!.findViewById<ImageView>(R.id.btn_cancel).visibility=View.GONE
        view!!.findViewById<ImageView>(R.id.btn_shoot).visibility=View.VISIBLE
        view!!.findViewById<ImageView>(R.id.btn_change_camera).visibility=View.VISIBLE
        view!!.findViewById<ImageView>(R.id.btn_ok).visibility=View.GONE
        view!!.findViewById<ImageView>(R.id.btn_re_shoot).visibility=View.GONE
    }
}
