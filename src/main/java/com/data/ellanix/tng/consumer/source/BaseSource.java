/*
 * Implements the Android side of the repository interface: network calls go to APIImpl and are
 * mapped back into domain entities, web requests can be served from a version-checked string
 * cache, remote archives are downloaded, unzipped and version-tracked, and Android services for
 * bitmaps, media, EXIF, Base64, logging and cipher names are wrapped behind plain types. Most
 * methods delegate either to singletons captured in the constructor (HybridCache, TNGVersionMgr,
 * TNGFilePathMgr, the main-thread Handler) or to a Context fetched from RefSingleton at call time.
 * The HybridCache is the shared state: its WebStrStore entries are trusted only while the version
 * manager reports no update for the matching meta key, and logout clears its session objects.
 * Downloads pass through a randomly named temp file in permanent storage before being extracted.
 */
package com.data.ellanix.tng.consumer.source;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.media.ExifInterface;
import android.util.Base64;
import android.util.Log;

import com.data.ellanix.tng.consumer.cache.FileManager;
import com.data.ellanix.tng.consumer.cache.HybridCache;
import com.data.ellanix.tng.consumer.cache.PermanentStorage;
import com.data.ellanix.tng.consumer.crypto.HashUtils;
import com.data.ellanix.tng.consumer.entity.APIResult;
import com.data.ellanix.tng.consumer.entity.mapper.APIRequestMapper;
import com.data.ellanix.tng.consumer.entity.mapper.APIResultMapper;
import com.data.ellanix.tng.consumer.model.BitmapWrapperImpl;
import com.data.ellanix.tng.consumer.model.db.query.ContentResolverQueryable;
import com.data.ellanix.tng.consumer.net.MyNDK;
import com.data.ellanix.tng.consumer.net.api.APIImpl;
import com.data.ellanix.tng.consumer.net.http.client.AndroidHttpClient;
import com.data.ellanix.tng.consumer.util.AndroidMediaStoreUtils;
import com.data.ellanix.tng.consumer.util.DataUtil;
import com.data.ellanix.tng.consumer.util.RefSingleton;
import com.data.ellanix.tng.consumer.util.TNGFilePathMgr;
import com.data.ellanix.tng.consumer.util.TNGVersionMgr;
import com.data.ellanix.tng.consumer.util.Tools;
import com.data.ellanix.tng.consumer.util.video.MediaUtils;
import com.domain.sinodynamic.tng.consumer.constants.CommonPaths;
import com.domain.sinodynamic.tng.consumer.exception.NoSuchKeyException;
import com.domain.sinodynamic.tng.consumer.executor.PostExecutionThread;
import com.domain.sinodynamic.tng.consumer.executor.ThreadExecutor;
import com.domain.sinodynamic.tng.consumer.interfacee.Cache;
import com.domain.sinodynamic.tng.consumer.interfacee.VersionMgr;
import com.domain.sinodynamic.tng.consumer.interfacee.store.WebStrStore;
import com.domain.sinodynamic.tng.consumer.json.JSONException;
import com.domain.sinodynamic.tng.consumer.json.JSONObject;
import com.domain.sinodynamic.tng.consumer.model.APIRequestEntity;
import com.domain.sinodynamic.tng.consumer.model.APIResultEntity;
import com.domain.sinodynamic.tng.consumer.model.BitmapWrapper;
import com.domain.sinodynamic.tng.consumer.model.db.query.Queryable;
import com.domain.sinodynamic.tng.consumer.net.http.block.Uri;
import com.domain.sinodynamic.tng.consumer.other.AppBuildConfig;
import com.domain.sinodynamic.tng.consumer.repository.BaseRepo;
import com.domain.sinodynamic.tng.consumer.util.Md5Util;
import com.domain.sinodynamic.tng.consumer.util.TextUtils;
import com.domain.sinodynamic.tng.consumer.util.generic.ObjKeys;
import com.dradatro.libpciframework.PCIFramework;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.PublicKey;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import rx.Observable;

import timber.log.Timber;

public class BaseSource implements BaseRepo {

