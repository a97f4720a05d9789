package com.here.chat.logic.manager

import com.here.chat.common.support.StartupGate
import com.daltavia.utils.DaltaviaLog
import java.util.concurrent.Callable

class ProactivePopupInitTask : Callable<Unit> {

    override fun call() {
        InitManager.addBackgroundListener { isForeground ->
            if (isForeground) {//如果切到前台 弹出pop 界面
                ProactivePopupManager.popupIfNeeded()
            }
        }

        IMSDKManager.addMessageListener { id, type, msg, data ->
            if (!MessageUtils.getMessageExt(msg).isRead) {
                //把消息push到deque尾部
                val message = ProactivePopupManager.PopupMessage()
                message.type = type
                message.friendInfo = data
                message.friendUid = id
                message.timMessage = msg
                ProactivePopupManager.pendingQueue.offerLast(message)
                DaltaviaLog.debug(ProactivePopupManager.TAG,"custom timMessage add to deque:frienduid = ${message.friendUid},type = ${message.type}")
                //处理消息，通知显示一条或者弹出popupActivity
                ProactivePopupManager.popupIfNeeded()

                // When isForeground() is false no popup is shown, so a system notification is
                // posted instead, but only for senders who are not yet friends.
                if (!InitManager.isForeground()) {
                    StartupGate.getInstance().context
                    if (!FriendManager.isFriend(message.friendUid)) {
                        //非好友 点击后跳转到home页面
                        ProactivePopupManager.fetchFriendAndNotify(message)
                    }
                }
            }
        }

    }
}
