/*
 * An "allocations" element in the management namespace whose body is JSON held by
 * SimpleElvavoJsonExtension. getAllocateResources deserializes that JSON into
 * MUMSApplicationProvisionalInformation and returns its allocation collection.
 */
package com.elvavo.channel.packet.extension;

import com.elvavo.Log;
import com.elvavo.json.ElvavoJson;
import com.elvavo.management.messages.dto.MUMSApplicationProvisionalInformation;
import com.elvavo.management.messages.dto.MUMSInstanceAllocation;

import java.io.IOException;
import java.util.Collection;

import javax.annotation.Nullable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ElvavoAllocationsExtension extends SimpleElvavoJsonExtension {
    public static final String ELEMENT_NAME = "allocations";
    public static final String NAMESPACE = "jabber:iq:elvavo:management";

    private static final String TAG = ElvavoAllocationsExtension.class.getSimpleName();

    public ElvavoAllocationsExtension() {
        // The cast picks among the superclass constructor overloads; both the attribute name and
        // value start null, matching getAttributeName returning null.
        super((String) null, null);
    }

    ElvavoAllocationsExtension(XmlPullParser parser) throws XmlPullParserException, IOException {
        super(parser);
    }

    /*
     * Extension
     */

    @Override
    public String getElementName() {
        return ELEMENT_NAME;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    @Nullable
    @Override
    protected String getAttributeName() {
        return null;
    }

    /*
     * Public
     */

    @Nullable
    public Collection<MUMSInstanceAllocation> getAllocateResources() {
        // Returns null when no JSON is held, when parsing throws, or when the parsed information
        // has no allocations, so callers cannot tell these cases apart.
        final String json = getJson();

        if (json == null) {
            return null;
        }

        Collection<MUMSInstanceAllocation> allocations = null;

        // Any exception here, including a failed JSON mapping or a null result from readValue, is
        // only logged and leaves allocations null.
        try {
            final MUMSApplicationProvisionalInformation information =
                    ElvavoJson.objectMapperWithNonNull().readValue(json, MUMSApplicationProvisionalInformation.class);

            allocations = information.getAllocations();
        } catch (Exception e) {
            Log.e(TAG, e);
        }

        return allocations;
    }
}
