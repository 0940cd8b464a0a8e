/*
 * Static Android helpers grouped in one class: debug logging of folders, intents and bundles;
 * lookups of device, network and app details; copying assets to disk; loading public keys from
 * certificates; decoding and downscaling images from content URIs; and drawing or reading barcodes
 * with ZXing. The class holds no state apart from the NO_SIM constant, so its methods can be
 * called in any order. The asset copy paths run through getAssetFile, which returns null for a
 * missing asset, and then createFileFromInputStream, which returns null for a null stream. A
 * missing asset therefore shows up as a null or false result, not as an exception. Many of the I/O
 * and device lookups catch their exceptions and return null, false or NO_SIM.
 */
package com.data.ellanix.tng.consumer.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Display;

import com.data.ellanix.tng.consumer.cache.FileManager;
import com.data.ellanix.tng.consumer.cache.HybridCache;
import com.data.ellanix.tng.consumer.cache.PermanentStorage;
import com.domain.sinodynamic.tng.consumer.constants.CommonPaths;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.EncodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.openssl.PEMParser;
import org.spongycastle.openssl.jcajce.JcaPEMKeyConverter;

import timber.log.Timber;

public class Tools {

    /**
     * Returned by getIMEI, getIMSI and getSimOperator whenever the lookup throws or yields null or
     * an empty string, so callers test for this value instead of null.
     */
    public static final String NO_SIM = "NO_SIM";

