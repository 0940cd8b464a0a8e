/*
 * Wraps a persisted DBChatMessage row together with in-memory packet extensions and per-message
 * metadata, so one object serves as both a chat message and an outgoing or incoming packet.
 * Sender, recipient, type, body, status, room and direction are read from and written to the row
 * given to setData, so setData must come before those accessors. Media and SMS records are fetched
 * lazily through ManagedObjectFactory on first use and then cached. Receipts, geolocation,
 * embedded content and chat states are stored as extensions in one list and found by element name
 * and namespace. insertIntoDatabase records the sender's nickname, fills in SMS counts, then saves
 * the shared ManagedObjectContext.
 */
package com.elvavo.chat.message;

import android.text.TextUtils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.elvavo.Log;
import com.elvavo.channel.packet.ElvavoPacketError;
import com.elvavo.channel.packet.extension.BaseElvavoExtension;
import com.elvavo.channel.packet.extension.ElvavoPacketExtension;
import com.elvavo.chat.packet.MessageElementType;
import com.elvavo.chat.packet.element.ChatGroup;
import com.elvavo.chat.packet.element.ChatMember;
import com.elvavo.chat.packet.element.ChatState;
import com.elvavo.chat.packet.element.CustomJoined;
import com.elvavo.chat.packet.element.EmbeddedData;
import com.elvavo.chat.packet.element.EmbeddedFile;
import com.elvavo.chat.packet.element.EmbeddedResource;
import com.elvavo.chat.packet.element.GeoLoc;
import com.elvavo.chat.packet.element.InquiryTerminated;
import com.elvavo.chat.packet.element.ElvavoIdentity;
import com.elvavo.chat.packet.element.MessageReceipt;
import com.elvavo.chat.packet.element.Nick;
import com.elvavo.chat.room.ElvavoChatType;
import com.elvavo.connect.object.IElvavoPacket;
import com.elvavo.database.DBChatMessage;
import com.elvavo.database.DBMediaItem;
import com.elvavo.database.DBSmsMessage;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.notification.ElvavoNotification;
import com.elvavo.utils.ElvavoPhoneUtil;
import com.elvavo.utils.ElvavoStringUtils;

import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.util.StringUtils;

public class ElvavoMessage implements IM800Message, IElvavoPacket, Cloneable {

    public static final int MISSED_CALL_CODE = 10;
    public static final String IMAGE_MESSAGE_TYPE_TAG = "image/jpeg";
    public static final String AUDIO_MESSAGE_TYPE_TAG = "audio/mp4a-latm";
    public static final String VIDEO_MESSAGE_TYPE_TAG = "video/mp4";
    public static final String VOICE_MAIL = "voicemail";

    private static final String TAG = ElvavoMessage.class.getSimpleName();

    /**
     * Shared context: setData and the media setters register objects with it, the lazy loaders
     * pass it to the factory, and insertIntoDatabase saves it.
     */
    private final ManagedObjectContext managedObjectContext;
    /**
     * Used only to serialize embedded data, file and resource elements into the media item.
     */
    private final ObjectMapper objectMapper;

    /**
     * Backing row; null until setData is called, and most accessors dereference it, so they throw
     * NullPointerException before then.
     */
    private DBChatMessage data;
    /**
     * Cached by loadMediaItem; stays null while the content type is not a media type.
     */
    protected DBMediaItem mediaItem;
    /**
     * Cached by loadSmsMessage; stays null unless the row's type is sms.
     */
    protected DBSmsMessage smsMessage;
    private String subject;
    private XMPPError error;
    private String propertyValue;
    private ChatGroup chatGroup;
    private Set<ChatMember> chatMembers;
    private ElvavoNotification notification;
    private CustomJoined customJoined;
    private InquiryTerminated inquiryTerminated;
    /**
     * Stays at -1 until setVersion is called.
     */
    private long version = -1;
    private String deliveryTs;
    private String displayedTs;
    private boolean receipt;
    /**
     * Stays at -1 until setCustomTimeout is called.
     */
    private long customTimeout = -1;
    /**
     * A copy-on-write list, so getExtension iterates over a snapshot and other threads may add or
     * remove elements meanwhile without a ConcurrentModificationException.
     */
    private final List<PacketExtension> extensions;