    /**
     * Protected so subclasses reach the same HybridCache singleton that supplies the web string
     * store, shared preferences, token and language files used below.
     */
    protected HybridCache cache;
    /**
     * Handed out as the same instance by getYYMMDDHHMMSSDateFormat; SimpleDateFormat keeps parse
     * state internally, so callers on different threads share it.
     */
    private DateFormat dateTimeFormat;
    private AndroidHttpClient httpClient;
    private PermanentStorage permanentStorage;
    private Handler mainHandler;
    private TNGVersionMgr versionMgr;
    private TNGFilePathMgr filePathMgr;
    /**
     * The three format templates are filled with a digit in getEncodeAlgorithmBlockModePadding to
     * build padding names.
     */
    private String paddingFormat;
    private String oaepDigestFormat;
    private String mgfPaddingFormat;
    /**
     * Parsed native language file, loaded lazily by getLanguageFromNativeJson and kept for later
     * lookups; stays null until a parse succeeds.
     */
    private JSONObject nativeLangJson;

    protected BaseSource() {
        this.dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        this.httpClient = AndroidHttpClient.getDefaultClient();
        this.cache = HybridCache.getInstance();
        // Permanent storage is taken from the same cache, so the temp directory used for downloads
        // belongs to that cache's storage.
        this.permanentStorage = this.cache.getPCache();
        this.mainHandler = RefSingleton.getInstance().getMainThreadHandler();
        this.versionMgr = TNGVersionMgr.getMgr();
        this.filePathMgr = TNGFilePathMgr.getInstance();
        this.paddingFormat = "PKCS%sPadding";
        this.oaepDigestFormat = "OAEPWITHSHA%s";
        this.mgfPaddingFormat = "MGF%sPADDING";

    }

    @Override
    public boolean isDebug() {
        return false;
    }

    @Override
    public void ndkSetDomain(String d) {
        MyNDK.setDomain(d);
    }

    @Override
    public void ndkSetFriendDomain(String d) {
        MyNDK.setFriendDomain(d);
    }

    @Override
    public void ndkSetRoute(String route) {
        MyNDK.setRoute(route);
    }

    /**
     * Maps a domain containing "GZ_DEV" to "DEV" and one containing "PRO_PROD" to "PERPRO"; the
     * first match wins and any other value is returned unchanged.
     */
    @Override
    public String ndkGetDomainName() {
        String ndkDomain = MyNDK.getDomain();
        if (ndkDomain.contains("GZ_DEV")) {
            ndkDomain = "DEV";
        } else if (ndkDomain.contains("PRO_PROD")) {
            ndkDomain = "PERPRO";
        }
        return ndkDomain;
    }

    @Override
    public Boolean isOnline() {
        return null;
    }

    @Override
    public Observable<Boolean> needUpdate(String url) {
        boolean b = Math.random() > 0.5f;
        return Observable.just(b);
    }

    @Override
    public APIResultEntity httpGet(String url, String taskName) {
        return APIResultMapper.turn(APIImpl.httpGet(url, taskName));
    }

    @Override
    public APIResultEntity apiGet(String cmd, String[] arguments) {
        return APIResultMapper.turn(APIImpl.apiGet(cmd, arguments));
    }

    @Override
    public APIResultEntity apiPost(String cmd, String[] arguments, String input) {
        return APIResultMapper.turn(APIImpl.apiPost(cmd, arguments, input));
    }

    @Override
    public APIResultEntity webAPIRequest(APIRequestEntity request) {
        return APIResultMapper.turn(APIImpl.webAPIRequest(request));
    }

