package com.elvavo.chat.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;

import com.elvavo.channel.provider.ElvavoMessageProvider;
import com.elvavo.chat.ChatConstant;
import com.elvavo.chat.room.ElvavoChatType;
import com.elvavo.connect.IElvavoConnect;
import com.elvavo.connect.impl.ElvavoConnectConfiguration;
import com.elvavo.database.DBChatMessage;
import com.elvavo.database.DBModule;
import com.elvavo.database.ElvavoDB;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.database.M800DBModuleManager;
import com.elvavo.database.M800SDKCoreModule;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.utils.ElvavoServiceExecutor;

import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.util.Collections;

import org.jivesoftware.smack.util.PacketParserUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * An incoming chat stanza goes through the SDK's message listener into its database.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IncomingChatMessageTest {

    @Test
    public void incomingChatMessageIsStoredAsUnread() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        M800DBModuleManager modules = new M800DBModuleManager(new DBModule());
        modules.addModule(new M800SDKCoreModule());
        modules.initialize();
        ElvavoDB.reInitiate(app, modules);
        ElvavoDatabase.User.setUserJid("alice@carrier.test");
        ElvavoMessageProvider.register();
        ElvavoServiceExecutor.initiateSharedExecutor(app);

        final ElvavoConnectConfiguration configuration = new ElvavoConnectConfiguration.Builder(app)
                .setApplicationKey("appkey").setApplicationIdentifier("com.example.app").setApplicationVersion("1.0.0")
                .setApplicationCarrier("carrier.test").setDefaultIMHosts(new String[0]).build();
        // The connection is not used on this path beyond its configuration.
        IElvavoConnect connect = (IElvavoConnect) Proxy.newProxyInstance(IElvavoConnect.class.getClassLoader(),
                new Class<?>[]{IElvavoConnect.class}, (proxy, method, args) -> {
                    if (method.getName().equals("getConfiguration")) return configuration;
                    if (method.getName().equals("getSystemNotificationListeners")) return Collections.emptyList();
                    Class<?> r = method.getReturnType();
                    return r == int.class ? 0 : r == boolean.class ? Boolean.FALSE : r == long.class ? 0L : null;
                });

        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser parser = factory.newPullParser();
        parser.setInput(new StringReader("<message id='in-1' from='bob@carrier.test/phone' to='alice@carrier.test/res' type='chat'>"
                + "<body>hello alice</body><nick xmlns='http://jabber.org/protocol/nick'>Bob</nick></message>"));
        parser.next();
        new MessageListener(connect).processPacket(PacketParserUtils.parseMessage(parser));

        DBChatMessage stored = null;
        for (int i = 0; i < 100 && stored == null; i++) {
            stored = ManagedObjectFactory.ChatMessage.getMessageWithId("in-1", false, new ManagedObjectContext());
            if (stored == null) Thread.sleep(50);
        }
        assertNotNull(stored);
        assertEquals("hello alice", stored.getBody());
        // a one-to-one room is named after the other party and the chat type
        assertEquals(ChatConstant.generateRoomId("bob@carrier.test", ElvavoChatType.NATIVE), stored.getRoomId());
        assertEquals(IM800Message.MessageDirection.INCOMING, stored.getDirection());
        assertEquals(IM800Message.MessageStatus.INCOMING_UNREAD, stored.getStatus());
    }
}
