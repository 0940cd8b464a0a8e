/*
 * Holds the paging markers of a result set: the first and last item ids, the index of the first
 * item and a count. parseXML builds one by walking a pull parser from the opening set tag to its
 * closing tag, and passes what it read to the constructor. The getters expose the values
 * read-only. Values missing from the XML stay null for the ids and -1 for the numbers.
 */
package org.jivesoftware.smack.packet;

import android.text.TextUtils;

import de.measite.smack.Log;

import org.xmlpull.v1.XmlPullParser;

public class ResultSetPacket {
    private static final String LOG_TAG = ResultSetPacket.class.getSimpleName();
    /**
     * Name of the element that parseXML starts and stops on; getRootTag also returns it.
     */
    private static String ROOT_TAG = "set";

    private String  firstItemId;
    private String lastItemId;
    /**
     * parseXML leaves this at -1 when the index attribute is absent or is not a number.
     */
    private int index;
    private int count;

    public ResultSetPacket(String firstItemId, String lastItemId, int index, int count) {
        this.firstItemId = firstItemId;
        this.lastItemId = lastItemId;
        this.index = index;
        this.count = count;
    }

    public static String getRootTag() {
        return ROOT_TAG;
    }

    public String getFirstItemId() {
        return firstItemId;
    }

    public String getLastItemId() {
        return lastItemId;
    }

    public int getIndex() {
        return index;
    }

    public int getCount() {
        return count;
    }


    /**
     * The parser must sit on the START_TAG of set when this is called; on any other element the
     * parser is not moved and null is returned. Example: <set><first
     * index="20">a</first><last>b</last><count>150</count></set> gives firstItemId a, lastItemId
     * b, index 20 and count 150. The loop ends at the closing set tag, whose name is compared
     * ignoring case, or at the end of the document.
     */
    public static ResultSetPacket parseXML(XmlPullParser parser) throws Exception {
        boolean done = false;
        String firstItemId = null;
        String lastItemId = null;
        int index = -1;
        int count = -1;
        ResultSetPacket resultSetPacket = null;
        String tagName = parser.getName();
        if (tagName.equals(ROOT_TAG)) {
            while (!done) {
                int eventType = parser.getEventType();
                if (XmlPullParser.START_TAG == eventType) {
                    String rootTagName = parser.getName();
                    switch (rootTagName) {
                        // The opening set tag is the first event seen on entry and needs no
                        // handling.
                        case "set":
                            break;
                        case "first":
                            // The index attribute must be read before nextText, which moves the
                            // parser off the start tag.
                            final String idxStr = parser.getAttributeValue(null, "index");
                            if (!TextUtils.isEmpty(idxStr)) {
                                try {
                                    index = Integer.parseInt(idxStr);
                                } catch (Exception ex) {
                                    Log.e(LOG_TAG, ex.toString(), ex);
                                }
                            }
                            // nextText leaves the parser on the </first> end tag, and the loop
                            // then steps past it.
                            firstItemId = parser.nextText();
                            break;
                        case "last":
                            lastItemId = parser.nextText();
                            break;
                        case "count":
                            final String countStr = parser.nextText();
                            if (!TextUtils.isEmpty(countStr)) {
                                try {
                                    count = Integer.parseInt(countStr);
                                } catch (Exception ex) {
                                    Log.e(LOG_TAG, ex.toString(), ex);
                                }
                            }
                            break;
                        // Unknown child elements are logged and skipped; the loop steps over their
                        // text and end tags without acting on them.
                        default:
                            Log.d(LOG_TAG, "NOT SUPPORTED XML TAG:" + rootTagName);
                            break;
                    }
                } else {
                    if (XmlPullParser.END_TAG == parser.getEventType()) {
                        if (parser.getName().equalsIgnoreCase(ROOT_TAG)) {
                            done = true;
                        }
                    } else if (XmlPullParser.END_DOCUMENT == eventType) {
                        done = true;
                    }
                }
                // Leave the parser on the closing tag once parsing is done
                if (!done) {
                    parser.next();
                }
            }
            // Built even when set had no children, in which case the ids are null and the numbers
            // are -1.
            resultSetPacket = new ResultSetPacket(firstItemId, lastItemId, index, count);
        }

        return  resultSetPacket;
    }
}
