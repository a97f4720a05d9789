package com.here.chat.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.here.chat.common.hereapi.bean.UserInfo3;
import com.here.chat.logic.manager.ChatAdapterItem;
import com.here.chat.logic.manager.FriendManager;
import com.here.chat.logic.manager.IMSDKManager;
import com.tencent.imsdk.TIMConversation;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMTextElem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

@RunWith(RobolectricTestRunner.class)
public class IMSDKManagerTest {
    @After
    public void tearDown() {
        LogicTestSupport.stop();
    }

    @Test
    public void chatMessageIsSentAndAFriendsMessageReceived() throws Exception {
        LogicTestSupport.start();
        String uid = LogicTestSupport.loginByPhone("13800000003");
        UserInfo3 friend = new UserInfo3();
        friend.uid = "friend-1";
        friend.remark = "Friend";
        friend.phoneNumber = "13900000001";
        FriendManager.INSTANCE.addFriend(friend);
        List<ChatAdapterItem> sent = new ArrayList<>();
        List<String> received = new ArrayList<>();
        IMSDKManager.INSTANCE.addTextListener((id, item) -> {
            received.add(id + ":" + ((TIMTextElem) item.getTimMessage().getElement(0)).getText());
            return Unit.INSTANCE;
        });

        TIMConversation conversation = TIMManager.getInstance().getConversation(TIMConversationType.C2C, "friend-1");
        IMSDKManager.INSTANCE.sendText(conversation, "hello", item -> {
            sent.add(item);
            return Unit.INSTANCE;
        }, (code, desc, id) -> {
            throw new AssertionError("send failed " + code + " " + desc);
        });
        TIMTextElem text = new TIMTextElem();
        text.setText("hi there");
        TIMManager.deliverFrom("friend-1", uid, text);
        for (int i = 0; i < 200 && (sent.isEmpty() || received.isEmpty()); i++) {
            LogicTestSupport.idle();
        }

        assertEquals(1, sent.size());
        assertEquals("hello", ((TIMTextElem) sent.get(0).getTimMessage().getElement(0)).getText());
        assertEquals("friend-1", sent.get(0).getTimMessage().getConversation().getPeer());
        assertEquals(1, received.size());
        assertEquals("friend-1:hi there", received.get(0));
    }

    @Test
    public void aStrangersMessageIsNotDispatched() throws Exception {
        LogicTestSupport.start();
        String uid = LogicTestSupport.loginByPhone("13800000004");
        List<String> received = new ArrayList<>();
        IMSDKManager.INSTANCE.addTextListener((id, item) -> {
            received.add(id);
            return Unit.INSTANCE;
        });

        TIMTextElem text = new TIMTextElem();
        text.setText("who am I");
        TIMManager.deliverFrom("stranger-1", uid, text);
        for (int i = 0; i < 20; i++) {
            LogicTestSupport.idle();
        }

        assertEquals(0, received.size());
        assertEquals("stranger-1", IMSDKManager.INSTANCE.getStrangerConversationMap().get("stranger-1").getPeer());
        assertNull(IMSDKManager.INSTANCE.getConversationMap().get("stranger-1"));
    }
}
