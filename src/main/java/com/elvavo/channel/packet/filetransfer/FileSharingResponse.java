/*
 * Wraps a file allocation result IQ whose URL, token, server type and storage details all live in
 * one FileAllocationExtension. The parser constructor scans forward to the allocation element and
 * lets that extension parse it. getChildElementXML serializes the same extension back. The getters
 * and setters delegate to it, so a response parsed without an allocation element keeps the empty
 * default extension.
 */
package com.elvavo.channel.packet.filetransfer;

import com.elvavo.Log;
import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.channel.packet.extension.FileAllocationExtension;
import com.elvavo.channel.provider.ElvavoIQProviderSupported;

import java.io.IOException;

import org.jivesoftware.smack.packet.IQ;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * File Sharing Response Packet
 */
public class FileSharingResponse extends ElvavoIQ {
    private static final String logTag = FileSharingResponse.class.getSimpleName();
    private FileAllocationExtension allocation;

    public FileSharingResponse() {
        setType(IQ.Type.RESULT);
        allocation = new FileAllocationExtension();
    }

    public FileSharingResponse(XmlPullParser parser)
            throws XmlPullParserException, IOException {
        // Set before parsing so that the getters have an extension even if no allocation element
        // is found.
        allocation = new FileAllocationExtension();
        // Ends on the allocation end tag or at end of document; any other event advances the
        // parser by one step.
        while (true) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                final String name = parser.getName();

                if (ElvavoIQProviderSupported.FILE_TRANSFER_ALLOCATE.getName().equalsIgnoreCase(name)) {
                    // Replaces the empty default with the parsed allocation.
                    allocation = new FileAllocationExtension(parser);
                }
            }

            // Re-read the event type, the allocation parser may have moved the parser on
            int eventType = parser.getEventType();
            if (eventType == XmlPullParser.END_TAG) {
                if (ElvavoIQProviderSupported.FILE_TRANSFER_ALLOCATE.getName().equalsIgnoreCase(parser.getName())) {
                    return;
                }
            } else if (eventType == XmlPullParser.END_DOCUMENT) {
                return;
            }

            parser.next();
        }
    }

    @Override
    public String getChildElementXML() {
        // Serializes whatever the allocation extension holds, whether parsed or set.
        return allocation.toXML().toString();
    }

    public String getUrl() {
        return allocation.getUrl();
    }

    public void setUrl(String url) {
        allocation.setUrl(url);
    }

    public String getToken() {
        return allocation.getToken();
    }

    public void setToken(String token) {
        allocation.setToken(token);
    }

    public FileServerType getServerType() {
        return allocation.getType();
    }

    private void setServerType(FileServerType serverType) {
        allocation.setType(serverType);
    }

    public void setServerType(String serverType) {
        try {
            // valueOf needs the exact constant name, such as mfs. An unknown name or null throws,
            // the error is logged, and the previous type stays.
            FileServerType type = FileServerType.valueOf(serverType);
            setServerType(type);
        } catch (Exception e) {
            Log.e(logTag, "Failed to set server type", e);
        }
    }

    public String getAccessKey() {
        return allocation.getAWSAccessKey();
    }

    public String getSecretKey() {
        return allocation.getASWSecretKey();
    }

    public String getBucketName() {
        return allocation.getASWBucketName();
    }
}
