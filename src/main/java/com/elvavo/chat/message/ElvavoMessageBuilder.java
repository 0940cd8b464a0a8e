/*
 * Builds ElvavoMessage wrappers around DBChatMessage rows from four sources: a new outgoing draft,
 * a stored row, an app notification, or an incoming XMPP Message packet. Anything that touches the
 * current user, the database row factory or system-team checks goes through the
 * MessageBuilderHelper, so the no-argument constructor wires app defaults while tests can pass
 * their own. fromPacket is the main pipeline: it copies the packet's extensions onto the message,
 * resolves id, direction, date, chat type and room, then lets the group, custom-join and
 * notification steps overwrite content type and body in that order. The injected ObjectMapper
 * converts the embedded file, resource and data JSON held on media items.
 */
package com.elvavo.chat.message;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.elvavo.Log;
import com.elvavo.chat.ChatConstant;
import com.elvavo.chat.packet.MessageElementType;
import com.elvavo.chat.packet.element.ChatGroup;
import com.elvavo.chat.packet.element.ChatMember;
import com.elvavo.chat.packet.element.CustomJoined;
import com.elvavo.chat.packet.element.Delay;
import com.elvavo.chat.packet.element.EmbeddedData;
import com.elvavo.chat.packet.element.EmbeddedFile;
import com.elvavo.chat.packet.element.EmbeddedResource;
import com.elvavo.chat.packet.element.Ephemeral;
import com.elvavo.chat.packet.element.GeoLoc;
import com.elvavo.chat.packet.element.GroupJoined;
import com.elvavo.chat.packet.element.GroupLeft;
import com.elvavo.chat.packet.element.GroupProperties;
import com.elvavo.chat.packet.element.GroupProperty;
import com.elvavo.chat.packet.element.GroupRoles;
import com.elvavo.chat.packet.element.InquiryTerminated;
import com.elvavo.chat.packet.element.ElvavoIdentity;
import com.elvavo.chat.packet.element.MessageReceipt;
import com.elvavo.chat.packet.element.Nick;
import com.elvavo.chat.packet.element.Record;
import com.elvavo.chat.packet.element.Tags;
import com.elvavo.chat.room.ElvavoChatMemberRole;
import com.elvavo.chat.room.ElvavoChatRoomProperty;
import com.elvavo.chat.room.ElvavoChatType;
import com.elvavo.database.DBChatMessage;
import com.elvavo.database.DBMediaItem;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.database.ElvavoTable;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.json.ElvavoJson;
import com.elvavo.notification.CallNotification;
import com.elvavo.notification.DefaultElvavoNotification;
import com.elvavo.notification.EmbeddedJsonElement;
import com.elvavo.notification.IMNotification;
import com.elvavo.notification.ElvavoNotification;
import com.elvavo.notification.utils.ElvavoNotificationFactory;
import com.elvavo.utils.ElvavoSimpleCrypto;
import com.elvavo.utils.ElvavoStringUtils;
import com.elvavo.utils.SystemClock;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ElvavoMessageBuilder {
    private static final String LOG_TAG = ElvavoMessageBuilder.class.getSimpleName();

    public static final String LOCATION_SHARE_BODY = "Shared a location";
    /**
     * Matches a body that is an array of arrays whose innermost content starts with '{' and ends
     * with '}', with any whitespace between the brackets, such as "[[{...},{...}],[{...}]]";
     * DOTALL lets the objects span lines. parseNotification uses it to decide whether a
     * notification body can be read as a JsonBodyHolder.
     */
    public static final Pattern JSON_TYPE_MESSAGE_REG = Pattern.
            compile("^[\\s]*\\[[\\s]*\\[[\\s]*\\{.*\\}[\\s]*\\][\\s]*\\][\\s]*$", Pattern.DOTALL);

    // We use -1 to represent invalid location value. Valid latitude values SHOULD be within [-90,90] and
    // longitude values should be within [-180, 180].
    private static final double INVALID_COORDINATE = -1;

    private final CommonMessageContentTypeMatcher contentTypeMatcher;
    private final MessageBuilderHelper builderHelper;
    private final ObjectMapper objectMapper;

    /**
     * A concrete subclass so Jackson can see the element type of the nested lists when readValue
     * is given this class; a raw List class would yield maps instead of EmbeddedJsonElement
     * objects.
     */
    static public class JsonBodyHolder extends ArrayList<List<EmbeddedJsonElement>> {
        private static final long serialVersionUID = -8934555135902819539L;
    }

    /**
     * Seam for everything that depends on the logged-in user or on storage; every build path in
     * this class gets its ElvavoMessage and its DBChatMessage row through it.
     */
    public static interface MessageBuilderHelper {

        public ElvavoMessage newElvavoMessage();

        /**
         * Returns the row for messageId within the given context, or null; both callers return
         * null from their own build when this does.
         */
        public DBChatMessage insertDBChatMessage(String messageId, ManagedObjectContext managedObjectContext);

        public boolean isSystemTeamJid(String jid);

        public String getCurrentUserJid();

        public String getCurrentUserNickName();
    }

    /**
     * Default wiring: each message gets its own new ManagedObjectContext, rows are fetched or
     * created by id (the true flag), and the user's jid and profile name are read from the app
     * database on every call.
     */
    public ElvavoMessageBuilder() {
        this(new MessageBuilderHelper() {
                 @Override
                 public ElvavoMessage newElvavoMessage() {
                     return new ElvavoMessage(new ManagedObjectContext(), ElvavoJson.objectMapperWithNonNull());
                 }

                 @Override
                 public DBChatMessage insertDBChatMessage(String messageId, ManagedObjectContext managedObjectContext) {
                     return ManagedObjectFactory.ChatMessage.getMessageWithId(messageId, true, managedObjectContext);
                 }

                 @Override
                 public boolean isSystemTeamJid(String jid) {
                     return ChatConstant.isSystemTeamJid(jid);
                 }

                 @Override
                 public String getCurrentUserJid() {
                     return ElvavoDatabase.User.getUserJid();
                 }

                 @Override
                 public String getCurrentUserNickName() {
                     return ElvavoDatabase.UserProfile.ProfileName.value();
                 }
             },
             CommonMessageContentTypeMatcher.getSharedInstance(),
             ElvavoJson.objectMapperWithNonNull());
    }

    public ElvavoMessageBuilder(@Nonnull MessageBuilderHelper builderHelper,
                                  @Nonnull CommonMessageContentTypeMatcher commonMessageContentTypeMatcher,
                                  @Nonnull ObjectMapper objectMapper) {
        this.builderHelper = builderHelper;
        this.objectMapper = objectMapper;

        this.contentTypeMatcher = commonMessageContentTypeMatcher;
    }

    /**
     * The row is inserted into the new message's own context, so it belongs to that message. Its
     * id carries the ".out" marker, the sender is the current user, and the creation time comes
     * from SystemClock, so it follows whatever clock that instance reports.
     */
    public ElvavoMessage newOutgoingMessage(String roomId, boolean addNick) {
        final ElvavoMessage elvavoMessage = builderHelper.newElvavoMessage();
        final DBChatMessage chatMessage;
        chatMessage = (DBChatMessage) elvavoMessage.getManagedObjectContext().insertObject(ElvavoTable.ChatMessage);

        final String myJid = builderHelper.getCurrentUserJid();

        chatMessage.setMessageId(generateMessageId(true));
        chatMessage.setSenderID(myJid);
        chatMessage.setDirection(IM800Message.MessageDirection.OUTGOING);
        chatMessage.setCreationDate(SystemClock.getInstance().currentTimeMillis());
        chatMessage.setRoomId(roomId);

        elvavoMessage.setData(chatMessage);

        // Set user nick
        if (addNick) {
            final String nick = builderHelper.getCurrentUserNickName();
            if (nick != null) elvavoMessage.addMessageElement(new Nick(nick));
        }

        return elvavoMessage;
    }

    /**
     * Copies the sendable content of one message onto another, for example when forwarding. The
     * body is un-escaped from XML because a stored body may hold escaped text that would otherwise
     * be escaped twice on sending.
     */
    public void copyMessage(@NonNull ElvavoMessage from, @NonNull ElvavoMessage to) {
        //Body
        final String body = from.getBody();
        if (body != null) to.setBody(ElvavoStringUtils.fromXmlEscapeString(body));

        //Type
        final IM800Message.MessageContentType contentType = from.getContentType();
        // An sms message copied into a non-SMS chat becomes normal; into an SMS chat it stays sms.
        // Every other type is copied unchanged.
        if (contentType == IM800Message.MessageContentType.sms &&
                to.getChatType() != ElvavoChatType.SMS) {
            to.setContentType(IM800Message.MessageContentType.normal);
        } else {
            to.setContentType(contentType);
        }

        //Media Data
        final DBMediaItem mediaItem = from.getMediaData();
        // Each embedded part is copied only when the media item's JSON yields one; the local file
        // path is copied whenever a media item exists, even if that path is null.
        if (mediaItem != null) {
            EmbeddedFile embeddedFile = mediaItem.getEmbeddedFile(objectMapper);
            if (embeddedFile != null) to.setEmbeddedFile(embeddedFile);

            EmbeddedResource embeddedResource = mediaItem.getEmbeddedResource(objectMapper);
            if (embeddedResource != null) to.setEmbeddedResources(embeddedResource);

            EmbeddedData embeddedData = mediaItem.getEmbeddedData(objectMapper);
            if (embeddedData != null) to.setEmbeddedData(embeddedData);

            to.setLocalPathForMedia(mediaItem.getFileLocalPath());
        }

        //GeoLoc
        if (contentType == IM800Message.MessageContentType.location) {
            to.addMessageElement(Tags.newLocationMessageTag());
            to.addExtension(from.getLocation());
        }
    }

    /**
     * Looks the row up without creating it (the false flag) in a fresh context, so an unknown id
     * gives null instead of an empty row.
     */
    public ElvavoMessage fromMessageId(String messageId) {
        DBChatMessage chatMessage = ManagedObjectFactory.ChatMessage.getMessageWithId(messageId, false, new ManagedObjectContext());
        return chatMessage == null ? null : fromObject(chatMessage);
    }

    /**
     * Rebuilds the in-memory elements that fromPacket stored on the row: the media item's JSON is
     * turned back into embedded data, file and resource elements so the message can be read or
     * re-sent like a parsed one.
     */
    public ElvavoMessage fromObject(DBChatMessage chatMessage) {
        ElvavoMessage elvavoMessage = builderHelper.newElvavoMessage();
        elvavoMessage.setData(chatMessage);

        DBMediaItem mediaItem = elvavoMessage.getMediaData();

        if (mediaItem != null) {
            EmbeddedData embeddedData = mediaItem.getEmbeddedData(objectMapper);
            EmbeddedFile embeddedFile = mediaItem.getEmbeddedFile(objectMapper);
            EmbeddedResource embeddedResource = mediaItem.getEmbeddedResource(objectMapper);
            if (embeddedData != null) elvavoMessage.addMessageElement(embeddedData);
            if (embeddedFile != null) elvavoMessage.addMessageElement(embeddedFile);
            if (embeddedResource != null) elvavoMessage.addMessageElement(embeddedResource);
        }

        elvavoMessage.getSmsMessage();

        //Geo
        double latitude = elvavoMessage.getData().getLatitude();
        double longitude = elvavoMessage.getData().getLongitude();

        // Both coordinates must differ from the -1 marker; for example latitude 22.3 with
        // longitude -1 adds no GeoLoc.
        if (INVALID_COORDINATE != latitude && INVALID_COORDINATE != longitude) {
            GeoLoc geoLoc = new GeoLoc(latitude, longitude);
            elvavoMessage.addExtension(geoLoc);
        }

        return elvavoMessage;

    }

    /**
     * Package-private path for turning a notification into a stored message. The row is keyed by
     * the notification's own id when it has one, so the same call record or stanza maps to the
     * same row. Creation time is now, and body and content type both come from the notification.
     */
    ElvavoMessage newMessageFromNotification(@Nonnull ElvavoNotification notification) {
        final ElvavoMessage elvavoMessage = builderHelper.newElvavoMessage();
        final String messageId = getNotificationMessageId(notification);

        DBChatMessage chatMessage = builderHelper.insertDBChatMessage(messageId, elvavoMessage.getManagedObjectContext());

        if (chatMessage == null) {
            return null;
        } else {
            chatMessage.setCreationDate(SystemClock.getInstance().currentTimeMillis());

            elvavoMessage.setData(chatMessage);
            elvavoMessage.setNotification(notification);
            elvavoMessage.setContentType(notification.getMessageType());
            elvavoMessage.setBody(notification.genMessageBody());
        }

        return elvavoMessage;
    }

    private String getNotificationMessageId(ElvavoNotification notification) {
        String messageId = null;

        // Call notifications use their record id and IM notifications their stanza id; any other
        // notification, or a null id, falls back to a generated incoming-style id.
        if (notification instanceof CallNotification) {
            messageId = ((CallNotification) notification).getRecordId();
        } else if (notification instanceof IMNotification) {
            messageId = ((IMNotification) notification).getStanzaId();
        }

        if (messageId == null) {
            messageId = generateMessageId(false);
        }

        return messageId;
    }

    /**
     * Returns null when the helper yields no row for the resolved id. Steps run in a fixed order
     * because later ones read what earlier ones stored: the sender must be set before chat type is
     * resolved, and the chat type must be stored before the room id and group content are
     * resolved.
     */
    public ElvavoMessage fromPacket(@Nonnull Message packet) {
        // Runs first so resolveMessageId always has a non-null fallback id.
        ensurePacketId(packet);

        ElvavoMessage elvavoMessage = builderHelper.newElvavoMessage();
        elvavoMessage.setError(packet.getError());
        elvavoMessage.setSubject(packet.getSubject());
        // Smack 4.0.7's Message carries no receipt timestamps (the private fork read them from
        // stanza attributes), so none are known here.
        elvavoMessage.setDeliveryTs(null);
        elvavoMessage.setDisplayedTs(null);

        // The receipt, delay, record, tag, geo, embedded and group lookups below all read elements
        // from elvavoMessage rather than from the packet, so the packet's extensions are copied
        // onto it first.
        copyExtensions(elvavoMessage, packet);

        // A receipt resolves to the id of the message it acknowledges, so the helper returns that
        // message's existing row rather than a row for the receipt stanza.
        final String messageId = resolveMessageId(elvavoMessage, packet);

        final DBChatMessage chatMessage = builderHelper.insertDBChatMessage(messageId, elvavoMessage.getManagedObjectContext());

        if (chatMessage == null) {
            return null;
        }

        elvavoMessage.setData(chatMessage);

        final String fromUser = StringUtils.parseBareAddress(packet.getFrom());
        final String toUser = StringUtils.parseBareAddress(packet.getTo());

        chatMessage.setSenderID(fromUser);
        chatMessage.setRecipientID(toUser);

        final String myId = builderHelper.getCurrentUserJid();

        // Direction is decided by comparing bare addresses, so a copy of the user's own message
        // from another resource of the same account counts as outgoing.
        if (TextUtils.equals(fromUser, myId)) {
            chatMessage.setDirection(IM800Message.MessageDirection.OUTGOING);
        } else {
            chatMessage.setDirection(IM800Message.MessageDirection.INCOMING);
        }

        chatMessage.setCreationDate(resolveCreationDate(elvavoMessage, packet));

        copyRecordInfo(elvavoMessage);

        final ElvavoChatType chatType = resolveChatType(elvavoMessage, packet);

        // resolveRoomId and applyGroupContent read elvavoMessage.getChatType(), so the room type
        // is stored before either runs.
        chatMessage.setRoomType(chatType);
        chatMessage.setRoomId(resolveRoomId(elvavoMessage, packet));

        //Text
        chatMessage.setBody(packet.getBody());

        //Type
        if (isLocationShare(elvavoMessage)) {
            chatMessage.setType(IM800Message.MessageContentType.location);
        } else {
            chatMessage.setType(IM800Message.MessageContentType.normal);
        }
        chatMessage.setTypeWithMessage(contentTypeMatcher, elvavoMessage, chatType);

        //GeoLoc
        copyGeoLocation(elvavoMessage);

        //Extensions
        copyEmbeddedFile(elvavoMessage);
        copyEmbeddedResource(elvavoMessage);
        copyEmbeddedData(elvavoMessage);

        // Group content runs before custom join, and both before notification parsing, so when
        // several apply the later step's content type and body win.
        applyGroupContent(elvavoMessage);
        applyCustomJoined(elvavoMessage);

        if (chatType == ElvavoChatType.CUSTOM) {
            chatMessage.setInquiryId(elvavoMessage.getFrom());
        }

        // A parsed notification replaces the body and content type set above; when parsing fails
        // or no notification tag is present, the packet's values stay.
        final ElvavoNotification notification = parseNotification(elvavoMessage);

        if (notification != null) {
            elvavoMessage.setNotification(notification);
            elvavoMessage.setBody(notification.genMessageBody());
            elvavoMessage.setContentType(notification.getMessageType());
        }

        return elvavoMessage;
    }

    private void ensurePacketId(Message packet) {
        if (packet.getPacketID() == null) {
            packet.setPacketID(generateMessageId(false));
        }
    }

    private void copyExtensions(ElvavoMessage elvavoMessage, Message packet) {
        for (PacketExtension pe : packet.getExtensions()) {
            elvavoMessage.addExtension(pe);
        }
    }

    /**
     * Priority is client receipt, then server receipt, then displayed receipt, then the packet id.
     * For a packet carrying both a server and a displayed receipt, the server receipt's id is
     * used.
     */
    private String resolveMessageId(ElvavoMessage elvavoMessage, Message packet) {
        String messageId;
        MessageReceipt element;

        if ((element = (MessageReceipt) elvavoMessage.getMessageElement(MessageElementType.CLIENT_RECEIPT)) != null) {
            messageId = element.getId();
        } else if ((element = (MessageReceipt) elvavoMessage.getMessageElement(MessageElementType.SERVER_RECEIPT)) != null) {
            messageId = element.getId();
        } else if ((element = (MessageReceipt) elvavoMessage.getMessageElement(MessageElementType.DISPLAYED_RECEIPT)) != null) {
            messageId = element.getId();
        } else {
            messageId = packet.getPacketID();
        }

        return messageId;
    }

    /**
     * If the delay stamp cannot be parsed, convertDateStr gives null and the arrival time is kept.
     */
    private long resolveCreationDate(ElvavoMessage elvavoMessage, Message packet) {
        // Smack 4.0.7's Message has no creation date: the time of arrival stands unless a delay
        // stamp gives the server's time.
        long creationDate = System.currentTimeMillis();

        Delay xmppDelay = (Delay) elvavoMessage.getMessageElement(MessageElementType.XMPP_DELAY);
        if (xmppDelay != null) {
            Date stampDate = ElvavoStringUtils.convertDateStr(xmppDelay.getStamp());
            creationDate = stampDate == null ? creationDate : stampDate.getTime();
        }

        return creationDate;
    }

    private void copyRecordInfo(ElvavoMessage elvavoMessage) {
        Record record = (Record) elvavoMessage.getMessageElement(MessageElementType.RECORD);
        if (record != null) {
            DBChatMessage chatMessage = elvavoMessage.getData();
            chatMessage.setRecordId(record.getRecordId());
            chatMessage.setPrevRecordId(record.getPrevRecordId());
        }
    }

    /**
     * The body must equal the fixed share text exactly; a location tag with any other body is not
     * treated as a location share.
     */
    private boolean isLocationShare(ElvavoMessage elvavoMessage) {
        final String messageBody = elvavoMessage.getBody();
        final Tags tag = (Tags) elvavoMessage.getMessageElement(MessageElementType.TAGS);

        return LOCATION_SHARE_BODY.equals(messageBody) && tag != null && tag.isLocationMessageTag();
    }

    private void copyGeoLocation(ElvavoMessage elvavoMessage) {
        GeoLoc geoLoc = (GeoLoc) elvavoMessage.getMessageElement(MessageElementType.XMPP_GEOLOC);
        if (geoLoc != null) {
            elvavoMessage.getData().setLatitude(geoLoc.getLatitude());
            elvavoMessage.getData().setLongitude(geoLoc.getLongitude());
        }
    }

    /**
     * The element is stored only when the message already has a media item; without one it is
     * dropped from the row.
     */
    private void copyEmbeddedFile(ElvavoMessage elvavoMessage) {
        EmbeddedFile embeddedFileData = (EmbeddedFile) elvavoMessage.getMessageElement(MessageElementType.EMBEDDED_FILE);
        if (embeddedFileData != null) {
            DBMediaItem mediaItem = elvavoMessage.getMediaData();
            if (mediaItem != null) mediaItem.setEmbeddedFile(embeddedFileData, objectMapper);
        }
    }

    private void copyEmbeddedResource(ElvavoMessage elvavoMessage) {
        EmbeddedResource embeddedResource = (EmbeddedResource)
                elvavoMessage.getMessageElement(MessageElementType.EMBEDDED_RESOURCE);
        if (embeddedResource != null) {
            DBMediaItem mediaItem = elvavoMessage.getMediaData();
            if (mediaItem != null) mediaItem.setEmbeddedResource(embeddedResource, objectMapper);
        }
    }

    /**
     * When an Ephemeral element is present the data is encrypted before it is written to the media
     * item, and its TTL is stored; without one the TTL stored is 0.
     */
    private void copyEmbeddedData(ElvavoMessage elvavoMessage) {
        EmbeddedData embeddedData = (EmbeddedData) elvavoMessage.getMessageElement(MessageElementType.EMBEDDED_DATA);
        if (embeddedData != null) {
            Ephemeral ephemeral = (Ephemeral) elvavoMessage.getMessageElement(MessageElementType.EPHEMERAL);
            if (ephemeral != null) {
                embeddedData.setData(ElvavoSimpleCrypto.encryptNotThrows(embeddedData.getData()));
            }

            DBMediaItem mediaItem = elvavoMessage.getMediaData();
            if (mediaItem != null) {
                mediaItem.setEmbeddedData(embeddedData, objectMapper);
                mediaItem.setEphemeralTtl(ephemeral == null ? 0 : ephemeral.getTtl());
            }
        }
    }

    /**
     * Decision order: a groupchat packet is GROUP; otherwise a system-team sender or a
     * system-notification tag gives SYSTEM_TEAM; otherwise an identity element's own type;
     * otherwise a sender server containing "widget" gives CUSTOM; otherwise an sms row type gives
     * SMS; anything else is NATIVE.
     */
    private ElvavoChatType resolveChatType(ElvavoMessage elvavoMessage, Message packet) {
        DBChatMessage chatMessage = elvavoMessage.getData();
        ElvavoChatType chatType;

        if (packet.getType() == Message.Type.groupchat) {
            // group
            chatType = ElvavoChatType.GROUP;
        } else {
            String senderId = chatMessage.getSenderID();

            if (builderHelper.isSystemTeamJid(senderId)) {
                // system team
                chatType = ElvavoChatType.SYSTEM_TEAM;
            } else {
                Tags tagExt = (Tags) elvavoMessage.getMessageElement(MessageElementType.TAGS);
                if (tagExt != null && tagExt.isSystemNotificationTag()) {
                    // system team
                    chatType = ElvavoChatType.SYSTEM_TEAM;
                } else {
                    // identity
                    final ElvavoIdentity identity = (ElvavoIdentity) elvavoMessage.getMessageElement(MessageElementType.ELVAVO_IDENTITY);

                    if (identity != null) {
                        chatType = identity.getType();
                    } else {
                        // parseServer takes the domain part of the sender jid, so any sender whose
                        // domain contains that word is classed as CUSTOM.
                        String server = StringUtils.parseServer(chatMessage.getSenderID());
                        if (server != null && server.contains("widget")) {
                            chatType = ElvavoChatType.CUSTOM;
                        } else if (chatMessage.getType() == IM800Message.MessageContentType.sms) {
                            chatType = ElvavoChatType.SMS;
                        } else {
                            chatType = ElvavoChatType.NATIVE;
                        }
                    }
                }
            }
        }

        return chatType;
    }

    /**
     * Sets the group version and picks one group event type. The version comes from the ChatGroup
     * element, else from the group inside GroupJoined, else -1. Event precedence is group image,
     * theme, joined, subject change, left, then roles; the first match sets the content type and
     * later checks are skipped.
     */
    private void applyGroupContent(ElvavoMessage elvavoMessage) {
        if (elvavoMessage.getChatType() != ElvavoChatType.GROUP) {
            return;
        }

        ChatGroup cg = (ChatGroup) elvavoMessage.getMessageElement(MessageElementType.GROUP);
        GroupJoined gj = (GroupJoined) elvavoMessage.getMessageElement(MessageElementType.GROUP_JOINED);

        elvavoMessage.setVersion(cg != null ? cg.getVersion() :
                (gj != null && gj.getGroup() != null ? gj.getGroup().getVersion() : -1));

        // group update
        Set<String> users = new HashSet<String>();

        // Group properties
        GroupProperties groupProps = (GroupProperties)elvavoMessage.getMessageElement(MessageElementType.GROUP_PROPERTIES);
        if (groupProps != null) {
            Map<String, GroupProperty> properties = groupProps.getProperties();

            GroupProperty groupImage = properties.get(ElvavoChatRoomProperty.groupImage.name());
            if (groupImage != null) {
                elvavoMessage.setContentType(IM800Message.MessageContentType.groupchat_image);
                elvavoMessage.setPropertyValue(groupImage.getBody());
                // Image and theme return at once, so their body is left unchanged and no member
                // list is built.
                return; // Group image packet applied first.
            }

            GroupProperty themeProperty = properties.get(ElvavoChatRoomProperty.theme.name());
            if (themeProperty != null) {
                elvavoMessage.setContentType(IM800Message.MessageContentType.groupchat_theme);
                elvavoMessage.setPropertyValue(themeProperty.getValue());
                return;
            }
        }

        GroupJoined groupJoined = (GroupJoined)elvavoMessage.getMessageElement(MessageElementType.GROUP_JOINED);
        if (groupJoined != null) {
            elvavoMessage.setContentType(IM800Message.MessageContentType.groupchat_joined);

            Set<ChatMember> members = groupJoined.getMembers();
            elvavoMessage.setChatMembers(members);
            for (ChatMember member : members) {
                users.add(member.getJid());
            }

            // When the joined element carries a group, its members replace the joined members as
            // the chat members, and the group is stamped with this room's id and the packet's
            // subject before being stored.
            ChatGroup group = groupJoined.getGroup();
            if (group != null) {
                group.setGroupId(elvavoMessage.getRoomId());
                group.setSubject(elvavoMessage.getSubject());
                members = group.getMembers();
                elvavoMessage.setChatMembers(members);
                for (ChatMember member : members) {
                    users.add(member.getJid());
                }
                elvavoMessage.setChatGroup(group);
            }

            elvavoMessage.setBody(new JSONArray(users).toString());
        } else if (elvavoMessage.getSubject() != null) {
            elvavoMessage.setContentType(IM800Message.MessageContentType.groupchat_subject);
        } else {
            GroupLeft groupLeft = (GroupLeft)elvavoMessage.getMessageElement(MessageElementType.GROUP_LEFT);
            if (groupLeft != null) {
                elvavoMessage.setContentType(IM800Message.MessageContentType.groupchat_left);

                Set<ChatMember> members = groupLeft.getMembers();
                elvavoMessage.setChatMembers(members);
                for (ChatMember member : members) {
                    users.add(member.getJid());
                }
                elvavoMessage.setBody(new JSONArray(users).toString());
            } else {
                GroupRoles groupRoles = (GroupRoles)elvavoMessage.getMessageElement(MessageElementType.GROUP_ROLES);
                if (groupRoles != null) {
                    // group roles changed
                    Set<ChatMember> members = groupRoles.getMembers();
                    elvavoMessage.setChatMembers(members);
                    // The content type is reset on every iteration, so with mixed roles the result
                    // follows the last member visited, which depends on the set's iteration order;
                    // with one admin it is groupchat_roles_admin.
                    for (ChatMember member : members) {
                        if (member.getRole() == ElvavoChatMemberRole.Admin) {
                            elvavoMessage.setContentType(IM800Message.MessageContentType.groupchat_roles_admin);
                        } else {
                            elvavoMessage.setContentType(IM800Message.MessageContentType.groupchat_roles_member);
                        }
                        users.add(member.getJid());
                    }

                    elvavoMessage.setBody(new JSONArray(users).toString());
                }
            }
        }
    }

    /**
     * With a CustomJoined that has a jid, the body becomes an object like {"jid": ..., "info":
     * {...}}, where info is empty when the element's value is empty. If JSON building fails the
     * error is logged, the body stays unchanged, and the content type is still set.
     * InquiryTerminated is checked only when no usable CustomJoined is present.
     */
    private void applyCustomJoined(ElvavoMessage elvavoMessage) {
        CustomJoined customJoined = (CustomJoined) elvavoMessage.getMessageElement(MessageElementType.CUSTOM_JOINED);
        if (customJoined != null && customJoined.getJid() != null) {
            final String jid = customJoined.getJid();

            // Update message body to contain JID and info
            try {
                final JSONObject msgBody = new JSONObject();
                msgBody.put("jid", jid);
                final JSONObject msgInfo = TextUtils.isEmpty(customJoined.getValue()) ?
                        new JSONObject() :
                        new JSONObject(customJoined.getJson());

                msgBody.put("jid", jid);
                msgBody.put("info", msgInfo);

                elvavoMessage.setBody(msgBody.toString());
            } catch (JSONException e) {
                Log.e(LOG_TAG, "Failed to set custom join message body");
            }

            elvavoMessage.setCustomJoined(customJoined);
            elvavoMessage.setContentType(IM800Message.MessageContentType.custom_joined);
        } else {
            InquiryTerminated inquiryTerminated = (InquiryTerminated)elvavoMessage.getMessageElement(MessageElementType.INQUIRY_TERMINATED);
            if (inquiryTerminated != null) {
                elvavoMessage.setInquiryTerminated(inquiryTerminated);
                elvavoMessage.setContentType(IM800Message.MessageContentType.custom_inquiry_terminated);
            }
        }

    }

    /**
     * Group and custom chats take the room from the packet thread, which may be null if the packet
     * has none; every other type derives it from the sender and chat type.
     */
    private String resolveRoomId(ElvavoMessage elvavoMessage, Message packet) {
        String roomId;

        switch (elvavoMessage.getChatType()) {
            case GROUP:
            case CUSTOM:
                roomId = packet.getThread();
                break;
            default:
                roomId = ChatConstant.generateRoomId(elvavoMessage.getFrom(), elvavoMessage.getChatType());
                break;
        }

        return roomId;
    }

    /**
     * Format is "<name-based UUID of the user jid>[.out].<clock millis>.<3 random chars>", for
     * example "<uuid>.out.1700000000000.k3f" for an outgoing message. The UUID part is the same
     * for every message of one user, so uniqueness rests on the time and random suffix.
     */
    private String generateMessageId(boolean isOutgoing) {
        final String userJid = builderHelper.getCurrentUserJid();
        final String hash = UUID.nameUUIDFromBytes(userJid.getBytes()).toString();
        final StringBuilder sb = new StringBuilder(hash);
        if (isOutgoing) {
            sb.append('.').append("out");
        }
        sb.append('.').append(SystemClock.getInstance().currentTimeMillis())
                .append('.').append(StringUtils.randomString(3));

        return sb.toString();
    }

    /**
     * Only messages tagged as system or push notifications are parsed, and the whole body is read
     * as a DefaultElvavoNotification. Any IOException is logged and null is returned, which leaves
     * the caller's body and type untouched.
     */
    private ElvavoNotification parseNotification(ElvavoMessage elvavoMessage) {
        ElvavoNotification notification = null;

        Tags tag = (Tags) elvavoMessage.getMessageElement(MessageElementType.TAGS);
        if (tag != null &&
                (tag.isSystemNotificationTag() || tag.isPushNotificationTag())) {

            String bodyText = elvavoMessage.getBody();
            try {
                DefaultElvavoNotification defaultNotification = objectMapper.readValue(bodyText, DefaultElvavoNotification.class);
                String notificationBody = defaultNotification.getBody();
                // A nested body like [[{a},{b}],[{c}]] is read through JsonBodyHolder and
                // flattened in order into one list a, b, c, which becomes the notification's
                // elements.
                if (notificationBody != null && JSON_TYPE_MESSAGE_REG.matcher(notificationBody).matches()) {
                    JsonBodyHolder bodyHolder = objectMapper.readValue(notificationBody, JsonBodyHolder.class);
                    if (bodyHolder != null) {
                        List<EmbeddedJsonElement> tempList = new ArrayList<EmbeddedJsonElement>();
                        for (List<EmbeddedJsonElement> list : bodyHolder) tempList.addAll(list);

                        defaultNotification.setElements(tempList);
                    }
                }

                // The factory builds the concrete notification type from the parsed default one,
                // with its elements already set.
                notification = ElvavoNotificationFactory.newNotification(defaultNotification);
            } catch (IOException e) {
                Log.e(LOG_TAG, "Failed to parse push notification", e);
            }
        }

        return notification;
    }

}
