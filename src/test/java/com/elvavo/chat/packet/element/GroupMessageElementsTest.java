package com.elvavo.chat.packet.element;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.elvavo.channel.provider.ElvavoMessageProvider;
import com.elvavo.chat.packet.MessageElementType;
import com.elvavo.chat.room.ElvavoChatMemberRole;

import java.io.StringReader;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * A group-chat stanza read through the SDK's message provider: each extension becomes its element.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GroupMessageElementsTest {

    private static Message parse(String xml) throws Exception {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser parser = factory.newPullParser();
        parser.setInput(new StringReader(xml));
        parser.next();
        return PacketParserUtils.parseMessage(parser);
    }

    @Test
    public void groupPropertiesRolesAndReceiptAreParsed() throws Exception {
        ElvavoMessageProvider.register();
        Message message = parse("<message id='m2' from='g1@groups.carrier' type='groupchat'>"
                + "<properties xmlns='urn:elvavo:group' id='g1'>"
                + "<property name='groupImage' value='placeholder'>QUJD</property>"
                + "<property name='theme' value='blue'/></properties>"
                + "<roles xmlns='urn:elvavo:group'><member jid='bob@carrier' role='1'/></roles>"
                + "<received xmlns='urn:elvavo:receipts:server' id='m1'/>"
                + "</message>");

        GroupProperties properties = (GroupProperties) message.getExtension("properties", "urn:elvavo:group");
        assertEquals("g1", properties.getGroupId());
        assertEquals("QUJD", properties.getProperties().get("groupImage").getBody());
        assertEquals("blue", properties.getProperties().get("theme").getValue());

        GroupRoles roles = (GroupRoles) message.getExtension("roles", "urn:elvavo:group");
        ChatMember member = roles.getMembers().iterator().next();
        assertEquals("bob@carrier", member.getJid());
        assertEquals(ElvavoChatMemberRole.Admin, member.getRole());

        MessageReceipt receipt = (MessageReceipt) message.getExtension(
                MessageElementType.SERVER_RECEIPT.getName(), MessageElementType.SERVER_RECEIPT.getNamespace());
        assertEquals("m1", receipt.getId());
        assertTrue(message.getBody() == null);
    }
}
