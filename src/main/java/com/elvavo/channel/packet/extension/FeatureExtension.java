/*
 * Advertises feature codes as a "feature" element whose "req" attribute is a hex bitmask,
 * optionally wrapping an allocations element. setFeatureCodes turns the codes into a BitSet, packs
 * it into big-endian bytes, hex-encodes them and then reverses the byte order. Parsing only reads
 * "req" back as a raw string.
 */
package com.elvavo.channel.packet.extension;

import com.elvavo.chat.packet.MessageElementType;

import java.io.IOException;
import java.util.BitSet;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FeatureExtension extends BaseElvavoExtension {
    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    private String featureHexString;
    private ElvavoAllocationsExtension allocation;

    public FeatureExtension() {
    }

    public FeatureExtension(int[] features) {
        setFeatureCodes(features);
    }

    public FeatureExtension(final XmlPullParser parser) throws XmlPullParserException, IOException {
        super(parser);
    }

    @Override
    public String getElementName() {
        return MessageElementType.FEATURE.getName();
    }

    @Override
    public String getNamespace() {
        return MessageElementType.FEATURE.getNamespace();
    }

    @Override
    public CharSequence toXML() {
        final XmlStringBuilder builder = new XmlStringBuilder()
                .halfOpenElement(getElementName())
                .xmlnsAttribute(getNamespace())
                .optAttribute("req", getFeatureHexString());

        // With an allocation, the element gets a body and a closing tag; without one, it is
        // self-closing.
        if (allocation != null) {
            builder.rightAngelBracket().append(allocation.toXML()).closeElement(getElementName());
        } else {
            builder.closeEmptyElement();
        }

        return builder;
    }

    @Override
    protected void parseElement(final String elementName, final XmlPullParser parser) throws XmlPullParserException, IOException {
        if (getElementName().equalsIgnoreCase(elementName)) {
            setFeatureHexString(parser.getAttributeValue(null, "req"));
        }
    }

    /*
     * Public
     */

    public void setAllocation(ElvavoAllocationsExtension allocation) {
        this.allocation = allocation;
    }

    @Nullable
    public String getFeatureHexString() {
        return featureHexString;
    }

    /*
     * Implementation
     */

    private void setFeatureHexString(String featureHexString) {
        this.featureHexString = featureHexString;
    }

    private void setFeatureCodes(@Nonnull final int[] features) {
        final BitSet bits = new BitSet();

        for (final int feature : features) {
            // Feature code n sets bit n-1, so code 1 is the lowest bit; a code of 0 or below gives
            // a negative index, and BitSet.set throws IndexOutOfBoundsException.
            bits.set(feature - 1);
        }

        final String hexView = toHex(toBitBytes(bits));

        // Example: codes {1, 10} set bits 0 and 9, giving bytes {0x02, 0x01} and "0201", which is
        // reordered to "0102" so the lowest eight features come first; a single byte has nothing
        // to reorder.
        if (hexView.length() > 2) {
            // Reorder bytes as currently it looks like this: 0f 00 etc.
            final StringBuilder bytes = new StringBuilder();

            for (int i = 0; i < hexView.length(); i += 2) {
                bytes.insert(0, hexView.substring(i, i + 2));
            }

            setFeatureHexString(bytes.toString());
        } else {
            setFeatureHexString(hexView);
        }
    }

    private String toHex(byte[] bytes) {
        StringBuilder stringBuilder = new StringBuilder();

        for (byte b : bytes) {
            // The byte is sign-extended to int, so the mask keeps only the high nibble; for
            // example, 0x8f yields "8" and then "f".
            stringBuilder.append(HEX_DIGITS[(b >>> 4) & 0x0F]);
            stringBuilder.append(HEX_DIGITS[b & 0x0F]);
        }

        return stringBuilder.toString();
    }


    private byte[] toBitBytes(BitSet bits) {
        // BitSet.length is the highest set bit plus one, rounded up to whole bytes: a length of 10
        // needs 2 bytes.
        byte[] bytes = new byte[(bits.length() + 7) / 8];

        for (int i = 0; i < bits.length(); i++) {
            if (bits.get(i)) {
                // Bit i goes into the byte counted from the end of the array, making it
                // big-endian: bit 9 lands in bytes[0] as 0x02.
                bytes[bytes.length - i / 8 - 1] |= 1 << (i % 8);
            }
        }

        return bytes;
    }
}