    /**
     * Returns a cached response when allowed, otherwise hits the network, and marks the entity
     * with tag "updated" = "true" only when a fresh response was obtained. Example: with both keys
     * set, no pending update and a stored string, the cached copy comes back flagged fromCache
     * with updated "false"; if an update is pending, a response whose JSON status is "success"
     * bumps the version, is stored under cacheKey and is tagged "true".
     */
    @Override
    public APIResultEntity getCacheOrWebAPIRequest(APIRequestEntity request, String metaKey, String cacheKey) {
        APIResultEntity resultEntity;
        boolean isMetaKeyNullThenNoCache = TextUtils.isEmpty(metaKey);
        boolean isCacheKeyNullThenNoCache = TextUtils.isEmpty(cacheKey);
        // Either key empty means the result cannot be versioned or stored, so the network result
        // is returned tagged "true" without touching the store.
        if (isMetaKeyNullThenNoCache || isCacheKeyNullThenNoCache) {
            resultEntity = this.webAPIRequest(request).setTag("updated", Boolean.TRUE.toString());
        } else {
            boolean dbExistsVersion = true;
            WebStrStore webStrStore = this.cache.getWebStrStore();
            // The store is read only while the version for metaKey is current; a cache miss here
            // falls through to the network just like a pending update.
            if (!this.versionMgr.needUpdate(metaKey)) {
                String cachedStr = webStrStore.getStr(cacheKey, ((String) null));
                if (cachedStr != null) {
                    // Rebuilds a full API result from the stored raw string so callers get the
                    // same entity shape as a live response.
                    APIResult cachedAPIResult = APIImpl.makeAPIResult(APIRequestMapper.turn(request), cachedStr);
                    cachedAPIResult.getStrData().setFromCache(true);
                    resultEntity = APIResultMapper.turn(cachedAPIResult).setTag("updated",
                            Boolean.FALSE.toString());
                    return resultEntity;
                }
            }
            resultEntity = this.webAPIRequest(request);
            if (resultEntity.getStrData() == null) {
                dbExistsVersion = false;
            } else {
                try {
                    // Only a response whose JSON "status" equals "success" (any case) is cached; a
                    // missing body, another status or unparseable JSON leaves the store untouched
                    // and tags the result "false".
                    if (!"success".equalsIgnoreCase(new JSONObject(resultEntity.getStrData().getValue()).getString
                            ("status"))) {
                        dbExistsVersion = false;
                    } else {
                        // The version is bumped before the string is stored, so an unknown metaKey
                        // throws NoSuchKeyException here and nothing is written to the store.
                        this.versionMgr.updateVersionThrowOnKeyNotFound(metaKey);
                        webStrStore.put(cacheKey, resultEntity.getStrData().getValue());
                        resultEntity.setTag("updated", Boolean.TRUE.toString());
                    }
                } catch (NoSuchKeyException | JSONException e) {
                    dbExistsVersion = false;
                }
            }

            if (!dbExistsVersion) {
                resultEntity.setTag("updated", Boolean.FALSE.toString());
            }
        }

        return resultEntity;
    }

    @Override
    public void saveStringToFile(String content, String fileName, String dir) throws IOException {
        this.cache.saveStringToFile(content, fileName, dir);
    }

    @Override
    public void setSharedPreferences(String key, String val) {
        this.cache.setSharedPreferences(key, val);
    }

    @Override
    public String getSharedPreferences(String key, String defVal) {
        return this.cache.getSharedPreferences(key, defVal);
    }

    @Override
    public void setSharedPreferences(String key, Boolean val) {
        this.cache.setSharedPreferences(key, val);
    }

    @Override
    public Boolean getSharedPreferences(String key, Boolean defVal) {
        return this.cache.getSharedPreferences(key, defVal);
    }

    @Override
    public void setSharedPreferences(String key, Long val) {
        this.cache.setSharedPreferences(key, val);
    }

    @Override
    public Long getSharedPreferences(String key, Long defVal) {
        return this.cache.getSharedPreferences(key, defVal);
    }

    @Override
    public void saveTokenCache(String token) {
        cache.saveToken(token);
    }

    @Override
    public String getTokenCache() {
        return cache.getToken();
    }

    @Override
    public void postToMainThread(Runnable r) {
        Handler mainHandler = this.mainHandler;
        mainHandler.post(r);
    }

    @Override
    public void postDelayedToMainThread(Runnable r, int delay) {
        mainHandler.postDelayed(r, ((long) delay));
    }

    /**
     * Each language save/get pair turns an IOException into false or null, so callers see a plain
     * failure value instead of an exception.
     */
    @Override
    public boolean saveLanguageENCache(String content) {
        boolean successful;
        try {
            this.cache.saveENLanguageFile(content);
            successful = true;
        } catch (IOException e) {
            e.printStackTrace();
            successful = false;
        }
        return successful;
    }

    @Override
    public String getLanguageENCache() {
        String enLanguage;
        try {
            enLanguage = this.cache.getENLanguageFileCache();
        } catch (IOException e) {
            e.printStackTrace();
            enLanguage = null;
        }
        return enLanguage;
    }

    @Override
    public boolean saveLanguageTCCache(String content) {
        boolean successful;
        try {
            this.cache.saveTCLanguageFile(content);
            successful = true;
        } catch (IOException e) {
            e.printStackTrace();
            successful = false;
        }
        return successful;
    }

    @Override
    public String getLanguageTCCache() {
        String tcLanguage;
        try {
            tcLanguage = this.cache.getTCLanguageFileCache();
        } catch (IOException e) {
            e.printStackTrace();
            tcLanguage = null;
        }
        return tcLanguage;
    }

    @Override
    public boolean saveLanguageSCCache(String content) {
        boolean successful;
        try {
            this.cache.saveSCLanguageFile(content);
            successful = true;
        } catch (IOException e) {
            e.printStackTrace();
            successful = false;
        }
        return successful;
    }