    /**
     * Maps each chat state to the element type that addChatState turns into a ChatState extension.
     */
    public enum MessageState {
        ACTIVE(MessageElementType.CHATSTATES_ACTIVE), COMPOSING(MessageElementType.CHATSTATES_COMPOSING), PAUSE(MessageElementType.CHATSTATES_PAUSED), INACTIVE(MessageElementType.CHATSTATES_INACTIVE), GONE(MessageElementType.CHATSTATES_GONE);

        /** Element type attached to message. */
        protected MessageElementType elementType;

        MessageState(MessageElementType type) {
            this.elementType = type;
        }

        /**
         * Return the element type attached to message.
         *
         * @return The element type attached to message.
         */
        public MessageElementType getElementType() {
            return elementType;
        }
    }

    /**
     * Only the extension list is created here; the data row must still be supplied through
     * setData.
     */
    public ElvavoMessage(@Nonnull ManagedObjectContext managedObjectContext, @Nonnull ObjectMapper objectMapper) {
        this.managedObjectContext = managedObjectContext;
        this.objectMapper = objectMapper;
        extensions = new CopyOnWriteArrayList<>();
    }

    /**
     * Besides storing the row, registers it with the context so the later saveContext in
     * insertIntoDatabase includes it.
     */
    public void setData(DBChatMessage item) {
        this.data = item;
        managedObjectContext.addManagedObject(this.data);
    }

    public DBChatMessage getData() {
        return data;
    }

    /**
     * Triggers the lazy load; returns null for non-media content types or when the factory yields
     * nothing.
     */
    @Nullable
    public DBMediaItem getMediaData() {
        loadMediaItem();
        return mediaItem;
    }

    public ManagedObjectContext getManagedObjectContext() {
        return managedObjectContext;
    }

    /**
     * Lazily loads the SMS record; null unless the content type is sms.
     */
    @Nullable
    DBSmsMessage getSmsMessage() {
        loadSmsMessage();
        return smsMessage;
    }

    @Override
    public String getFrom() {
        return getData().getSenderID();
    }

    public void setFrom(String from) {
        getData().setSenderID(from);
    }

    @Override
    public String getTo() {
        return getData().getRecipientID();
    }

    public void setTo(String to) {
        getData().setRecipientID(to);
    }

    @Override
    public MessageContentType getContentType() {
        return getData().getType();
    }

    public void setContentType(MessageContentType type) {
        getData().setType(type);
    }

    public void setRecipientRead(boolean recipientRead) {
        getData().setRecipientRead(recipientRead);
    }

    @Override
    public String getBody() {
        return getData().getBody();
    }

    public void setBody(String body) {
        getData().setBody(body);
    }

    public void setSubject(String sb) {
        this.subject = sb;
    }

    public String getSubject() {
        return subject;
    }

    /**
     * Kept in raw form; getPacketError wraps it on demand.
     */
    void setError(XMPPError error) {
        this.error = error;
    }

    XMPPError getError() {
        return error;
    }

    void setPropertyValue(String propertyValue) {
        this.propertyValue = propertyValue;
    }

    public String getPropertyValue() {
        return propertyValue;
    }

    void setChatGroup(ChatGroup chatGroup) {
        this.chatGroup = chatGroup;
    }

    public ChatGroup getChatGroup() {
        return chatGroup;
    }

    void setChatMembers(Set<ChatMember> chatMembers) {
        this.chatMembers = chatMembers;
    }

    public Set<ChatMember> getChatMembers() {
        return chatMembers;
    }

    public ElvavoNotification getNotification() {
        return notification;
    }

    public void setNotification(ElvavoNotification notification) {
        this.notification = notification;
    }

    void setCustomJoined(CustomJoined customJoined) {
        this.customJoined = customJoined;
    }

    public CustomJoined getCustomJoined() {
        return this.customJoined;
    }

    void setInquiryTerminated(InquiryTerminated inquiryTerminated) {
        this.inquiryTerminated = inquiryTerminated;
    }

