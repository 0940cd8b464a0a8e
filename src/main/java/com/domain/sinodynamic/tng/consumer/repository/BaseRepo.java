/*
 * Declares the platform services that the domain layer relies on. These cover executors and
 * main-thread posting, logging, file, asset and zip access, cached tokens and language strings,
 * and web API calls. They also cover Base64 and bitmap helpers, shared preferences, native domain
 * settings and certificate reading. Only contracts are stated here, so each comment below goes by
 * parameter and return types.
 */
package com.domain.sinodynamic.tng.consumer.repository;

import com.domain.sinodynamic.tng.consumer.executor.PostExecutionThread;
import com.domain.sinodynamic.tng.consumer.executor.ThreadExecutor;
import com.domain.sinodynamic.tng.consumer.interfacee.Cache;
import com.domain.sinodynamic.tng.consumer.interfacee.VersionMgr;
import com.domain.sinodynamic.tng.consumer.json.JSONObject;
import com.domain.sinodynamic.tng.consumer.model.APIRequestEntity;
import com.domain.sinodynamic.tng.consumer.model.APIResultEntity;
import com.domain.sinodynamic.tng.consumer.model.BitmapWrapper;
import com.domain.sinodynamic.tng.consumer.model.db.query.Queryable;
import com.domain.sinodynamic.tng.consumer.net.http.block.Uri;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.PublicKey;
import java.text.DateFormat;
import java.util.Map;

import rx.Observable;

public interface BaseRepo {
    /**
     * Supplies the default executor, and the getters below give the two post-execution targets,
     * background and main, for callers to choose between.
     */
    ThreadExecutor getDefaultThreadExecutor();

    PostExecutionThread getDefaultBackgroundThread();

    PostExecutionThread getDefaultMainThread();

    /**
     * @param text       the msg being logged
     * @param domainName
     */
    void loge(String text, String domainName);

    /**
     * Siblings of loge, taking the same text and domain-name pair.
     */
    void logd(String text, String domainName);

    void logi(String text, String domainName);

    void logw(String text, String domainName);

    /**
     * Post a {@link Runnable} to main thread, usually it's UI thread
     *
     * @param runnable the task to be complete
     */
    void postToMainThread(Runnable runnable);

    /**
     * Post a {@link Runnable} to main thread, usually it's UI thread
     *
     * @param delayInMillis sleep time, after which the task become an immediate task
     */
    void postDelayedToMainThread(Runnable runnable, int delayInMillis);

    String getEncodeAlgorithm(String algorithm);

    /**
     * Variant of getEncodeAlgorithm that also receives block mode and padding names along with the
     * algorithm.
     */
    String getEncodeAlgorithmBlockModePadding(String algorithm, String blockMode, String padding);

    String getFilePath(String key);

    void saveFilePath(String key, String path);

    File getPCIPhotoDir();

    Cache getCache();

    String getTokenCache();

    void saveTokenCache(String token);

    String getLanguageENCache();

    String getLanguageTCCache();

    String getLanguageSCCache();

    /**
     * These save methods return a boolean result, unlike saveTokenCache, which returns nothing.
     */
    boolean saveLanguageENCache(String str);

    boolean saveLanguageTCCache(String str);

    boolean saveLanguageSCCache(String str);

    /**
     * @param url      the url from which to download the file
     * @param destPath
     */
    boolean downloadUnzipDeleteZip(String url, String destPath);

    /**
     * Same as downloadUnzipDeleteZip plus a categoryKey argument.
     */
    boolean downloadUnzipDeleteZipUpdateVersion(String url, String destPath, String categoryKey);

    /**
     * @param url      the url from which to download the file
     * @param destPath The path of the destination file
     */
    boolean downloadTo(String url, File destPath);

    boolean clearAfterLogoutAPICall(Object response);

    /**
     * @param request {@link APIRequestEntity}
     * @return {@link APIResultEntity}
     */
    APIResultEntity webAPIRequest(APIRequestEntity request);

    Queryable getContentResolverQuerable();

    /**
     * Takes a request and two String keys, and returns the same APIResultEntity type as
     * webAPIRequest.
     */
    APIResultEntity getCacheOrWebAPIRequest(APIRequestEntity versionRequest, String metaKey, String shouldCacheKey);

    APIResultEntity httpGet(String url, String taskName);

    void deleteFile(File compressedFile);