    @Override
    public String getLanguageSCCache() {
        String scLanguage;
        try {
            scLanguage = this.cache.getSCLanguageFileCache();
        } catch (IOException e) {
            e.printStackTrace();
            scLanguage = null;
        }
        return scLanguage;
    }

    @Override
    public boolean downloadTo(String urlStr, File toFile) {
        return this.httpClient.downloadFile(urlStr, toFile.getPath());
    }

    /**
     * Downloads into a temp file named by the MD5 hex of 32 random bytes, so separate calls do not
     * write to the same path. A failed download returns false before any unzip; after unzipping,
     * the zip is deleted whatever the unzip result was.
     */
    @Override
    public boolean downloadUnzipDeleteZip(String urlStr, String unzipFolder) {
        File file = new File(this.permanentStorage.getTempDir(), Md5Util.md5Hex(DataUtil.generate32RandomBytes()));
        File folder = new File(unzipFolder);
        if (!this.httpClient.downloadFile(urlStr, file.getAbsolutePath())) {
            return false;
        }
        boolean result = this.unzipFile(file, folder);
        file.delete();
        return result;
    }

    /**
     * Downloads only when the version manager reports an update for versionField or the target
     * folder is missing; otherwise returns true with no network use. The version is recorded only
     * after a successful download and unzip, so a failed attempt is tried again on the next call.
     */
    @Override
    public boolean downloadUnzipDeleteZipUpdateVersion(String urlStr, String unzipFolder, String versionField) {
        boolean isSuccess;
        TNGVersionMgr versionMgr = TNGVersionMgr.getMgr();
        Timber.d("version.needUpdate: %s versionType: %s fileExists: %s", Boolean.valueOf(versionMgr.needUpdate(versionField)), versionField, Boolean.valueOf(new File(unzipFolder).exists()));
        if (versionMgr.needUpdate(versionField) || !new File(unzipFolder).exists()) {
            isSuccess = this.downloadUnzipDeleteZip(urlStr, unzipFolder);
            if (isSuccess) {
                versionMgr.updateVersion(versionField, versionMgr.getLatestVersion(versionField));
            }
        } else {
            isSuccess = true;
        }
        return isSuccess;
    }

    @Override
    public void saveFilePath(String filePath, String content) {
        this.filePathMgr.saveFilePath(filePath, content);
    }

    @Override
    public String getFilePath(String filePath) {
        return this.filePathMgr.getFilePath(filePath);
    }

    @Override
    public Object genBarQRCode(String data, int width, int height) {
        return Tools.genBarQrCode(data, width, height, true);
    }

    @Override
    public Cache getCache() {
        return this.cache;
    }

    @Override
    public VersionMgr getVersionMgr() {
        return this.versionMgr;
    }

    @Override
    public DateFormat getYYMMDDHHMMSSDateFormat() {
        return this.dateTimeFormat;
    }

