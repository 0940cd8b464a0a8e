/*
 * Builds blocking-protocol IQs of three kinds, block, unblock and blocklist, through static
 * factories. The private constructor clears to and from, each factory sets the kind and IQ type,
 * and callers then add target JIDs before the child XML is built.
 */
package com.elvavo.channel.packet;

import com.elvavo.database.ElvavoDatabase;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

import org.jivesoftware.smack.packet.IQ;

public class ElvavoBlockIQ extends ElvavoIQ {
    public static final String XMLNS = "urn:xmpp:blocking";

    /**
     * A set, so adding the same JID twice yields one item element; iteration order, and so item
     * order in the XML, is not fixed.
     */
    private final HashSet<String> targets = new HashSet<>(2);
    private BlockType blockType;

    private ElvavoBlockIQ() {
        setTo(null);
        setFrom(null);
    }

    public static ElvavoBlockIQ createBlockRequest() {
        ElvavoBlockIQ blockIQ = new ElvavoBlockIQ();
        blockIQ.blockType = BlockType.block;
        blockIQ.setType(IQ.Type.SET);
        // Only the block request carries the current user's JID as sender; unblock and blocklist
        // leave from as null.
        blockIQ.setFrom(ElvavoDatabase.User.getUserJid());
        return blockIQ;
    }

    public static ElvavoBlockIQ createUnblockRequest() {
        ElvavoBlockIQ unblockIQ = new ElvavoBlockIQ();
        unblockIQ.blockType = BlockType.unblock;
        unblockIQ.setType(IQ.Type.SET);
        return unblockIQ;
    }

    public static ElvavoBlockIQ createBlocklistRequest() {
        ElvavoBlockIQ blocklistIQ = new ElvavoBlockIQ();
        blocklistIQ.blockType = BlockType.blocklist;
        blocklistIQ.setType(IQ.Type.GET);
        return blocklistIQ;
    }

    public void addTarget(String targetsJid) {
        targets.add(targetsJid);
    }

    public void addTargets(Collection<? extends String> targetsJid) {
        targets.addAll(targetsJid);
    }

    public void clearTargets() {
        targets.clear();
    }

    /**
     * A read-only view over the live set, so targets added later still show through it.
     */
    public Collection<String> getTargets() {
        return Collections.unmodifiableCollection(targets);
    }

    public BlockType getBlockType() {
        return blockType;
    }

    @Override
    public String getChildElementXML() {
        StringBuilder sb = new StringBuilder();
        // The enum constant name is used verbatim as the element name, e.g. blocklist with no
        // targets gives an empty blocklist element in the urn:xmpp:blocking namespace.
        sb.append("<").append(blockType.name()).append(" xmlns='").append(XMLNS).append("'>");
        for (String jid : targets) {
            // Each target becomes one item element whose jid attribute holds the string as given.
            sb.append("<item jid='").append(jid).append("'/>");
        }
        sb.append("</").append(blockType.name()).append(">");
        return sb.toString();
    }

    public enum BlockType {
        block,
        unblock,
        blocklist
    }
}