    /**
     * Receives both the source and the target file and returns a File.
     */
    File compressedVideo(File originVideoFile, File targetVideoFile);

    long getVideoDuration(File uri);

    long getMediaDuration(File uri);

    /**
     * The Base64 helpers come in pairs. encode and decode take bytes or a String and return bytes,
     * while the last two convert between a String and bytes.
     */
    byte[] encodeBase64(byte[] data);

    byte[] encodeBase64String(String data);

    byte[] decodeBase64(byte[] data);

    byte[] decodeBase64String(String data);

    byte[] decodeFromStringBase64(String data);

    String encodeToStringBase64(byte[] data);

    /**
     * Bitmap helpers pass images as BitmapWrapper, so none of these signatures names a platform
     * image class.
     */
    BitmapWrapper createVideoThumbnail(String videoUri);

    BitmapWrapper getBitmapFromUri(Uri bitmapUri);

    BitmapWrapper decodeByteArray(byte[] data);

    BitmapWrapper fromPathToBitmap(String path);

    BitmapWrapper generateThumbnail(BitmapWrapper bitmap);

    File writeBitmapToFile(BitmapWrapper bmp, File outFile);

    String insertBitmapToMediaStore(BitmapWrapper bmp, String title, String description);

    String encodeBitmapToBase64(BitmapWrapper bmp);

    boolean copyAssetFile(String fromFile, String toFile);

    boolean unzipFile(String fromZip, String destFolderPath);

    /**
     * Overload of the String form, taking File objects for the archive and the destination folder.
     */
    boolean unzipFile(File fromZip, File destFolder);

    boolean unzipAssetFile(String fromZip, String destPath);

    /**
     * Overload pair with the byte[] version further down: this one reads orientation through a
     * Uri, and the other reads it from image bytes in memory.
     */
    int getImageExifOrientation(Uri uri);

    /**
     * Returns a boxed Boolean, so unboxing a null result into boolean would throw
     * NullPointerException.
     */
    Boolean isOnline();

    void saveStringToFile(String content, String fileName, String dir) throws IOException;

    String readStringFromFile(File file) throws IOException;

    String readStringFromAssetFile(String fileName);

    /**
     * The three get/set pairs are overloaded by value type, and the defVal type picks the getter.
     * A bare null literal as defVal therefore matches all three and fails to compile.
     */
    Boolean getSharedPreferences(String key, Boolean defVal);

    String getSharedPreferences(String key, String defVal);

    Long getSharedPreferences(String key, Long defVal);

    void setSharedPreferences(String key, Boolean val);

    void setSharedPreferences(String key, String val);

    void setSharedPreferences(String key, Long val);

    /**
     * The answer comes to subscribers of the returned rx Observable, not as a plain return value.
     */
    Observable<Boolean> needUpdate(String url);

    Object turnToDroidJSONObject(JSONObject json);

    String genCRC32(String data);

    /**
     * @param contentToBeProtected
     * @param w
     * @param h
     */
    Object genBarQRCode(String contentToBeProtected, int w, int h);

    /**
     * Varargs, so any number of attribute names may be passed, including none.
     */
    Map<String, String> getExifAttributes(InputStream stream, String... attributeNames);

    int getImageExifOrientation(byte[] mediaBytes);

    String getMediaStoragePath(Uri selectedVideoUri);

    String fromURIToBase64Str(Uri selectedImageUri);

    byte[] readBytesFromFile(File file) throws IOException;

    APIResultEntity apiGet(String cmd, String[] arguments);

    /**
     * Differs from apiGet only by the extra input string after the command and argument array.
     */
    APIResultEntity apiPost(String cmd, String[] arguments, String input);

    void ndkSetDomain(String domain);

    void ndkSetFriendDomain(String domain);

    void ndkSetRoute(String route);

    String ndkGetDomainName();

    PublicKey readCertificateFromCer(String certName);

    /**
     * Unlike readCertificateFromCer, takes no name, so the implementation alone decides which PEM
     * source is read.
     */
    PublicKey readCertificateFromPem();

    boolean isDebug();

    VersionMgr getVersionMgr();

    String qrCodeScan(Uri mediaUri);

    void freePtr(long ptr);

    DateFormat getYYMMDDHHMMSSDateFormat();

    String getLanguageFromNativeJson(String nativeJson, String versionRequest);

    String getDeviceId();
}
