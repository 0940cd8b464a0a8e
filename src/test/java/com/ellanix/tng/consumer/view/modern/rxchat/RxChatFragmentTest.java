package com.ellanix.tng.consumer.view.modern.rxchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.data.ellanix.tng.consumer.util.permission.TNGPermissionMgr;
import com.domain.sinodynamic.tng.consumer.model.im.IMMessage;
import com.elvavo.chat.message.IM800Message;
import com.elvavo.connect.object.IMessageViewListener;
import com.elvavo.database.DBChatMessage;
import com.elvavo.database.ManagedObjectFactory;
import com.ellanix.tng.base.view.bridge.BridgeAnswer;
import com.ellanix.tng.base.view.jsbridge.MyWVJBWebView;
import com.ellanix.tng.consumer.R;
import com.ellanix.tng.consumer.view.modern.versatile.VersatileActivity;
import com.ellanix.tng.stub.messaging.MessengerEndToEndTest;
import com.m800.sdk.M800SDK;
import com.m800.sdk.chat.impl.M800ChatMessageManagerImpl;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * The chat screen as a friend-list page opens it (navigateToIMView, action MSG).
 * A sandbox for each case (the extra packages hold no class), as the app is launched here.
 */
@RunWith(RobolectricTestRunner.class)
public class RxChatFragmentTest {

    @Test
    @Config(instrumentedPackages = "com.ellanix.tng.consumer.sandbox.chat")
    public void pageOpensTheChatWithTheFriendNamedInTheToolbar() throws Exception {
        Fragment top = openChat();
        assertEquals("Lee Siu Ming", ((TextView) top.getView().findViewById(R.id.toolbarTextViewTitle)).getText().toString());
    }

    @Test
    @Config(instrumentedPackages = "com.ellanix.tng.consumer.sandbox.chat2")
    public void messagesArrivingWhileTheChatIsOpenShowAtItsEnd() throws Exception {
        RxChatFragment chat = (RxChatFragment) openChat();
        // what the presenter does with the stored messages once its query answers (none here: no messaging session)
        chat.setAdapter(new ArrayList<IMMessage>());
        RecyclerView list = chat.getView().findViewById(R.id.recyclerViewMain);
        for (int i = 1; i <= 100; i++) {
            DBChatMessage message = ManagedObjectFactory.newChatMessage();
            message.setMessageId("in-" + i);
            message.setRoomId("+852_c8800005678@tng.m800.stub");
            message.setDirection(IM800Message.MessageDirection.INCOMING);
            message.setType(IM800Message.MessageContentType.normal);
            message.setStatus(IM800Message.MessageStatus.INCOMING_UNREAD);
            message.setSenderID("+852_c8800005678@tng.m800.stub");
            message.setCreationDate(System.currentTimeMillis());
            message.setBody("message " + i);
            ((M800ChatMessageManagerImpl) M800SDK.getInstance().getChatMessageManager()).onIncomingMessage(message, IMessageViewListener.MessageEvent.Normal);
            // they arrive twenty at a time, as while the console waits for its next line; the SDK's listener hands
            // each on through the messenger's event stream, across a background thread
            for (int wait = 0; i % 20 == 0 && wait < 100 && list.getAdapter().getItemCount() < i; wait++) {
                Thread.sleep(20);
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            }
        }

        // the rows are in the order the messages came, and the list shows the last one
        for (int i = 0; i < 100; i++) {
            assertEquals("in-" + (i + 1), ((RxIMMessageAdapter) list.getAdapter()).getItem(i).getID());
        }
        View last = list.getChildAt(list.getChildCount() - 1);
        assertEquals("message 100", ((TextView) last.findViewById(R.id.textViewMsg)).getText().toString());
    }

    private Fragment openChat() throws Exception {
        return openChat("{\"tngNumber\":\"8800005678\",\"membership\":\"HKG\"}");
    }

    private Fragment openChat(String profile) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(TNGPermissionMgr.PERMISSION_NEEDED_ON_STARTUP);
        MessengerEndToEndTest.appMessengerInitEnded();
        VersatileActivity activity = Robolectric.buildActivity(VersatileActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        MyWVJBWebView page = activity.getSupportFragmentManager().findFragmentById(R.id.activityContainer)
                .getView().findViewById(com.ellanix.tng.base.R.id.myMVJBWebView);

        page.callFromPage("navigateToIMView", new JSONObject("{\"action\":\"MSG\",\"type\":\"ADD\",\"transition\":0,"
                + "\"language\":\"en\",\"displayName\":\"Lee Siu Ming\",\"profile\":" + profile + ","
                + "\"fdDetailData\":{\"menuKey\":\"FD_LIST\",\"params\":\"\"}}"), null);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        Fragment top = activity.getSupportFragmentManager().findFragmentById(R.id.activityContainer);
        assertTrue(String.valueOf(top), top instanceof RxChatFragment);
        return top;
    }

    @Test
    @Config(instrumentedPackages = "com.ellanix.tng.consumer.sandbox.chat3")
    public void aPageClosingWithoutBackParamsLeavesTheChatOpen() throws Exception {
        RxChatFragment chat = (RxChatFragment) openChat();
        // what a page opened from the chat answers when it closes without on-back params
        chat.dispatchFragmentResult(new BridgeAnswer("1").setData(new Intent()));
        assertTrue(chat.isAdded());
    }

    @Test
    @Config(instrumentedPackages = "com.ellanix.tng.consumer.sandbox.chatprofile")
    public void aProfileMenuKeyWithoutAMenuControlOpensNothing() throws Exception {
        RxChatFragment chat = (RxChatFragment) openChat("{\"id\":\"5678\",\"tngNumber\":\"8800005678\",\"membership\":\"HKG\"}");
        // FD_LIST, the friend detail data's menu key, is not in the wallet's menu control
        chat.mToolbarProfileImage.performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(chat.isAdded());
    }
}
