/*
 * Extracts the part of a media file name that comes before the first MEDIA_TAG marker.
 */
package com.ellanix.tng.consumer.view.modern.rxchat;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChatHelper {
    public static final String MEDIA_TAG = "__chj__";
    private static final Pattern taskTagPattern = Pattern.compile("(.*?)" + ChatHelper.MEDIA_TAG + "(.*?)");
    /**
     * get task tag from file name
     */
    public static String getTaskTagFromFileName(String fileName) {
        String taskTag = null;
        Matcher matcher = taskTagPattern.matcher(fileName);

        // With lazy groups, "abc__chj__x.jpg" yields "abc"; without the marker, null is returned.
        if (matcher.find()) {
            taskTag = matcher.group(1);
        }

        return taskTag;
    }
}
