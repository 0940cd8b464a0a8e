// Stand-in for the Maaii Smack fork's org.jivesoftware.smack.maaii.MaaiiSlimXMPPMap (not served by any
// registry): the table that shortens tags, attributes and values on the wire ("slim" mode).
package org.jivesoftware.smack.maaii;

public interface MaaiiSlimXMPPMap {
    String encodeTag(String str);
    String decodeTag(String str);
    String encodeAttribute(String str);
    String decodeAttribute(String str);
    String encodeAttributeValue(String str);
    String decodeAttributeValue(String str);
    String encodeValues(String str);
    String decodeValues(String str);
    boolean isEmpty();
}