    public InquiryTerminated getInquiryTerminated() {
        return inquiryTerminated;
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public String getDeliveryTs() {
        return deliveryTs;
    }

    public void setDeliveryTs(String deliveryTs) {
        this.deliveryTs = deliveryTs;
    }

    public String getDisplayedTs() {
        return displayedTs;
    }

    public void setDisplayedTs(String displayedTs) {
        this.displayedTs = displayedTs;
    }

    /**
     * createReceiptMessage sets the same flag directly on the receipt it builds.
     */
    public void setIsReceipt(boolean isReceipt) {
        this.receipt = isReceipt;
    }

    public boolean isReceipt() {
        return this.receipt;
    }

    /**
     * Returns null when there is no media item, for example for a plain text message.
     */
    @Nullable
    public String getLocalPathForMedia() {
        ElvavoMessage.this.loadMediaItem();
        if (mediaItem != null) {
            return mediaItem.getFileLocalPath();
        } else {
            return null;
        }
    }

    /**
     * Does nothing when there is no media item; otherwise re-registers the item with the context
     * so the new path is saved with the next context save.
     */
    public void setLocalPathForMedia(String localPath) {
        ElvavoMessage.this.loadMediaItem();
        if (mediaItem != null) {
            mediaItem.setFileLocalPath(localPath);
            managedObjectContext.addManagedObject(mediaItem);
        }
    }

    /**
     * Same pattern as setLocalPathForMedia: a silent no-op without a media item, otherwise the
     * change is registered with the context.
     */
    public void setShouldProcessMedia(boolean value) {
        ElvavoMessage.this.loadMediaItem();
        if (mediaItem != null) {
            mediaItem.setShouldProcessFile(value);
            managedObjectContext.addManagedObject(mediaItem);
        }
    }

    /**
     * Defaults to false when no media item can be loaded.
     */
    public boolean shouldProcessMedia() {
        ElvavoMessage.this.loadMediaItem();
        if (mediaItem != null) {
            return mediaItem.shouldProcessFile();
        } else {
            return false;
        }
    }

    /**
     * Determine if a message needs to be saved as last message.
     *
     * @return false for push messages and messages without any content
     */
    public boolean needSaveAsLastMessage() {
        // Push is checked first, so a push message returns false even when it has a body. A text
        // message with body "hi" returns true; a control or call message returns true with a null
        // body; any other type with no body and no embedded element returns false.
        final MessageContentType type = getContentType();
        if (type == MessageContentType.push) {
            return false;
        }

        return getContentType().isControlMessage() || getContentType() == MessageContentType.call || getBody() != null || getEmbeddedData() != null || getEmbeddedFile() != null ||
                getEmbeddedResource() != null;
    }

    @Override
    @Nullable
    public String getMessageId() {
        return getData().getMessageId();
    }

    /**
     * Getter for the the chat type
     *
     * @return current chat type
     */
    public ElvavoChatType getChatType() {
        return getData().getRoomType();
    }

    /**
     * Add a Message receipt type of request to the message
     */
    public void addClientReceiptRequest() {
        // Deduplicates by looking up the element first, so calling this twice adds only one
        // CLIENT_REQUEST and the second call just logs.
        if (getMessageElement(MessageElementType.CLIENT_REQUEST) == null) {
            addMessageElement(new MessageReceipt(MessageElementType.CLIENT_REQUEST));
        } else {
            Log.d(TAG, "The message already contains CLIENT_REQUEST.");
        }
    }

    /**
     * Same deduplication as addClientReceiptRequest, for SERVER_REQUEST.
     */
    public void addServerReceiptRequest() {
        if (getMessageElement(MessageElementType.SERVER_REQUEST) == null) {
            addMessageElement(new MessageReceipt(MessageElementType.SERVER_REQUEST));
        } else {
            Log.d(TAG, "The message already contains SERVER_REQUEST.");
        }
    }

    /**
     * Each call appends another GeoLoc element while the row holds the latest coordinates;
     * getLocation returns the earliest GeoLoc in insertion order.
     */
    public void setLocation(double latitude, double longitude) {
        addMessageElement(new GeoLoc(latitude, longitude));
        getData().setLatitude(latitude);
        getData().setLongitude(longitude);
    }

    @Nullable
    public GeoLoc getLocation() {
        return (GeoLoc) getMessageElement(MessageElementType.XMPP_GEOLOC);
    }

    /**
     * Returns null when nothing matches. Because T is erased, the cast inside is unchecked, and
     * the real type check happens where the caller assigns the result.
     */
    @Nullable
    public <T extends ElvavoPacketExtension> T getMessageElement(MessageElementType elementType) {
        T extension = null;
        PacketExtension packetExtension = getExtension(elementType.getName(), elementType.getNamespace());

        try {
            extension = (T) packetExtension;
        } catch (Exception e) {
            Log.wtf(TAG, "This element type casted to a wrong class : " + packetExtension.getClass().getSimpleName(), e);
        }
        return extension;
    }

    /**
     * Looks up the extension directly rather than through getMessageElement, since only its
     * presence matters.
     */
    boolean hasClientRequest() {
        return getExtension(MessageElementType.CLIENT_REQUEST.getName(), MessageElementType.CLIENT_REQUEST.getNamespace()) != null;
    }

    boolean hasDelay() {
        return getMessageElement(MessageElementType.XMPP_DELAY) != null;
    }

    @Nullable
    ElvavoMessage createReceiptMessage(@Nullable String checkFrom) {
        ElvavoMessage m = null;
        if (checkFrom != null) {
            String msgFrom = getFrom();
            String baseAddress = StringUtils.parseBareAddress(msgFrom);
            if (baseAddress != null) {
                ElvavoMessageBuilder factory = new ElvavoMessageBuilder();
                m = factory.newOutgoingMessage(getRoomId(), false);
                m.setTo(getFrom());
                m.addExtension(new MessageReceipt(MessageElementType.CLIENT_RECEIPT, checkFrom));
                m.receipt = true;
            } else {
                Log.e(TAG, "Cannot get from!");
            }
        }

        return m;
    }

    /**
     * The old element is removed before the new one is added because lookups return the first
     * match, and a leftover element would shadow the new one. The value is then mirrored into the
     * media item, but only when the content type is a media type.
     */
    public void setEmbeddedData(EmbeddedData embeddedData) {
        EmbeddedData ed = getMessageElement(MessageElementType.EMBEDDED_DATA);
        if (ed != null) {
            removeExtension(ed);
        }
        addExtension(embeddedData);

        DBMediaItem mediaItem = getMediaData();
        if (mediaItem != null) {
            mediaItem.setEmbeddedData(embeddedData, objectMapper);
        }
    }

    /**
     * Returns the embedded data packet extension of the message
     */
    public EmbeddedData getEmbeddedData() {
        return getMessageElement(MessageElementType.EMBEDDED_DATA);
    }

    /**
     * Same replace-then-mirror sequence as setEmbeddedData, for the embedded file element.
     */
    public void setEmbeddedFile(EmbeddedFile embeddedFile) {
        EmbeddedFile ef = getMessageElement(MessageElementType.EMBEDDED_FILE);
        if (ef != null) {
            removeExtension(ef);
        }
        addExtension(embeddedFile);

        DBMediaItem mediaItem = getMediaData();
        if (mediaItem != null) {
            mediaItem.setEmbeddedFile(embeddedFile, objectMapper);
        }
    }

    public EmbeddedFile getEmbeddedFile() {
        return getMessageElement(MessageElementType.EMBEDDED_FILE);
    }

    /**
     * Same replace-then-mirror sequence as setEmbeddedData, for the embedded resource element.
     */
    public void setEmbeddedResources(EmbeddedResource er) {
        EmbeddedResource re = getMessageElement(MessageElementType.EMBEDDED_RESOURCE);
        if (re != null) {
            removeExtension(re);
        }
        addExtension(er);

        DBMediaItem mediaItem = getMediaData();
        if (mediaItem != null) {
            mediaItem.setEmbeddedResource(er, objectMapper);
        }
    }

    EmbeddedResource getEmbeddedResource() {
        return getMessageElement(MessageElementType.EMBEDDED_RESOURCE);
    }

    /**
     * Returns null when both arguments are null. An empty or null name matches on namespace alone,
     * an empty or null namespace matches on name alone, and otherwise both must be equal. Null
     * entries are skipped and the first match in insertion order wins, so getExtension(null, "ns")
     * returns the earliest extension whose namespace is "ns".
     */
    public PacketExtension getExtension(@Nullable String elementName, @Nullable String namespace) {
        if (elementName == null && namespace == null) {
            return null;
        }
        Iterator<PacketExtension> iterator = extensions.iterator();
        while (iterator.hasNext()) {
            PacketExtension extension = iterator.next();
            if (extension != null && (TextUtils.isEmpty(elementName) && TextUtils.equals(namespace, extension.getNamespace()) || (TextUtils.isEmpty(namespace) && TextUtils.equals
                    (elementName, extension.getElementName())) || (TextUtils.equals(elementName, extension.getElementName()) && TextUtils.equals(namespace, extension.getNamespace())))) {
                return extension;
            }
        }

        return null;
    }

    /**
     * A read-only view of the live list, so callers see later additions but cannot change the list
     * through it.
     */
    public List<PacketExtension> getExtensions() {
        return Collections.unmodifiableList(extensions);
    }

    /**
     * No null or duplicate check here; addMessageElement is the variant that filters out null.
     */
    public void addExtension(PacketExtension extension) {
        extensions.add(extension);
    }

    int getExtensionCount() {
        return extensions.size();
    }

    /**
     * Removes the first element equal to the argument, per its equals method.
     */
    private void removeExtension(PacketExtension extension) {
        extensions.remove(extension);
    }

    /**
     * Insert the {@link IM800Message} into database.
     */
    public void insertIntoDatabase() {
        // Any exception in the steps below is logged and swallowed, so callers get no signal that
        // the save failed.
        Log.d(TAG, "Start inserting message into database...");

        try {
            final String senderId = getData().getSenderID();

            // The nickname is saved only for incoming messages that carry a nick element with a
            // name and have a known sender id.
            if (getDirection() == MessageDirection.INCOMING) {
                Nick nick = getMessageElement(MessageElementType.XMPP_NICK);
                if (nick != null && nick.getNickName() != null && senderId != null) {
                    ManagedObjectFactory.Nickname.saveNickname(senderId, nick.getNickName());
                }
            }

            // SMS fields are filled in before saveContext so that they are persisted in the same
            // save as the message.
            if (getContentType() == MessageContentType.sms) {
                prepareSmsMessage();
            }

            managedObjectContext.saveContext();
        } catch (Exception e) {
            Log.e(TAG, "Failed to insert message to database:" + getMessageId(), e);
        }

        Log.d(TAG, "Message insertion done.");
    }

    /**
     * The recipient id is parsed to a name and then to a phone number; its region code and the
     * body give the message count from SMSConfig. If no phone number can be parsed, the count
     * stays 0. Cost and success count are always reset to zero.
     */
    private void prepareSmsMessage() {
        Log.d(TAG, "Prepare SMS message");

        final DBSmsMessage sms = getSmsMessage();
        if (sms == null) {
            Log.wtf(TAG, "SMS message cannot create SMS data?!");
            return;
        }

        final String text = getBody();
        final String to = getTo();
        final String name = ElvavoStringUtils.parseName(to);
        final Phonenumber.PhoneNumber pn = ElvavoPhoneUtil.getPhoneNumber(name);
        int smsCount = 0;

        if (pn == null) {
            Log.wtf(TAG, "How come the phone number is null!!");
        } else {
            String regionCode = PhoneNumberUtil.getInstance().getRegionCodeForNumber(pn);
            smsCount = ElvavoDatabase.SMSConfig.getSMSCount(regionCode, text);
        }

        sms.setSmsCost(0.0);
        sms.setSmsCount(smsCount);
        sms.setSmsSuccessCount(0);
    }

    /**
     * Appends without removing an earlier chat state, so a message can carry several states, and
     * getChatState then decides which one is reported.
     */
    public void addChatState(MessageState type) {
        addExtension(createChatStateExtension(type.getElementType()));
    }

    /**
     * Returns null for any type not listed; every MessageState value has a branch and maps to a
     * ChatState.
     */
    private ElvavoPacketExtension createChatStateExtension(final MessageElementType type) {
        BaseElvavoExtension ext = null;

        if (type.equals(MessageElementType.ELVAVO_IDENTITY))
            ext = new ElvavoIdentity();
        else if (type.equals(MessageElementType.CHATSTATES_ACTIVE))
            ext = new ChatState(MessageElementType.CHATSTATES_ACTIVE);
        else if (type.equals(MessageElementType.CHATSTATES_COMPOSING))
            ext = new ChatState(MessageElementType.CHATSTATES_COMPOSING);
        else if (type.equals(MessageElementType.CHATSTATES_PAUSED))
            ext = new ChatState(MessageElementType.CHATSTATES_PAUSED);
        else if (type.equals(MessageElementType.CHATSTATES_INACTIVE))
            ext = new ChatState(MessageElementType.CHATSTATES_INACTIVE);
        else if (type.equals(MessageElementType.CHATSTATES_GONE))
            ext = new ChatState(MessageElementType.CHATSTATES_GONE);

        return ext;
    }

    /**
     * Silently ignores null, unlike addExtension.
     */
    public void addMessageElement(ElvavoPacketExtension message) {
        if (message != null) {
            addExtension(message);
        }
    }

    /*
     * Return the current chat state, excluding message receipt type
     */
    @Nullable
    ChatState getChatState() {
        // States are checked in a fixed order: active, composing, gone, inactive, paused. When
        // several are present, the first in this order wins regardless of insertion order; for
        // example, with both composing and paused attached, composing is returned.
        ElvavoPacketExtension chatStateExtension = getMessageElement(MessageElementType.CHATSTATES_ACTIVE);
        if (chatStateExtension == null) {
            chatStateExtension = getMessageElement(MessageElementType.CHATSTATES_COMPOSING);
            if (chatStateExtension == null) {
                chatStateExtension = getMessageElement(MessageElementType.CHATSTATES_GONE);
                if (chatStateExtension == null) {
                    chatStateExtension = getMessageElement(MessageElementType.CHATSTATES_INACTIVE);
                    if (chatStateExtension == null) {
                        chatStateExtension = getMessageElement(MessageElementType.CHATSTATES_PAUSED);
                        if (chatStateExtension == null) {
                            return null;
                        }
                    }
                }
            }
        }

        return (ChatState) chatStateExtension;
    }

    /**
     * Sets the message status
     */
    public void setStatus(MessageStatus status) {
        // Status only moves forward in the enum's declaration order; an equal or earlier status is
        // ignored. Both the argument and the row's current status must be non-null, since
        // compareTo dereferences them.
        if (status.compareTo(data.getStatus()) > 0) {
            data.setStatus(status);
        }
    }

    @Override
    public String getPacketID() {
        return getMessageId();
    }

    @Override
    public ElvavoPacketError getPacketError() {
        // Builds a new wrapper on every call; returns null when no error is set.
        return error == null ? null : new ElvavoPacketError(error);
    }

    @Override
    public String getRoomId() {
        return data.getRoomId();
    }

    @Override
    public MessageStatus getStatus() {
        return data.getStatus();
    }

    @Override
    public Double getGeoLatitude() {
        return data.getLatitude();
    }

    @Override
    public Double getGeoLongitude() {
        return data.getLongitude();
    }

    @Override
    public Date getCreationDate() {
        // The stored creation value is interpreted by Date as milliseconds since the epoch.
        return new Date(data.getCreationDate());
    }

    @Override
    public MessageDirection getDirection() {
        return getData().getDirection();
    }

    @Override
    public String getFileLocalPath() {
        return getLocalPathForMedia();
    }

    @Override
    public void setCustomTimeout(long customTimeout) {
        this.customTimeout = customTimeout;
    }

    public long getCustomTimeout() {
        return customTimeout;
    }

    protected boolean loadMediaItem() {
        // The factory is queried only while nothing is cached and the content type is a media
        // type. Once loaded, the item stays cached even if the content type later changes.
        if (mediaItem == null && getContentType().isMediaType()) {
            mediaItem = ManagedObjectFactory.MediaItem.getMediaItem(getData(), true, managedObjectContext);
        }

        return mediaItem != null;
    }

    protected boolean loadSmsMessage() {
        // Reads the type straight from the row, the same value getContentType returns; the record
        // is cached after the first successful load.
        if (smsMessage == null && data.getType() == MessageContentType.sms) {
            smsMessage = ManagedObjectFactory.SmsMessage.getSmsData(getData(), true, managedObjectContext);
        }

        return smsMessage != null;
    }
}
