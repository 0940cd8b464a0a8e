/*
 * Wraps a Smack Presence and mirrors its Type and Mode as local enums, converted by constant name.
 * The note is kept outside the stanza and only becomes a NoteExtension, together with a default
 * allocations feature extension, when toXML or getPresence is called, so those two calls finish
 * the outgoing stanza. A network extension is added only on request with an Android Context. Each
 * add step first checks for an existing extension by element name and namespace.
 */
package com.elvavo.channel.packet;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.elvavo.channel.packet.extension.FeatureExtension;
import com.elvavo.channel.packet.extension.ElvavoAllocationsExtension;
import com.elvavo.channel.packet.extension.NetworkExtension;
import com.elvavo.channel.packet.extension.NoteExtension;
import com.elvavo.connect.object.IElvavoPacket;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.utils.ElvavoNetworkUtil;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.XMPPError;

public class ElvavoPresence implements IElvavoPacket {

    /**
     * Setters change this stanza directly; a Presence passed to the third constructor is kept as
     * the same object, not copied.
     */
    private Presence presence;
    private String note;

    public ElvavoPresence() {
        presence = new Presence(Presence.Type.available);
        presence.setMode(Presence.Mode.available);
    }

    public ElvavoPresence(Type type) {
        this();
        setType(type);
    }

    public ElvavoPresence(Presence presence) {
        this.presence = presence;

        // Reads back a received note so getNote gives the value that was sent.
        NoteExtension noteExt = (NoteExtension) presence.getExtension("note", "urn:elvavo:xmpp:presence:note");

        if (noteExt != null) {
            note = noteExt.getNote();
        }
    }

    /**
     * Builds a subscribe presence from the current user to target; a null or empty note is left
     * out of the XML by addNoteExtension.
     */
    public static ElvavoPresence newAddFriendRequest(@Nonnull String target, @Nullable String note) {
        ElvavoPresence req = new ElvavoPresence();
        req.setFrom(ElvavoDatabase.User.getUserJid());
        req.setTo(target);
        req.setType(Type.subscribe);
        req.setNote(note);
        return req;
    }

    public void setType(Type type) {
        // Conversion by name works because both enums use the same constant names, e.g. subscribe
        // maps to Presence.Type.subscribe; a name missing from the Smack enum would make valueOf
        // throw IllegalArgumentException.
        Presence.Type presenceType = Presence.Type.valueOf(type.name());
        presence.setType(presenceType);
    }

    public Type getType() {
        return Type.valueOf(presence.getType().name());
    }

    public void setMode(Mode mode) {
        Presence.Mode presenceMode = Presence.Mode.valueOf(mode.name());
        presence.setMode(presenceMode);
    }

    public Mode getMode() {
        return Mode.valueOf(presence.getMode().name());
    }

    public void setTo(String to) {
        presence.setTo(to);
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getNote() {
        return note;
    }

    /**
     * Treats a presence with no to, no from, no language and no status but a set type as the
     * client's own broadcast presence; the network and allocations extensions are attached only to
     * such stanzas.
     */
    public boolean isOnOfflinePresence() {
        return TextUtils.isEmpty(presence.getTo()) &&
                TextUtils.isEmpty(presence.getFrom()) &&
                presence.getLanguage() == null &&
                presence.getStatus() == null &&
                presence.getType() != null;
    }

    @Override
    public ElvavoPacketError getPacketError() {
        ElvavoPacketError packetError = null;
        XMPPError error = presence.getError();
        if (error != null) {
            packetError = new ElvavoPacketError(error);
        }
        return packetError;
    }

    @Override
    public String getFrom() {
        return presence.getFrom();
    }

    public void setFrom(String from) {
        presence.setFrom(from);
    }

    @Override
    public String getTo() {
        return presence.getTo();
    }

    @Override
    public String getPacketID() {
        return presence.getPacketID();
    }

    @Override
    public void setCustomTimeout(long customTimeout) {
        // We currently does not support setting custom timeout for ElvavoPresence
    }

    public boolean isAvailable() {
        return presence.isAvailable();
    }

    public boolean isAway() {
        return presence.isAway();
    }

    public int getPriority() {
        return presence.getPriority();
    }

    public void setStatus(String status) {
        presence.setStatus(status);
    }

    public String getStatus() {
        return presence.getStatus();
    }

    public String getLanguage() {
        return presence.getLanguage();
    }

    public void setLanguage(String language) {
        presence.setLanguage(language);
    }

    public String toXML() {
        // The extensions go into the wrapped stanza before it is serialized, so they appear in the
        // returned XML.
        addAllocationsExtension();
        addNoteExtension();
        return presence.toXML().toString();
    }

    public Presence getPresence() {
        // Changes the wrapped stanza the same way toXML does, so the returned Presence already
        // carries the note and allocations extensions.
        addAllocationsExtension();
        addNoteExtension();
        return presence;
    }

    public void addNetworkExtension(Context context) {
        //check on offline presence is available and add extension to offline presence
        if (isOnOfflinePresence() && this.getType() == Type.available &&
                presence.getExtension("network", "urn:elvavo") == null) {
            presence.addExtension(createNetworkExtension(context));
        }
    }

    private NetworkExtension createNetworkExtension(Context context) {
        NetworkExtension networkExtension = new NetworkExtension();

        // Wifi and Ethernet set a category; Mobile instead records the TelephonyManager network
        // type code and sets no category; any other state gives Unknown.
        switch (ElvavoNetworkUtil.getCurrentNetworkState(context)) {
            case Wifi:
                networkExtension.setCategory(NetworkExtension.Category.NetworkWifi);
                break;
            case Mobile:
                TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
                int networkType = telephonyManager.getNetworkType();
                networkExtension.setNetworkType(networkType);
                break;
            case Ethernet:
                networkExtension.setCategory(NetworkExtension.Category.NetworkEthernet);
                break;
            default:
                networkExtension.setCategory(NetworkExtension.Category.Unknown);
                break;
        }

        return networkExtension;
    }

    private void addAllocationsExtension() {
        //check on offline presence is available and add extension to offline presence
        if (isOnOfflinePresence() && getType() == Type.available &&
                presence.getExtension("allocations", "jabber:iq:elvavo:management") == null) {
            FeatureExtension ext = new FeatureExtension();
            ext.setAllocation(new ElvavoAllocationsExtension());
            presence.addExtension(ext);
        }
    }

    private void addNoteExtension() {

        // The note is sent only with subscribe presences and only when non-empty, e.g.
        // newAddFriendRequest with a null or empty note sends no note element.
        if (!TextUtils.isEmpty(note) && getType() == Type.subscribe &&
                presence.getExtension("note", "urn:elvavo:xmpp:presence:note") == null) {
            NoteExtension noteExtension = new NoteExtension(note);
            presence.addExtension(noteExtension);
        }
    }

    /**
     * Constant names match Presence.Type so setType and getType can convert by name; Mode below
     * relies on the same match with Presence.Mode.
     */
    public enum Type {
        available, unavailable, subscribe, subscribed, unsubscribe,
        unsubscribed, error;
    }

    public enum Mode {
        chat, available, away, xa, dnd;
    }
}