    /**
     * The whole image is held in memory, once in the output buffer and again as the returned array
     * stream. PNG is lossless, so the quality argument of 0 is ignored and lowers nothing.
     */
    public static InputStream toInputStream(Bitmap image) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 0, stream);
        byte[] byteArray = stream.toByteArray();
        return new ByteArrayInputStream(byteArray); 
    }

    public static void logViewFolder(String msg) {
        // Only reports whether the views folder under the HybridCache root exists; nothing is
        // created.
        File viewFolder = new File(HybridCache.getInstance().getRootFolder(), "views");
        Timber.d("msg: %s viewFolder: %s exits: %s", msg, viewFolder, viewFolder.exists());
    }

    public static void logAFolder(File folder) {
        // listFiles returns null when the path is not a directory or cannot be read, so both null
        // and an empty listing end in the "No Child" branch. Only direct children are logged, not
        // deeper levels.
        File[] logFolders = folder.listFiles();
        if (logFolders != null && logFolders.length > 0) {
            for (File eachChild : logFolders) {
                Timber.d("Folder: %s child: %s", folder, eachChild);
            }
        } else {
            Timber.d("No Child for %s", folder);
        }
    }

    /**
     * Extract lookup key from contact URI
     *
     * @param uri URI of the contact item
     * @return lookup key as String if the Uri contains a lookup key otherwise
     *         null
     */
    public static String getLookupKeyFromUri(Uri uri) {
        List<String> paths = uri.getPathSegments();
        String lookupKey = null;
        // Only the first "contacts" segment is examined, because of the break; the key is the
        // segment two places after it, and only when the next segment is "lookup". For segments
        // [contacts, lookup, 0r1-AB12, 7] the result is "0r1-AB12". A key of five characters or
        // fewer is turned back into null.
        for (int i = 0; i < paths.size(); i++) {
            if ("contacts".equals(paths.get(i))) {
                if (paths.size() > i + 2
                        && "lookup".equals(paths.get(i + 1))) {
                    lookupKey = paths.get(i + 2);
                    if (lookupKey.length() <= 5) {
                        lookupKey = null;
                    }
                }
                break;
            }
        }
        return lookupKey;
    }

    public static void logIntentBundle(Intent intent) {
        if (intent != null) {
            // Log the intent extras
            Bundle bundle = intent.getExtras();
            // getExtras may return null, which logBundle reports instead of throwing.
            logBundle(bundle);
        } else {
            Timber.d("no intent is available");
        }
    }

    public static void logBundle(Bundle bundle) {
        if (bundle == null) {
            Timber.d("no bundle is available");
        } else if (bundle.keySet().size() == 0) {
            Timber.d("Bundle size is zero");
        } else {
            for (String key : bundle.keySet()) {
                // Values are logged through their string form, so nested bundles or arrays print
                // as whatever their toString gives.
                Timber.d("Key: %s Value: %s", key, bundle.get(key));
            }
        }
    }

    public static int[] getDisplaySize(Activity activity) {
        // Index 0 holds the width and index 1 the height of the default display, in pixels.
        int[] dimension = new int[2];
        Display display = activity.getWindowManager().getDefaultDisplay();
        dimension[0] = display.getWidth(); // deprecated
        dimension[1] = display.getHeight(); // deprecated
        return dimension;
    }

    /**
     * Get the phone's Android ID
     *
     * @return device id, maybe empty
     */
    public static final String getDeviceIdentifier(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Get the phone's device model info
     *
     * @return model info, maybe empty
     */
    public static final String getDeviceModel() {
        return Build.MODEL;
    }

    /**
     * Get app version name
     *
     * @return version name
     */
    public static String getAppVersion(Context context) {
        String appVersion = null;
        // Stays null when the package lookup throws, so callers must handle a null version.
        try {
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception ex) {
            // do nothing
        }
        return appVersion;
    }

    /**
     * Get the build version of this phone
     *
     * @return build version
     */
    public static String getBuildVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Is app online
     *
     * @return true or false
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // True only when there is an active network that reports itself both available and
        // connected. No active network gives false.
        return connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isAvailable()
                && connectivityManager.getActiveNetworkInfo().isConnected();
    }

    public static String readAssetFile(Context context, String filePath) {
        FileManager manager = new FileManager();

        try {
            // An IOException while reading the asset is printed and null is returned.
            return manager.readFromAssetsForStr(filePath, context);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Copy one file from assets folder to cache folder
     * @param context   context used to open the asset
     * @param filePath  file path in assets folder
     * @return          File object which indicating the destFile, maybe null
     */
    public static File copyAssetToCacheFolder(Context context, String filePath) {

        File destFile = null;
        try {
            PermanentStorage storage = PermanentStorage.getInstance();
            // Only the cache directory itself is created. For a filePath with subfolders such as
            // "a/b.txt" the folder "a" must already exist, or opening the output fails and the
            // copy returns null.
            if (!storage.getCacheDir().exists()) {
                storage.getCacheDir().mkdirs();
            }

            // A missing asset makes getAssetFile return null. The copy then returns null.
            destFile = createFileFromInputStream(new File(storage.getCacheDir(), filePath).getAbsolutePath(),
                    getAssetFile(context, filePath));

        } catch (Exception e) {
            e.printStackTrace();
        }
        return destFile;
    }

    public static File copyAssetToFolder(Context context, String folder, String filePath) {
        // Works like copyAssetToCacheFolder but writes into a folder the caller names. The asset
        // path is reused as the relative path under that folder.
        File destFile = null;
        try {
            File f =new File(folder);
            if(!f.exists()){
                f.mkdirs();
            }
            destFile = createFileFromInputStream(new File(folder, filePath).getAbsolutePath(),
                    getAssetFile(context, filePath));

        }catch(Exception exception) {
            exception.printStackTrace();
        }
        return destFile;
    }

    public static boolean copyAssetFile(Context context, String folder, String filePath){
        // Same copy as copyAssetToFolder, reported as a boolean instead of a File.
        boolean b = false;
        try {
            File f =new File(folder);
            if(!f.exists()){
                f.mkdirs();
            }
            File destFile = createFileFromInputStream(new File(folder, filePath).getAbsolutePath(),
                    getAssetFile(context, filePath));
            // True only when the copy returned a file that exists on disk. Any exception or a
            // missing asset gives false.
            if ( destFile != null && destFile.exists()){
                b = true;
            }
        }catch(Exception exception) {
            exception.printStackTrace();
        }
        return b;
    }
    /**
     * Create a new File form an InputSteam, this File Object will be return
     */
    public static File createFileFromInputStream(String newFilePath, InputStream input) {

        // Takes ownership of input: it is closed on every path, including failure. No file is
        // touched when input is null.
        File newFile = new File(newFilePath);
        if (input == null) {
            return null;
        }
        OutputStream output = null;

        try {
            output = new FileOutputStream(newFile);
            int len = 0;
            byte[] buffer = new byte[1024];

            // Copies in 1024-byte chunks until read signals the end of the stream with -1.
            while ((len = input.read(buffer)) > 0) {
                output.write(buffer, 0, len);
            }

            // Closing the output here, before returning, makes sure all bytes are written before
            // the caller uses the file.
            output.close();
            input.close();

        } catch (IOException e) {
            e.printStackTrace();
            // The output is closed before the delete so the partial file can be removed. A failed
            // copy leaves no truncated file behind and returns null.
            closeQuietly(output);
            newFile.delete();
            return null;
        } finally {
            closeQuietly(input);
        }

        return newFile;
    }

    public static PublicKey readCertificateFromPem(Context context) {
        PEMParser pemParser = null;
        PublicKey publicKey = null;

        try {
            // Reads from the fixed path CommonPaths.PUB_KEY on disk, not from assets; the context
            // argument is unused.
            BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(new File(CommonPaths.PUB_KEY))));
            pemParser = new PEMParser(br);

            // A PEM object of another type raises a ClassCastException, and an empty file makes
            // readObject return null, which fails on the next line. Both are caught, so the method
            // returns null.
            X509CertificateHolder certificateHolder = (X509CertificateHolder) pemParser.readObject();

            JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
            publicKey = converter.getPublicKey(certificateHolder.getSubjectPublicKeyInfo());

            Timber.d("Public key (%s): %s%n", publicKey.getFormat(), Base64.encodeToString(publicKey.getEncoded(), 0));

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing the parser also closes the reader chain and file stream it wraps.
            closeQuietly(pemParser);
        }
        return publicKey;
    }

    public static PublicKey readCertificationFromCer(Context context, String filePath) {
        PublicKey key = null;
        try{
            // Parses an X.509 certificate from an asset. Any failure, from opening the asset
            // through parsing, is caught and gives null.
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            InputStream in = getAssetFile(context, filePath);
            Certificate certificate;
            try {
                certificate = factory.generateCertificate(in);
            } finally {
                // The stream is closed as soon as parsing ends, whether it succeeded or threw. The
                // key is read afterwards from the parsed certificate.
                closeQuietly(in);
            }

            key = certificate.getPublicKey();
            Timber.d("Public key (%s): %s%n", key.getFormat(), Base64.encodeToString(key.getEncoded(), 0));
        }catch(Exception e) {
            e.printStackTrace();
        }
        return key;
    }

    /**
     * Overload that copies an asset into toPath/fileName and creates toPath first if needed. A
     * missing asset leaves input null, so the available() call throws and is caught, giving false.
     */
    public static boolean createFileFromInputStream(Context context, String from, String toPath, String fileName) {
        InputStream input;
        File newPath = new File(toPath);
        File file = new File(toPath + "/" + fileName);
        if (!newPath.exists()) {
            newPath.mkdirs();
        }
        try {
            input = Tools.getAssetFile(context, from);
            // The buffer is sized from available() and filled by a single read call. The written
            // file holds whatever that one read returned.
            int size = input.available();
            byte[] buffer = new byte[size];
            input.read(buffer);
            input.close();

            FileOutputStream fos = new FileOutputStream(file);
            fos.write(buffer);
            fos.close();

            return true;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * The caller owns the returned stream and must close it. Any failure to open it yields null
     * instead of an exception.
     */
    public static InputStream getAssetFile(Context context, String filePath) {
        InputStream input = null;

        try {
            input = context.getAssets().open(filePath);
        } catch (Exception e) {
            // missing asset, return null
        }

        return input;
    }

    /**
     * Null-safe and swallows IOException, so it can run in finally blocks without hiding the
     * result or exception that led there.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // nothing more can be done
            }
        }
    }


    /**
     * Get the absolute file path of a content:\\ URI
     */
    public static String getRealPathFromUri(Context context, Uri contentUri) {

        // Nothing is caught here: a missing DATA column makes getColumnIndexOrThrow throw
        // IllegalArgumentException to the caller. The cursor is still closed in the finally block.
        // The value comes from the first row of the query.
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Generate Base64 String from Bitmap
     */
    public static String encodeToBase64(Bitmap bitmap) {
        String imageString;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // The bitmap is recycled after encoding, so the caller must not draw or reuse it after
        // this call.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        imageString = Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
        bitmap.recycle();

        // remove the extra line (\n) characters from base64 calculation
        return imageString.replaceAll("\n", "");
    }

    /**
     * Decodes the image at the URI so that it ends up with about 500,000 pixels. Images at or
     * under that size are decoded unscaled. Returns null on an IOException or when the image
     * cannot be decoded.
     */
    public static Bitmap getBitmapFromUriWith500KBLimit(Uri imageUri, Context context) {

        try {

            ContentResolver cr = context.getContentResolver();
            InputStream in = cr.openInputStream(imageUri);

            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass decodes only the bounds, allocating no pixel memory. The stream is
            // used up by that pass, which is why it is reopened before the real decode.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(in, null, options);
            in.close();

            int inOutOrigWidth = options.outWidth;
            int inOutOrigHeight = options.outHeight;

            int requiredSize = 500 * 1000; // in pixels
            int initialSize = inOutOrigWidth * inOutOrigHeight;

            // The loop finds the smallest whole scaleRef whose squared value divides the area down
            // to at most 500,000. For 4000×3000 (12,000,000 pixels), 4 gives 750,000 and 5 gives
            // 480,000, so scaleRef ends at 5.
            int scaleRef = 1;
            /**
             * loop until we find scale ref, getting closer to 500,000 pixels, note: if we cannot find a match, we will get scaleRef = 1. which is fine
             */
            double divider = 1 / Math.pow(scaleRef, 2);
            while (initialSize * divider > requiredSize) {
                scaleRef++;
                divider = 1 / Math.pow(scaleRef, 2);
            }
            Log.d("getBitmap", "scale = " + scaleRef + ", orig-width: " + options.outWidth + ", orig-height: " + options.outHeight);

            Bitmap selectedBitmap = null;
            in = cr.openInputStream(imageUri);
            if (scaleRef > 1) {

                // One step less keeps the decoded image above the target, so the resize below
                // shrinks it rather than enlarging it. In the 4000×3000 case, inSampleSize 4
                // decodes to 1000×750. BitmapFactory also rounds a sample size down to a power of
                // two, which keeps the decode larger still.
                scaleRef--; // step back one, the exact scaling follows below
                options = new BitmapFactory.Options();
                options.inSampleSize = scaleRef;
                selectedBitmap = BitmapFactory.decodeStream(in, null, options);
                if (selectedBitmap == null) {
                    in.close();
                    return null;
                }
                int height = selectedBitmap.getHeight();
                int width = selectedBitmap.getWidth();
                Log.d("getBitmap", "1th scale operation dimenions - width: " + width + ",height: " + height);

                // one more change just to make sure we are around 500,000 pixels
                double y = Math.sqrt(500 * 1000 / ((double) width / height)); //y=Math.sqrt(APPROX_PICTURE_SIZE/(x/y))
                double x = (y / height) * width;

                Bitmap scaledBitmap = Bitmap.createScaledBitmap(selectedBitmap, (int) x, (int) y, true);
                selectedBitmap.recycle();
                selectedBitmap = scaledBitmap;

                System.gc();
            } else {
                // Images already at or under the target are decoded at full size with no resize.
                selectedBitmap = BitmapFactory.decodeStream(in);
            }

            in.close();
            if (selectedBitmap == null) {
                return null;
            }
            Log.d("getBitmap", "bitmap size - width: " + selectedBitmap.getWidth() + ", height: " + selectedBitmap.getHeight());
            return selectedBitmap;

        } catch (IOException e) {
            Log.d("getBitmap", e.getMessage());
            return null;
        }

    }


    /**
     * Grab an image from URI
     *
     * @return Bitmap
     */
    public static Bitmap getBitmapFromUri(Uri data, Context context) {
        Bitmap bitmap = null;
        try {
            ContentResolver resolver = context.getContentResolver();
            // A null stream from the resolver, a FileNotFoundException or an undecodable image all
            // give null.
            InputStream in = resolver.openInputStream(data);
            if (in == null) {
                return null;
            }
            InputStream buffer = new BufferedInputStream(in);
            try {
                bitmap = BitmapFactory.decodeStream(buffer);
            } finally {
                // Closing the buffered wrapper also closes the resolver stream it wraps.
                closeQuietly(buffer);
            }
        } catch (FileNotFoundException | NullPointerException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Scale the bitmap down by whole steps until it has at most maxPixelNumber pixels
     */
    public static Bitmap createThumbnailFromBitmap(Bitmap bitmap, int maxPixelNumber) {
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int scaleRef = 1;
        /**
         * loop until we find scale ref, getting closer to maxPixelNumber, note: if we cannot find a match, we will get scaleRef = 1. which is fine
         */
        while (width * height / Math.pow(scaleRef, 2) > maxPixelNumber) {
            scaleRef++;
        }

        // The square root of a square gives back scaleRef itself, so each side is divided by the
        // same whole number.
        double ratio = Math.sqrt(Math.pow(scaleRef, 2));
        int targetWidth = (int) (width / ratio), targetHeight = (int) (height / ratio);

        Timber.d("createThumbnailFromBitmap targetWidth: %s targetHeight: %s ratio: %s bitmap: %s", targetWidth, targetHeight, ratio, bitmap);

        // Both sides share one divisor, so the aspect ratio is kept and extractThumbnail's centre
        // crop removes at most the pixels lost to integer truncation.
        return ThumbnailUtils.extractThumbnail(bitmap, targetWidth, targetHeight);
    }


    /**
     * 将dp值转换为px值
     *
     * @param dp dp值
     */
    public static int dpToPx(int dp) {
        // Uses the system display density instead of a context's resources, and truncates the
        // result. At density 2.625, 10 dp gives 26.25, returned as 26 px.
        float scale = Resources.getSystem().getDisplayMetrics().density;
        return (int) (dp * scale);

    }

    /***
     * @param content：条码内容 * @param widthDp：条码宽度，单位dp * @param heightDp：条码高度，单位dp
     * @param isQRCode：是否是二维码
     */
    public static Bitmap genBarQrCode(String content, int widthDp, int heightDp, boolean isQRCode) {
        if (content == null) {
            return null;
        }
        Bitmap barCodeBitmap = null;
        // The character set hint is set only when the content needs it; otherwise hints stay null
        // and ZXing uses its default.
        String encoding = chooseCharsetForQr(content);
        // 首选编码
        Map<EncodeHintType, String> hints = null;
        if (encoding != null) {
            hints = new EnumMap<EncodeHintType, String>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, encoding);
        }
        MultiFormatWriter writer = new MultiFormatWriter();
        BitMatrix result;
        try {
            // The flag chooses between a QR code and a CODE_39 barcode. Any encode failure, such
            // as characters CODE_39 cannot hold, returns null.
            BarcodeFormat barcodeFormat = isQRCode ? BarcodeFormat.QR_CODE : BarcodeFormat.CODE_39;
            result = writer.encode(content, barcodeFormat, dpToPx(widthDp), dpToPx(heightDp), hints);
        } catch (Exception e) {
            e.printStackTrace();
            return barCodeBitmap;
        }
        // The size is taken from the returned matrix rather than the requested pixels, because the
        // encoder may produce a different size.
        int width = result.getWidth();
        int height = result.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                // Set modules become opaque black and all others opaque white, stored row by row
                // at offset y·width.
                pixels[offset + x] = result.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        barCodeBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        barCodeBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return barCodeBitmap;
    }

    private static String chooseCharsetForQr(CharSequence content) {
        // Returns "UTF-8" as soon as any character lies above 0xFF, and null otherwise. "café"
        // gives null, since é is 0xE9, while any CJK character gives "UTF-8".
        for (int i = 0, length = content.length(); i < length; i++) {
            if (content.charAt(i) > 0xFF) {
                return "UTF-8";
            }
        }
        return null;
    }

    /***
     * 读取一个二维码的内容
     *
     * @param bMap Bitmap对象
     * @return 返回二维码图像里的内容 或 null
     */
    public static String readQRImage(Bitmap bMap) {
        String contents = null;
        // Copies every ARGB pixel into one int array, which needs width·height ints of memory,
        // before converting to luminance.
        int[] intArray = new int[bMap.getWidth() * bMap.getHeight()];
        bMap.getPixels(intArray, 0, bMap.getWidth(), 0, 0, bMap.getWidth(), bMap.getHeight());
        LuminanceSource source = new RGBLuminanceSource(bMap.getWidth(), bMap.getHeight(), intArray);
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
        // MultiFormatReader tries every format it supports, so this can also return the text of
        // non-QR barcodes. Nothing found, a checksum error or a format error all leave the result
        // null.
        Reader reader = new MultiFormatReader();
        try {
            Result result = reader.decode(bitmap);
            contents = result.getText();
        } catch (NotFoundException e) {
            e.printStackTrace();
        } catch (ChecksumException e) {
            e.printStackTrace();
        } catch (FormatException e) {
            e.printStackTrace();
        }
        return contents;
    }

    /***
     * 获取设备的唯一标识，这是唯一标识一台android手机，不管是否采用双卡都没有影响的。
     */
    public static String getIMEI(Context context) {
        try {
            // A missing phone-state permission throws a SecurityException, which is caught. That
            // case, like a null or empty ID, returns NO_SIM.
            TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String result = telManager.getDeviceId();
            if (!TextUtils.isEmpty(result)) {
                return result;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return NO_SIM;
    }

    /***
     * 获取SIM卡的唯一标识，这是唯一标识SIM卡的，所以双卡手机。只要SIM卡变更此代码便会改变，而上面的IMEI号码是不是变更的。
     */
    public static String getIMSI(Context context) {
        try {
            // Same fallback as getIMEI, applied to the subscriber ID.
            TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String result = telManager.getSubscriberId();
            if (!TextUtils.isEmpty(result)) {
                return result;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return NO_SIM;
    }

    /***
     * 获取SIM卡运营商
     */
    public static String getSimOperator(Context context) {
        try {
            // Same fallback as getIMEI, applied to the SIM operator name.
            TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String result = telManager.getSimOperatorName();
            if (!TextUtils.isEmpty(result)) {
                return result;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return NO_SIM;
    }


}
