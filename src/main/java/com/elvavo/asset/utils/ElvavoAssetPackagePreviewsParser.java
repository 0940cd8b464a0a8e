/*
 * Reads a package's "manifest.json" into an ElvavoAssetPackagePreviews and checks that each
 * preview icon it lists exists on disk. parseFolder reads a manifest that is already extracted.
 * parseItemPreviews first unzips an archive into the target folder, then parses it and reports the
 * outcome to an optional listener. Both paths go through parsePreviewJson, which deletes the
 * manifest whenever it returns null.
 */
package com.elvavo.asset.utils;

import com.elvavo.Log;
import com.elvavo.asset.IGetItemPreviewsListener;
import com.elvavo.asset.dto.IAssetPackagePreviews;
import com.elvavo.asset.dto.ElvavoAssetPackagePreviews;
import com.elvavo.json.ElvavoJson;
import com.elvavo.utils.ElvavoFileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ElvavoAssetPackagePreviewsParser implements IAssetPackagePreviewsParser {

    @Nullable
    @Override
    public IAssetPackagePreviews parseFolder(@Nonnull File extractFolder) {
        File manifestJsonFile = new File(extractFolder, manifestFileName); // "manifest.json"
        IAssetPackagePreviews assetPackagePreviews = null;
        // A folder without the manifest yields null without any read or deletion.
        if(manifestJsonFile.isFile())
            assetPackagePreviews = parsePreviewJson(manifestJsonFile);
        return assetPackagePreviews;
    }

    @Override
    public void parseItemPreviews(@Nonnull File itemPreviewZipFile,
                                  @Nonnull File targetFolder,
                                  @Nullable IGetItemPreviewsListener listener) {
        // Parsing runs only when unzipping reports success; otherwise the listener gets the source
        // and target paths in its failure message.
        boolean isOperateSuccess = ElvavoFileUtil.unzipZip(itemPreviewZipFile, targetFolder, 5);
        if (isOperateSuccess) {
            File previewJsonFile = new File(targetFolder, manifestFileName); // "manifest.json"
            // A null result covers a missing manifest, a parse error or a missing icon; the
            // listener cannot tell these apart.
            ElvavoAssetPackagePreviews assetPackagePreviews = parsePreviewJson(previewJsonFile);
            if (listener != null) {
                if (assetPackagePreviews == null)
                    listener.onFailed("Read \"manifest.json\" Failed!");
                else
                    listener.onFinished(assetPackagePreviews);
            }
        } else {
            if (listener != null)
                listener.onFailed("Unzip Failed from: " + itemPreviewZipFile + " to " + targetFolder);
        }
    }

    @Nullable
    public ElvavoAssetPackagePreviews parsePreviewJson(@Nonnull File previewJsonFile) {
        InputStream is = null;
        byte[] jsonBytes;
        ElvavoAssetPackagePreviews assetPackagePreviews = null;
        try {
            is = new FileInputStream(previewJsonFile);
            // The buffer is sized from available() and filled by a single read call.
            int size = is.available();
            jsonBytes = new byte[size];
            is.read(jsonBytes);
            is.close();

            // Bytes are decoded with the platform default charset.
            String strContent = new String(jsonBytes);
            assetPackagePreviews = ElvavoJson
                    .objectMapperWithNonNull()
                    .readValue(
                            strContent,
                            ElvavoAssetPackagePreviews.class);
            // The manifest's own directory becomes the icon folder before the loop asks for icon
            // paths.
            assetPackagePreviews.setIconFolder(previewJsonFile.getParentFile());
            for (int i = 0; i < assetPackagePreviews.size(); i++) {
                File iconFile = new File(assetPackagePreviews.getPreviewIconPath(i));
                // One missing icon rejects the whole manifest, and the loop stops at the first one
                // found.
                if (!iconFile.isFile()) {
                    Log.e("Some preview is missing! - " + iconFile.getAbsolutePath());
                    assetPackagePreviews = null;
                    break;
                }
            }
        } catch (Exception e) {
            // The result stays null when the failure comes before readValue returns.
            Log.e("Read \"manifest.json\" Failed", e);
        } finally {
            if (is != null) {
                try {
                    // Closing again covers exceptions thrown before the earlier close; closing an
                    // already closed FileInputStream has no effect.
                    is.close();
                } catch (IOException e) {
                    Log.e("Close \"manifest.json\" Failed", e);
                }
            }
        }
        if (assetPackagePreviews == null) {
            Log.w("Delete the preview JSON as it is invalid.");
            // Removing the rejected manifest means a later parseFolder on the same folder returns
            // null at the isFile check.
            previewJsonFile.delete();
        }
        return assetPackagePreviews;
    }

    /**
     * Shared by both entry points, so the name they look for always matches.
     */
    private static final String manifestFileName = "manifest.json";
}
