// Stand-in for the IM SDK (the maker's SDK is not served by any registry): in-memory, one process.
package com.tencent.imsdk;

import android.content.Context;

import com.tencent.qalsdk.service.QalService;

/**
 * The IM client of this process: one logged-in user at a time over the in-memory {@link IMStore}.
 * Callbacks and listeners run on the main thread, as with the SDK.
 */
public class TIMManager {
    private static final TIMManager INSTANCE = new TIMManager();

    public static TIMManager getInstance() {
        return INSTANCE;
    }

    /**
     * The entry point for messages from another identity (the API stand-in server or a test): hands the
     * message from sender to receiver as the IM server's own sending does (sender's history gets no copy), whose message listeners get it at once when
     * receiver is logged in here, else at receiver's next login; an image elem with a path is uploaded first. Returns the receiver's copy.
     */
    public static TIMMessage deliverFrom(String sender, String receiver, TIMElem... elems) {
        TIMMessage message = new TIMMessage();
        for (TIMElem elem : elems) {
            message.addElement(elem);
        }
        return IMStore.deliverFrom(sender, receiver, message);
    }

    /** True when the app id is a valid one; the context is kept for storage and main-thread callbacks. */
    public boolean init(Context context, TIMSdkConfig config) {
        if (context == null || config == null || config.appId <= 0) {
            return false;
        }
        QalService.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        IMStore.init(QalService.context, config.appId);
        return true;
    }

    public void setUserConfig(TIMUserConfig config) {
        IMStore.userConfig = config;
    }

    public void login(String identifier, String userSig, TIMCallBack callback) {
        IMStore.login(identifier, userSig, callback);
    }

    public void logout(TIMCallBack callback) {
        IMStore.logout(callback);
    }

    public void addMessageListener(TIMMessageListener listener) {
        IMStore.addMessageListener(listener);
    }

    /** The logged-in user's conversation with peer; null when nobody is logged in. */
    public TIMConversation getConversation(TIMConversationType type, String peer) {
        return IMStore.conversationOfLoginUser(type, peer);
    }

    public void setOfflinePushToken(TIMOfflinePushToken token, TIMCallBack callback) {
        IMStore.setPushToken(token, callback);
    }

    public void setOfflinePushSettings(TIMOfflinePushSettings settings) {
        IMStore.offlinePushSettings = settings;
    }

    public void setOfflinePushListener(TIMOfflinePushListener listener) {
        IMStore.offlinePushListener = listener;
    }
}
