/*
 * Loads a whole file from the app's bundled assets through the Context's AssetManager and returns
 * its text, turning any failure into a logged null.
 */
package com.elvavo.utils;

import android.content.Context;

import com.elvavo.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ElvavoAssetUtil {

    @Nullable
    public static String readAsset(@Nonnull Context context, @Nonnull String assetFileName) {
        InputStream is = null;
        // Any exception, including an asset name that does not exist, lands in the catch below, so
        // callers get null rather than an exception and must check for it.
        try {
            is = context.getAssets().open(assetFileName);
            // Reads the stream until it ends. The bytes are decoded as UTF-8.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = is.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), "UTF-8");
        } catch (Exception e) {
            Log.e("Error on opening country list JSON file - " + assetFileName, e);
            return null;
        } finally {
            // is stays null if open itself failed, so there is nothing to close; a close failure
            // is only logged and leaves the returned value unchanged.
            if (is != null) try {
                is.close();
            } catch (IOException e) {
                Log.e("Error on close JSON file - " + assetFileName, e);
            }
        }
    }
}
