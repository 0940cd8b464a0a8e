/*
 * Describes an outgoing file message and writes it into the message's stored fields. The Builder
 * takes a required file source plus an optional preview source, mime type, processing flag and
 * attributes. applyContentToMessage resolves a missing mime type and makes a preview either from
 * the given preview source or from a generator chosen by mime type. It encodes the preview's
 * thumbnail into the embedded data under a temporary cid and builds the embedded file with name,
 * size and duration. After the upload, FileMessageSender replaces that cid and fills in the
 * remaining embedded file fields.
 */
package com.elvavo.chat.outgoing.file;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.common.base.Preconditions;
import com.elvavo.chat.message.IM800Message;
import com.elvavo.chat.message.ElvavoMessage;
import com.elvavo.chat.outgoing.M800MessageContent;
import com.elvavo.chat.outgoing.M800Source;
import com.elvavo.chat.outgoing.MessageConfigs;
import com.elvavo.chat.outgoing.OutgoingMessageModule;
import com.elvavo.chat.packet.element.EmbeddedData;
import com.elvavo.chat.packet.element.EmbeddedFile;
import com.elvavo.filetransfer.M800ImageCacheManager;
import com.elvavo.filetransfer.M800MessageFileManager;
import com.elvavo.utils.M800BitmapHelper;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class M800FileContent extends M800MessageContent {
    private final static String TAG = M800FileContent.class.getSimpleName();

    private M800Source fileSource;
    private M800Source previewImageSource;
    private String mimeType;
    /**
     * Starts as an empty map rather than null, so getAttributes always has a map to wrap.
     */
    private Map<String, String> attributes = Collections.emptyMap();
    private boolean shouldProcessFile;

    public M800Source getFileSource() {
        return fileSource;
    }

    public String getMimeType() {
        return mimeType;
    }

    public Map<String, String> getAttributes() {
        // A read-only view; the builder has already copied the caller's map.
        return Collections.unmodifiableMap(attributes);
    }

    public M800Source getPreviewImageSource() {
        return previewImageSource;
    }

    public boolean shouldProcessFile() {
        return shouldProcessFile;
    }

    @Override
    public void applyContentToMessage(ElvavoMessage elvavoMessage, OutgoingMessageModule module) {
        super.applyContentToMessage(elvavoMessage, module);

        elvavoMessage.setContentType(IM800Message.MessageContentType.file);
        elvavoMessage.setLocalPathForMedia(fileSource.getPath());
        elvavoMessage.setShouldProcessMedia(shouldProcessFile);

        // The derived mime type is stored on this content, so getMimeType returns it after this
        // call; it also picks the preview generator below.
        if (mimeType == null || mimeType.isEmpty()) {
            mimeType = module.getMimeTypeRetriver().getMimeType(fileSource);
        }

        // Generate EmbeddedData
        MessageConfigs messageConfigs = module.getMessageConfigs();
        FileConfigs fileConfigs = module.getFileConfigs();
        M800MessageFileManager fileMessageManager = module.getFileMessageManager();
        M800ImageCacheManager imageFileManager = module.getImageCacheManager();
        M800BitmapHelper imageHelper = module.getBitmapHelper();

        File previewImageFile = null;
        if (previewImageSource != null) {
            // Use specific preview image
            int previewImageSize = fileConfigs.getMaxPreviewDimension();
            Bitmap previewImage = imageHelper.decodeSampledBitmapFromSource(
                    previewImageSource, previewImageSize, previewImageSize);
            // A caching failure leaves previewImageFile null, so the embedded data is built with
            // null data.
            try {
                previewImageFile = imageFileManager.cacheImage(
                        elvavoMessage.getMessageId(), "previews", previewImage);
            } catch (M800ImageCacheManager.CacheException e) {
                // Ignored, the message is sent without preview image
            }

        } else {
            // Generate preview image according to the mime type
            previewImageFile = module.getPreviewImageGeneratorProvider().getFileHandlerByMimeType(mimeType).generatePreviewImage(
                    elvavoMessage.getMessageId(), fileSource);
        }

        // Encode the thumbnail of the preview image as data for embedded data
        String compressedPreviewImage = null;
        if (previewImageFile != null) {
            // The preview file is replaced by its thumbnail, and that thumbnail is what gets
            // encoded into the embedded data.
            previewImageFile = fileMessageManager.generateThumbnailImage(
                    elvavoMessage.getMessageId(), new M800FileSource(previewImageFile));
            compressedPreviewImage = imageHelper.encodeBitmapToString(new M800FileSource(previewImageFile));
        }

        long fileSize  = fileSource.getLength();
        EmbeddedData embeddedData = new EmbeddedData();
        embeddedData.setType(mimeType);
        // A temporary cid from the configs; FileMessageSender.updateEmbeddedFile overwrites it
        // with the server's fileId after the upload.
        embeddedData.setCid(messageConfigs.getEmbeddedDataTempCid());
        embeddedData.setMaxAge(messageConfigs.getEmbeddedDataMaxAge());
        // A size of zero or less stays unset, which covers M800UriSource's -1 for an unknown
        // length.
        if (fileSize > 0) {
            embeddedData.setFileSize(fileSize);
        }
        embeddedData.setData(compressedPreviewImage);
        elvavoMessage.setEmbeddedData(embeddedData);

        // Generate EmbeddedFile
        EmbeddedFile embeddedFile = new EmbeddedFile();
        embeddedFile.setMimeType(mimeType);
        embeddedFile.setName(fileSource.getName());
        if (fileSize > 0) {
            embeddedFile.setSize(fileSize);
        }

        // Obtain duration of the file
        MediaDataRetriver retriver = module.getMediaDataRetriverFactory().createMediaDataRetriver();
        // The retriever is released right after the duration is read; a duration of zero or less
        // is not stored.
        retriver.setSource(fileSource);
        float duration = retriver.getDuration();
        retriver.release();

        if (duration > 0) {
            embeddedFile.setDuration(duration);
        }

        elvavoMessage.setEmbeddedFile(embeddedFile);
    }

    @Override
    public boolean isTextOnly() {
        return false;
    }

    public static class Builder extends BaseBuilder<M800FileContent, Builder> {

        public Builder() {
            super(new M800FileContent());
        }

        public Builder setFileSource(@NonNull M800Source fileSource) {
            content.fileSource = fileSource;
            return this;
        }

        public Builder setPreviewImageSource(@Nullable M800Source previewImageSource) {
            content.previewImageSource = previewImageSource;
            return this;
        }

        public Builder setMimeType(@Nullable String mimeType) {
            content.mimeType = mimeType;
            return this;
        }

        public Builder setShouldProcessFile(boolean shouldProcessFile) {
            content.shouldProcessFile = shouldProcessFile;
            return this;
        }

        public Builder setAttributes(@Nullable Map<String, String> attributes) {
            if (attributes != null) {
                // A null map keeps the current attributes. A non-null map is copied, so later
                // changes by the caller do not reach the content.
                content.attributes = new HashMap<>(attributes);
            }
            return this;
        }

        @Override
        protected void validate() {
            super.validate();

            // Only the file source is required; a missing one fails validation with
            // NullPointerException.
            Preconditions.checkNotNull(content.fileSource);
        }
    }
}