    /**
     * Deletes depth-first so each directory is empty before its own delete runs, since File.delete
     * does not remove a non-empty directory. listFiles returns null for unreadable directories,
     * which are then only attempted, and delete results are ignored.
     */
    private void deleteRecursively(File file) {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                int size = files.length;
                for (int i = 0; i < size; i++) {
                    this.deleteRecursively(files[i]);
                }
            }
        }

        file.delete();
    }

    @Override
    public void deleteFile(File f) {
        this.deleteRecursively(f);
    }

    @Override
    public boolean unzipFile(File zipFile, File toFolder) {
        return this.unzipFile(zipFile.getAbsolutePath(), toFolder.getAbsolutePath());
    }

    /**
     * Returns false only when ZipException or IOException is thrown; an archive that
     * isValidZipFile rejects is skipped without extraction and true is still returned.
     */
    @Override
    public boolean unzipFile(String zipFilePath, String toFolder) {
        boolean isSuccess = true;
        try {
            File targetFile = new File(toFolder);
            if (!targetFile.exists()) {
                targetFile.mkdirs();
            }

            // Whatever was at the target path is deleted before extraction, so the folder ends up
            // holding only the archive's entries.
            this.deleteRecursively(targetFile);
            ZipFile zipFile = new ZipFile(zipFilePath);
            if (zipFile.isValidZipFile()) {
                // Every entry name is checked before extractAll, so one bad entry aborts the whole
                // archive and no file from it is written.
                for (Object header : zipFile.getFileHeaders()) {
                    String entryName = ((FileHeader) header).getFileName();
                    if (!isInsideFolder(targetFile, entryName)) {
                        throw new ZipException("zip entry outside target folder: " + entryName);
                    }
                }
                zipFile.extractAll(toFolder);
            }
        } catch (ZipException e) {
            e.printStackTrace();
            isSuccess = false;
        } catch (IOException e) {
            e.printStackTrace();
            isSuccess = false;
        }

        return isSuccess;
    }

    /**
     * Resolves both paths canonically so "..", "." and symlinks are collapsed before comparing.
     * Example: folder /data/x with entry "../y.txt" resolves to /data/y.txt, which lacks the
     * "/data/x/" prefix and fails; "a/b.txt" gives /data/x/a/b.txt and passes. Appending the
     * separator stops a sibling like /data/xy from matching /data/x.
     */
    private static boolean isInsideFolder(File folder, String entryName) throws IOException {
        String base = folder.getCanonicalPath();
        String target = new File(folder, entryName).getCanonicalPath();
        return target.equals(base) || target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }

    /**
     * Copies the asset into the cache folder and unzips from there; unzipFile's result is not
     * checked, so true means the copy step did not throw.
     */
    @Override
    public boolean unzipAssetFile(String assetFileName, String toFolder) {
        boolean isSuccess = true;
        try {
            File cacheDir = Tools.copyAssetToCacheFolder(RefSingleton.getInstance().getContext(), assetFileName);
            this.unzipFile(cacheDir.getAbsolutePath(), toFolder);
        } catch (Exception e) {
            e.printStackTrace();
            isSuccess = false;
        }
        return isSuccess;
    }

    @Override
    public boolean copyAssetFile(String assetFileName, String toFolder) {
        return Tools.copyAssetFile(RefSingleton.getInstance().getContext(), toFolder, assetFileName);
    }

    /**
     * Uses non-short-circuit & so all eight removals run even when an earlier one fails; the
     * result is true only if every removal succeeded. The token is evicted as well, but that
     * outcome does not affect the return value.
     */
    @Override
    public boolean clearAfterLogoutAPICall(Object result) {
        boolean isClearHmCouponMapSuccess = cache.removeObj(ObjKeys.KEY_HM_COUPON_MAP);
        boolean isClearHmTicketMapSuccess = cache.removeObj(ObjKeys.KEY_HM_TICKET_MAP);
        boolean isClearBusPassStatusStringSuccess = cache.removeObj(ObjKeys.KEY_BUS_PASS_STATUS);
        boolean isClearPaymentSettingSuccess = cache.removeObj(ObjKeys.KEY_PAYMENT_SETTING);

        cache.evictToken();

        boolean isClearBusPassQRCodeListSuccess = cache.removeObj(ObjKeys.KEY_BUS_PASS_QR_CODE_LIST);
        boolean isClearNormalPaymentQRCodeListSuccess = cache.removeObj(ObjKeys.KEY_NORMAL_PAYMENT_QR_CODE_LIST);
        boolean isClearQuickPaymentQRCodeListSuccess = cache.removeObj(ObjKeys.KEY_QUICK_PAYMENT_QR_CODE_LIST);
        boolean isClearWalletListSuccess = cache.removeObj(ObjKeys.KEY_WALLETS);
        return (((((isClearHmCouponMapSuccess & isClearHmTicketMapSuccess) & isClearBusPassStatusStringSuccess)
                & isClearPaymentSettingSuccess) & isClearBusPassQRCodeListSuccess) & isClearNormalPaymentQRCodeListSuccess) & isClearQuickPaymentQRCodeListSuccess & isClearWalletListSuccess;
    }

    /**
     * Converts by serialising and reparsing: null input gives an empty org.json object, a parse
     * failure gives null.
     */
    @Override
    public Object turnToDroidJSONObject(JSONObject jsonObject) {
        org.json.JSONObject result;
        if (jsonObject == null) {
            result = new org.json.JSONObject();
        } else {
            try {
                result = new org.json.JSONObject(jsonObject.toString());
            } catch (org.json.JSONException e) {
                e.printStackTrace();
                result = null;
            }
        }

        return result;
    }

    @Override
    public ThreadExecutor getDefaultThreadExecutor() {
        return null;
    }

    @Override
    public PostExecutionThread getDefaultBackgroundThread() {
        return null;
    }

    @Override
    public PostExecutionThread getDefaultMainThread() {
        return null;
    }

    @Override
    public BitmapWrapper fromPathToBitmap(String path) {
        return new BitmapWrapperImpl(BitmapFactory.decodeFile(path));
    }

    @Override
    public String encodeBitmapToBase64(BitmapWrapper bitmapWrapper) {
        return bitmapWrapper == null ? null : Tools.encodeToBase64(((Bitmap) bitmapWrapper.getBitmapObject()));
    }

    /**
     * mkdirs returns false when the directories already exist, so the result does not mean
     * failure; writeBitmapToFile ignores it.
     */
    private boolean createParentDirs(File file) {
        File parent = file.getParentFile();
        return parent != null ? parent.mkdirs() : false;
    }

    /**
     * An IOException is printed and swallowed and outputFile is still returned, so a returned File
     * does not prove the bitmap was written.
     */
    @Override
    public File writeBitmapToFile(BitmapWrapper bitmapWrapper, File outputFile) {
        try {
            this.createParentDirs(outputFile);
            new FileManager().writeToFile(outputFile, ((Bitmap) bitmapWrapper.getBitmapObject()));
        } catch (IOException e) {
            e.printStackTrace();
        }

        return outputFile;
    }

    @Override
    public BitmapWrapper getBitmapFromUri(Uri contentUri) {
        return new BitmapWrapperImpl(Tools.getBitmapFromUriWith500KBLimit(android.net.Uri.parse(contentUri.toString()),
                RefSingleton.getInstance().getApplicationContext()));
    }

    /**
     * Returns null when the Uri cannot be opened; the stream is closed in finally whether decoding
     * succeeded or not.
     */
    @Override
    public String fromURIToBase64Str(Uri contentUri) {
        String bitmapBase64 = null;
        InputStream inputStream = null;
        try {
            inputStream = RefSingleton.getInstance().getApplicationContext().getContentResolver().openInputStream
                    (android.net.Uri.parse(contentUri.toString()));
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            bitmapBase64 = encodeBitmapToBase64(new BitmapWrapperImpl(bitmap));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
        }

        return bitmapBase64;
    }

    /**
     * Queries the media DATA column for the Uri and reads the first row; a null cursor, an empty
     * cursor or any exception yields null, and the cursor is always closed in finally.
     */
    @Override
    public String getMediaStoragePath(Uri contentUri) {
        Context context;
        String result;
        Cursor cursor = null;
        context = RefSingleton.getInstance().getContext();
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(android.net.Uri.parse(contentUri.toString()), proj, null, null, null);

            if (cursor != null) {
                if (!cursor.moveToFirst()) {
                    result = null;
                } else {
                    result = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                }
            } else {
                result = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    @Override
    public File compressedVideo(File srcFile, File dstFile) {
        return MediaUtils.compressVideo(RefSingleton.getInstance().getContext(), srcFile, dstFile);
    }

    @Override
    public BitmapWrapper createVideoThumbnail(String videoPath) {
        return new BitmapWrapperImpl(MediaUtils.createVideoThumbnail(videoPath));
    }

    @Override
    public long getVideoDuration(File videoFile) {
        return MediaUtils.getVideoDuration(videoFile);
    }

    /**
     * Returns the duration metadata in milliseconds, or -1 when the file is missing or the value
     * is absent or not a number (Long.valueOf of null throws and is swallowed). The retriever is
     * released before parsing, so it is freed even when the parse fails.
     */
    @Override
    public long getMediaDuration(File file) {
        long duration = -1;
        if (file.exists()) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(file.getAbsolutePath());
            String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                duration = Long.valueOf(time);
            } catch (Exception e) {

            }
        }
        return duration;
    }

    @Override
    public String insertBitmapToMediaStore(BitmapWrapper bitmapWrapper, String title, String description) {
        return AndroidMediaStoreUtils.insertImage(RefSingleton.getInstance().getApplicationContext()
                .getContentResolver(), ((Bitmap) bitmapWrapper.getBitmapObject()), title, description);
    }

    @Override
    public BitmapWrapper generateThumbnail(BitmapWrapper bitmapWrapper) {
        // The 500000-byte bound matches the limit getBitmapFromUri applies when loading.
        int maxSizeBytes = 500000/* 500KB */;
        return new BitmapWrapperImpl(Tools.createThumbnailFromBitmap(((Bitmap) bitmapWrapper.getBitmapObject()), maxSizeBytes));
    }

    @Override
    public String genCRC32(String input) {
        return HashUtils.genCRC32(input);
    }

    @Override
    public byte[] decodeBase64String(String encodedStr) {
        return Base64.decode(encodedStr, Base64.DEFAULT);
    }

    /**
     * Encodes the UTF-8 bytes; the DEFAULT flag wraps output lines and ends with a newline, so
     * receivers must accept line breaks.
     */
    @Override
    public byte[] encodeBase64String(String encodedStr) {
        byte[] result = null;
        try {
            result = Base64.encode(encodedStr.getBytes("UTF-8"), Base64.DEFAULT);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }

    @Override
    public byte[] encodeBase64(byte[] input) {
        return Base64.encode(input, Base64.DEFAULT);
    }

    @Override
    public byte[] decodeBase64(byte[] input) {
        return Base64.decode(input, Base64.DEFAULT);
    }

    @Override
    public String encodeToStringBase64(byte[] input) {
        return Base64.encodeToString(input, Base64.DEFAULT);
    }

    @Override
    public byte[] decodeFromStringBase64(String encodedStr) {
        return Base64.decode(encodedStr, Base64.DEFAULT);
    }

    @Override
    public PublicKey readCertificateFromPem() {
        return Tools.readCertificateFromPem(RefSingleton.getInstance().getApplicationContext());
    }

    @Override
    public PublicKey readCertificateFromCer(String cerResourceName) {
        return Tools.readCertificationFromCer(RefSingleton.getInstance().getApplicationContext(), cerResourceName);
    }

    @Override
    public String getDeviceId() {
        return Tools.getDeviceIdentifier(RefSingleton.getInstance().getApplicationContext());
    }

    @Override
    public String readStringFromAssetFile(String fileName) {
        return Tools.readAssetFile(RefSingleton.getInstance().getApplicationContext(), fileName);
    }

    @Override
    public String readStringFromFile(File targetFile) throws IOException {
        return new FileManager().readFileContent(targetFile);
    }

    @Override
    public byte[] readBytesFromFile(File targetFile) throws IOException {
        return new FileManager().readBytesFromInputStream(new FileInputStream(targetFile));
    }

    @Override
    public BitmapWrapper decodeByteArray(byte[] data) {
        return new BitmapWrapperImpl(BitmapFactory.decodeByteArray(data, 0, data.length));
    }

    /**
     * Loads through getBitmapFromUri, so the scanned image carries the same 500KB size limit.
     */
    @Override
    public String qrCodeScan(Uri contentUri) {
        BitmapWrapper bitmapWrapper = this.getBitmapFromUri(contentUri);
        return Tools.readQRImage(((Bitmap) bitmapWrapper.getBitmapObject()));
    }

    /**
     * Distinguishes two outcomes: if the stream or EXIF parsing fails the default
     * ORIENTATION_NORMAL is returned, while a readable image without the tag yields
     * ORIENTATION_UNDEFINED.
     */
    @Override
    public int getImageExifOrientation(Uri contentUri) {
        InputStream inputStream = null;
        int orientation = ExifInterface.ORIENTATION_NORMAL;
        try {
            inputStream = RefSingleton.getInstance().getApplicationContext().getContentResolver().openInputStream
                    (android.net.Uri.parse(contentUri.toString()));
            ExifInterface exifInterface = new ExifInterface(inputStream);
            orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_UNDEFINED);
            Timber.d("Photo orientation: %s", orientation);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
        }
        return orientation;
    }

    /**
     * Same outcome rules as the Uri variant, but only IOException is caught here, so an
     * IllegalArgumentException from ExifInterface reaches the caller.
     */
    @Override
    public int getImageExifOrientation(final byte[] buffer) {
        ByteArrayInputStream inputStream = null;
        int orientation = ExifInterface.ORIENTATION_NORMAL;
        try {
            inputStream = new ByteArrayInputStream(buffer);
            final ExifInterface exifInterface = new ExifInterface(inputStream);
            orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_UNDEFINED);
            Timber.d("Photo orientation: %s", orientation);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return orientation;
    }

    /**
     * Closes the caller's stream in finally, so the stream cannot be reused afterwards. Tags with
     * no value map to null; if ExifInterface cannot be built, the map comes back empty.
     */
    @Override
    public Map<String, String> getExifAttributes(InputStream inputStream, String... tags) {
        final Map<String, String> map = new HashMap<>();
        try {
            final ExifInterface exifInterface = new ExifInterface(inputStream);
            for (final String tag : tags) {
                map.put(tag, exifInterface.getAttribute(tag));
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
        }
        return map;
    }

    /**
     * Looks up key, then lang inside it, falling back to "en" and then to the key itself; an empty
     * or failed result also becomes the key. Example: with {"ok":{"en":"OK"}}, lang "tc" and key
     * "ok" give "OK", and key "none" gives "none".
     */
    @Override
    public String getLanguageFromNativeJson(String lang, String key) {
        String nativeJson = "";
        // The file is read only while the parsed object is null; an unreadable, blank or invalid
        // file leaves it null, so the read is attempted again on every call.
        if (null == nativeLangJson) {
            try {
                File file = new File(CommonPaths.NATIVE_LANG);
                nativeJson = readStringFromFile(file);
            } catch (Exception e) {
                e.printStackTrace();
                nativeJson = "";
            }

            if (null != nativeJson && nativeJson.trim().length() > 0) {
                try {
                    nativeLangJson = new JSONObject(nativeJson);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        String result = "";
        if (null != nativeLangJson) {
            try {
                if (!nativeLangJson.isNull(key)) {
                    JSONObject jsonObject = nativeLangJson.getJSONObject(key);
                    if (!jsonObject.isNull(lang)) {
                        result = jsonObject.getString(lang);
                    } else {
                        if (!jsonObject.isNull("en")) {
                            result = jsonObject.getString("en");
                        } else {
                            result = key;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (android.text.TextUtils.isEmpty(result)) {
            result = key;
        }

        return result;
    }

    @Override
    public Queryable getContentResolverQuerable() {
        return new ContentResolverQueryable();
    }

    @Override
    public File getPCIPhotoDir() {
        return PCIFramework.getInstance().getSaveFolder();
    }

    @Override
    public void freePtr(long ptr) {
        MyNDK.free(ptr);
    }

    /**
     * All four log helpers print only when the build config reports debug; logi writes through
     * Log.d.
     */
    @Override
    public void logd(String tag, String message) {
        if (AppBuildConfig.getInstance().isDEBUG()) {
            Log.d(tag, message);
        }
    }

    @Override
    public void loge(String tag, String message) {
        if (AppBuildConfig.getInstance().isDEBUG()) {
            Log.e(tag, message);
        }
    }

    @Override
    public void logw(String tag, String message) {
        if (AppBuildConfig.getInstance().isDEBUG()) {
            Log.w(tag, message);
        }
    }

    @Override
    public void logi(String tag, String message) {
        if (AppBuildConfig.getInstance().isDEBUG()) {
            Log.d(tag, message);
        }
    }

    /**
     * Maps short codes case-insensitively: "A" to AES, "R" to RSA, "H256" to HmacSHA256; any other
     * code gives an empty string.
     */
    @Override
    public String getEncodeAlgorithm(String encodeType) {
        String algorithm = "";
        if (encodeType.equalsIgnoreCase("A")) {
            algorithm = "AES";
        } else if (encodeType.equalsIgnoreCase("R")) {
            algorithm = "RSA";
        } else if (encodeType.equalsIgnoreCase("H256")) {
            algorithm = "HmacSHA256";
        }
        return algorithm;
    }

    /**
     * Builds a JCE transformation string "algorithm/mode/padding". Example: ("A","C","A5") fills
     * paddingFormat with "5" and gives "AES/CBC/PKCS5Padding"; ("R","E","OAEP1") gives
     * "RSA/ECB/OAEPWITHSHA-1ANDMGF1PADDING". An unknown code leaves its slot empty, e.g.
     * ("A","X","A7") gives "AES//PKCS7Padding".
     */
    @Override
    public String getEncodeAlgorithmBlockModePadding(String encodeType, String blockMode, String padding) {
        String algorithm = getEncodeAlgorithm(encodeType);
        String blockModeConst = "";
        String paddingConst = "";
        if (blockMode.equalsIgnoreCase("C")) {
            blockModeConst = "CBC";
        } else if (blockMode.equalsIgnoreCase("E")) {
            blockModeConst = "ECB";
        }

        if (padding.equalsIgnoreCase("A5")) {
            paddingConst = String.format(paddingFormat, "5");
        } else if (padding.equalsIgnoreCase("A7")) {
            paddingConst = "PKCS7Padding";
        } else if (padding.equalsIgnoreCase("OAEP1")) {
            paddingConst = String.format(oaepDigestFormat, "-1") + "AND" + String.format(mgfPaddingFormat, "1");
        }

        return algorithm + "/" + blockModeConst + "/" + paddingConst;
    }
}
