/*
 * Describes a file-server allocation as an element named by FILE_TRANSFER_ALLOCATE, with an
 * optional FileServerType "type" attribute and child elements for url, token and storage-bucket
 * credentials. Parsing and toXML share the values map: parseElement stores each known child's text
 * under its tag name, and toXML writes every map entry back as a child element of that name.
 */
package com.elvavo.channel.packet.extension;

import com.elvavo.channel.packet.filetransfer.FileServerType;
import com.elvavo.channel.provider.ElvavoIQProviderSupported;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FileAllocationExtension extends BaseElvavoExtension {

    private static final String URL_KEY = "url";
    private static final String TOKEN_KEY = "token";
    private static final String AWS_ACCESS_KEY_ID_KEY = "aws-access-key-id";
    private static final String AWS_SECRET_ACCESS_KEY_KEY = "aws-secret-access-key";
    private static final String AWS_BUCKET_NAME_KEY = "aws-bucket-name";

    /**
     * Keyed by child element name; HashMap keeps no insertion order, so the order of children in
     * toXML output may differ from the input.
     */
    private Map<String, String> values = new HashMap<>();
    private FileServerType type;

    public FileAllocationExtension() {
        super();
    }

    /*
     * Constructors
     */

    public FileAllocationExtension(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Calls parseXML itself rather than passing the parser to super: parsing from the base
        // constructor would run before this class's field initializer, while values is still null.
        parseXML(parser);
    }

    /*
     * Extension
     */

    @Override
    public String getElementName() {
        return ElvavoIQProviderSupported.FILE_TRANSFER_ALLOCATE.getName();
    }

    @Override
    public String getNamespace() {
        return ElvavoIQProviderSupported.FILE_TRANSFER_ALLOCATE.getNamespace();
    }

    @Override
    public CharSequence toXML() {
        final XmlStringBuilder builder = new XmlStringBuilder()
                .halfOpenElement(getElementName()).xmlnsAttribute(getNamespace())
                .optAttribute("type", type)
                .rightAngelBracket();

        // Only keys that a setter or parser has stored are written; a key never set produces no
        // child element.
        for (Map.Entry<String, String> entry: values.entrySet())
            builder.element(entry.getKey(), entry.getValue());

        return builder.closeElement(getElementName());
    }

    @Override
    protected void parseElement(String elementName, XmlPullParser parser) throws XmlPullParserException, IOException {

        if (getElementName().equalsIgnoreCase(elementName)) {
            // Enum.valueOf is case-sensitive, so an unknown or differently cased type name throws
            // and leaves type unchanged, which is null for a freshly parsed element.
            final String type = parser.getAttributeValue("", "type");

            if (type != null) {
                try {
                    setType(FileServerType.valueOf(type));
                } catch (IllegalArgumentException ignored) {}
            }
        } else if (URL_KEY.equalsIgnoreCase(elementName)) {
            // nextText reads the child's text and leaves the parser on its end tag. Tag names
            // match without regard to case but are stored under the lowercase constants.
            setUrl(parser.nextText());
        } else if (TOKEN_KEY.equalsIgnoreCase(elementName)) {
            setToken(parser.nextText());
        } else if (AWS_ACCESS_KEY_ID_KEY.equalsIgnoreCase(elementName)) {
            setAWSAccessKey(parser.nextText());
        } else if (AWS_SECRET_ACCESS_KEY_KEY.equalsIgnoreCase(elementName)) {
            setASWSecretKey(parser.nextText());
        } else if (AWS_BUCKET_NAME_KEY.equalsIgnoreCase(elementName)) {
            setASWBucketName(parser.nextText());
        }
    }

    /*
     * Public
     */

    public String getUrl() {
        return values.get(URL_KEY);
    }

    public void setUrl(String url) {
        values.put(URL_KEY, url);
    }

    public String getToken() {
        return values.get(TOKEN_KEY);
    }

    public void setToken(String token) {
        values.put(TOKEN_KEY, token);
    }

    public void setType(FileServerType type) {
        this.type = type;
    }

    public FileServerType getType() {
        return type;
    }

    public String getAWSAccessKey() {
        return values.get(AWS_ACCESS_KEY_ID_KEY);
    }

    /*
     * Implementation
     */

    private void setAWSAccessKey(String accessKey) {
        values.put(AWS_ACCESS_KEY_ID_KEY, accessKey);
    }

    private void setASWSecretKey(String secretKey) {
        values.put(AWS_SECRET_ACCESS_KEY_KEY, secretKey);
    }

    public String getASWSecretKey() {
        return values.get(AWS_SECRET_ACCESS_KEY_KEY);
    }

    private void setASWBucketName(String bucketName) {
        values.put(AWS_BUCKET_NAME_KEY, bucketName);
    }

    public String getASWBucketName() {
        return values.get(AWS_BUCKET_NAME_KEY);
    }
}
