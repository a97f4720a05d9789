package com.here.chat.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.here.chat.logic.login.LoginManager;
import com.here.chat.logic.manager.IMSDKManager;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginManagerTest {
    @After
    public void tearDown() {
        LogicTestSupport.stop();
    }

    @Test
    public void phoneLoginKeepsTheUidAndLogsInToIm() throws Exception {
        LogicTestSupport.start();
        assertFalse(LoginManager.INSTANCE.isLoggedIn());

        String uid = LogicTestSupport.loginByPhone("13800000001");

        assertFalse(uid.isEmpty());
        assertTrue(LoginManager.INSTANCE.isLoggedIn());
        assertEquals("13800000001", LoginManager.INSTANCE.getPhone());
        assertEquals(IMSDKManager.LOGIN_STATUS.LOGIN, IMSDKManager.INSTANCE.getLoginStatus());
        assertNotNull(TIMManager.getInstance().getConversation(TIMConversationType.C2C, "someone"));

        // the next start restores the session from the saved user, without the network
        LoginManager.INSTANCE.init(RuntimeEnvironment.getApplication());
        LogicTestSupport.await(LoginManager.INSTANCE.offlineLogin());
        assertEquals(uid, LoginManager.INSTANCE.getUid());
    }

    @Test
    public void wrongSmsCodeLeavesTheUserLoggedOut() throws Exception {
        LogicTestSupport.start();
        String sid = LogicTestSupport.await(LoginManager.INSTANCE.requestSmsCode("13800000002")).getData().sid;
        String wrong = "000000".equals(LogicTestSupport.server.smsInbox("13800000002")) ? "111111" : "000000";

        LogicTestSupport.awaitError(LoginManager.INSTANCE.verifySmsCode("13800000002", wrong, sid));

        assertFalse(LoginManager.INSTANCE.isLoggedIn());
    }
}
