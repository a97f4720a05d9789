/*
 * Message delivery indicator built on CircleLoadingView. updateStatus maps a message status to
 * what is shown: it hides the view on success, shows a spinning sending image while sending, and
 * shows a fail image on failure.
 */
package com.here.chat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.here.chat.R;
import com.here.chat.common.view.CircleLoadingView;
import com.daltavia.utils.DaltaviaLog;
import com.tencent.imsdk.TIMMessageStatus;

/**
 * 消息状态view
 */
public class MsgStatusView extends CircleLoadingView {

    private static final String TAG = MsgStatusView.class.getSimpleName();

    public MsgStatusView(Context context) {
        this(context,null);
    }

    public MsgStatusView(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public MsgStatusView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * 更新消息发送状态
     * 状态变化导致的UI
     */
	public final void updateStatus(TIMMessageStatus status) {
		// Any running loading animation is stopped first, so only the Sending branch below leaves
		// it running.
		stopLoading();

		// A status other than these three leaves the view visible with whatever image was set
		// before.
		if (status == TIMMessageStatus.SendSucc) {
			setVisibility(View.GONE);

		} else {
			setVisibility(View.VISIBLE);
			if (status == TIMMessageStatus.Sending) {
                //正在发送
                DaltaviaLog.verbose(TAG , "MsgBean.MsgStatus.SENDING");

				setImageResource(R.drawable.msg_sending);
				// The inherited stopped flag is cleared before startLoading, just after
				// stopLoading ran at the top of this method.
				stopped = false;
				startLoading();
			} else if (status == TIMMessageStatus.SendFail) {
                //发送失败
				setImageResource(R.drawable.msg_send_fail);
			}
		}
	}
}
