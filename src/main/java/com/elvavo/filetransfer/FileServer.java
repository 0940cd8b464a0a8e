package com.elvavo.filetransfer;

import android.support.annotation.NonNull;

import java.util.Locale;

public class FileServer {
    /**
     * Predefined file server upload 'store'. Used in calculating upload store path.
     */
    public enum Store {
        files("files/%s/", "application/octet-stream"),
        video("transcoding/%s/", "application/octet-stream"),
        /**
         * The only store with a specific MIME type; all others upload as application/octet-stream.
         */
        maaiime("profile/%s/video/", "video/mp4"),
        cover("profile/%s/cover/", "application/octet-stream"),
        profile("profile/%s/", "application/octet-stream");

        String path;
        String mimeType;

        Store(String path, String mimeType) {
            this.path = path;
            this.mimeType = mimeType;
        }

        public String getMimeType() {
            return mimeType;
        }

        /**
         * <p>Generate the upload store path</p>
         *
         * @param userJid the user's JID inserted into the path
         *
         * @return store path
         */
        public String genStorePath(@NonNull String userJid) {
            // e.g. files with JID "123@h" gives "files/123@h/". Arguments beyond the first are not
            // used by the single %s.
            return String.format(path, userJid, Locale.getDefault());
        }
    }
}
