package com.data.ellanix.tng.consumer.cache;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * Reads and writes whole files as UTF-8 text, bytes or PNG bitmaps.
 */
public class FileManager {
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * Replaces the file's content, making missing parent folders; a null content leaves an empty
     * file.
     */
    public void writeToFile(File file, String content) throws IOException {
        OutputStream out = new FileOutputStream(makeParentDirs(file));
        try {
            if (content != null) {
                out.write(content.getBytes(UTF_8));
            }
        } finally {
            out.close();
        }
    }

    public void writeToFile(File file, Bitmap bitmap) throws IOException {
        OutputStream out = new FileOutputStream(makeParentDirs(file));
        try {
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                throw new IOException("cannot encode bitmap to " + file);
            }
        } finally {
            out.close();
        }
    }

    private static File makeParentDirs(File file) {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        return file;
    }

    public String readFileContent(File file) throws IOException {
        return new String(readBytesFromInputStream(new FileInputStream(file)), UTF_8);
    }

    /**
     * Reads the stream to its end and closes it.
     */
    public byte[] readBytesFromInputStream(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    public String readFromAssetsForStr(String fileName, Context context) throws IOException {
        return new String(readBytesFromInputStream(context.getAssets().open(fileName)), UTF_8);
    }
}
