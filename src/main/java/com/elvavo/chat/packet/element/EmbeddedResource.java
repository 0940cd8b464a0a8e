/*
 * Represents a resource identified by a ResourceType, an id, a package id and optionally a
 * ResourceNetwork. In XML it is an element with those attributes plus an optional metadata child
 * of name/value attributes. The metadata object is kept out of JSON. Instead, toJsonString
 * flattens it into the attributes map before writing, and fromJson rebuilds a metadata object from
 * that map after reading, so both forms carry the same data. parseElement fills the same fields
 * from XML, and toXML writes them back.
 */
package com.elvavo.chat.packet.element;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.elvavo.Log;
import com.elvavo.channel.packet.extension.AttributeExtension;
import com.elvavo.channel.packet.extension.BaseElvavoExtension;
import com.elvavo.chat.packet.MessageElementType;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import proguard.annotation.KeepPublicClassMembers;

@JsonIgnoreProperties(ignoreUnknown = true)
@KeepPublicClassMembers
public class EmbeddedResource extends BaseElvavoExtension {
    private static final String TAG = EmbeddedResource.class.getSimpleName();

    @Nullable
    public static EmbeddedResource fromJson(@Nonnull String jsonStr, @Nonnull ObjectMapper objectMapper) {
        EmbeddedResource res = null;

        try {
            res = objectMapper.readValue(jsonStr, EmbeddedResource.class);

            if (res.getAttributes() != null) {
                EmbeddedResourceMetadata metadata = new EmbeddedResourceMetadata();
                res.setMetadata(metadata);

                for (Map.Entry<String, String> entry : res.getAttributes().entrySet()) {
                    metadata.addAttribute(new AttributeExtension(entry.getKey(), entry.getValue()));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to parse embedded resource from json", e);
        }

        return res;
    }

    /**
     * Constant names are the exact strings used in XML and, through Jackson's default enum
     * handling, in JSON. valueOf in parseElement matches them case-sensitively, so "Sticker" would
     * not parse.
     */
    public enum ResourceType {
        sticker,
        voice_sticker,
        animation,
        remote
    }

    public enum ResourceNetwork {
        youtube,
        youku,
        itunes
    }

    private String resourceId;
    private String packageId;
    private ResourceType type;
    private ResourceNetwork network;
    /**
     * Flat name-to-value copy of the metadata, used only for JSON. toJsonString refreshes it and
     * fromJson reads it.
     */
    private Map<String, String> attributes;
    /**
     * Its content travels through attributes instead.
     */
    @JsonIgnore
    private EmbeddedResourceMetadata metaData;

    public EmbeddedResource() {
    }

    public EmbeddedResource(String resId, String packageId, ResourceType type) {
        this.setResourceId(resId);
        this.setPackageId(packageId);
        this.setType(type);
    }

    /**
     * Starts with an empty metadata object, so callers can add attributes through getMetaData.
     * toXML then writes a metadata child even when no attributes are added.
     */
    public EmbeddedResource(ResourceType type, ResourceNetwork network) {
        this.setType(type);
        this.setNetwork(network);
        this.setMetadata(new EmbeddedResourceMetadata());
    }

    public EmbeddedResource(XmlPullParser parser) throws XmlPullParserException, IOException {
        super(parser);
    }

    @JsonIgnore
    @Override
    public String getElementName() {
        return MessageElementType.EMBEDDED_RESOURCE.getName();
    }

    @JsonIgnore
    @Override
    public String getNamespace() {
        return MessageElementType.EMBEDDED_RESOURCE.getNamespace();
    }

    @Override
    public CharSequence toXML() {
        // Attributes are written only when non-null.
        XmlStringBuilder xml = new XmlStringBuilder()
                .halfOpenElement(this.getElementName())
                .xmlnsAttribute(this.getNamespace())
                .optAttribute("type", this.getType())
                .optAttribute("id", this.getResourceId())
                .optAttribute("packageId", this.getPackageId())
                .optAttribute("network", this.getNetwork())
                .rightAngelBracket();

        // The metadata child is written only when present. A resource from the three-argument
        // constructor that has not been given metadata writes none.
        EmbeddedResourceMetadata metadata = getMetaData();

        if (metadata != null) {
            xml.append(metadata.toXML());
        }

        xml.closeElement(this.getElementName());
        return xml;
    }

    @Override
    protected void parseElement(String name, XmlPullParser parser) throws XmlPullParserException, IOException {
        // Element names match without regard to case. A missing or unknown type or network value
        // makes valueOf throw. The error is logged and the field keeps its previous value, which
        // is null for a new object.
        if (this.getElementName().equalsIgnoreCase(name)) {
            String type = parser.getAttributeValue(null, "type");

            try {
                setType(ResourceType.valueOf(type));
            } catch (Exception e) {
                Log.e(TAG, "Failed to parse resource type: " + type, e);
            }

            String network = parser.getAttributeValue(null, "network");

            try {
                setNetwork(ResourceNetwork.valueOf(network));
            } catch (Exception e) {
                Log.e(TAG, "Failed to parse resource network: " + network, e);
            }

            this.setResourceId(parser.getAttributeValue(null, "id"));
            this.setPackageId(parser.getAttributeValue(null, "packageId"));
        } else if (MessageElementType.EMBEDDED_RESOURCE_METADATA.getName().equalsIgnoreCase(name)) {
            setMetadata(new EmbeddedResourceMetadata(parser));
        }
    }

    public String toJsonString(@Nonnull ObjectMapper objectMapper) {
        String jsonString = null;
        try {

            EmbeddedResourceMetadata metadata = getMetaData();

            // Replaces attributes with a fresh map built from the metadata, so the JSON reflects
            // the current metadata. When metadata is null, the existing attributes map, which may
            // itself be null, is written unchanged.
            if (metadata != null) {
                Map<String, String> attrMap = new HashMap<>();
                this.setAttributes(attrMap);

                Collection<AttributeExtension> attrs = metadata.getAttributes();

                for (AttributeExtension ext : attrs) {
                    // Metadata attributes are already unique by name, so no entry here overwrites
                    // another.
                    attrMap.put(ext.getName(), ext.getValue());
                }
            }

            jsonString = objectMapper.writeValueAsString(this);
        } catch (JsonProcessingException e) {
            Log.e(TAG, e);
        }
        return jsonString;
    }

    public String getResourceId() {
        return resourceId;
    }

    private void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    public String getPackageId() {
        return packageId;
    }

    private void setPackageId(String packageId) {
        this.packageId = packageId;
    }

    public ResourceType getType() {
        return type;
    }

    private void setType(ResourceType type) {
        this.type = type;
    }

    public ResourceNetwork getNetwork() {
        return network;
    }

    private void setNetwork(ResourceNetwork network) {
        this.network = network;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    public void setAttributes(Map<String, String> attributes) {
        this.attributes = attributes;
    }

    @JsonIgnore
    public EmbeddedResourceMetadata getMetaData() {
        return metaData;
    }

    @JsonIgnore
    public void setMetadata(EmbeddedResourceMetadata metadata) {
        this.metaData = metadata;
    }
}
