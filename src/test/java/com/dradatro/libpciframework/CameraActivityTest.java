package com.dradatro.libpciframework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import com.domain.sinodynamic.tng.consumer.util.Md5Util;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** The PCI document camera, opened the way the web page's takeDocPhoto opens it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CameraActivityTest {
    private static final String KEY = "0123456789abcdef";

    @Before
    public void setKey() {
        System.setProperty("pci.aesKey", KEY);
    }

    @After
    public void clearKey() {
        System.clearProperty("pci.aesKey");
    }

    private CameraActivity open(String lang, String captureLabel) {
        Intent intent = PCIFramework.getInstance().makeIntentToPciFramework(RuntimeEnvironment.getApplication(),
                PCIFramework.TYPE_HKID, "Take your HKID", lang, captureLabel, null, null, null);
        return Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
    }

    @Test
    public void opensWithMessageAndLabelsOfTheLanguageOrEnglish() {
        CameraActivity activity = open("tc", null);
        assertEquals("Take your HKID", ((TextView) activity.findViewById(R.id.Take_ID_card)).getText().toString());
        assertEquals("拍攝", ((TextView) activity.findViewById(R.id.Capture)).getText().toString());

        activity = open("fr", "Snap");
        assertEquals("Snap", ((TextView) activity.findViewById(R.id.Capture)).getText().toString());
        assertEquals("Cancel", ((TextView) activity.findViewById(R.id.Cancel)).getText().toString());
    }

    @Test
    public void confirmedPhotoIsSavedEncryptedUnderTheNameTheUploaderLooksFor() throws Exception {
        File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "pci-photo");
        PCIFramework.getInstance().setSaveFolder(folder);
        CameraActivity activity = open("en", null);

        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        activity.jpegCallback.onPictureTaken(jpeg.toByteArray(), null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_confirm).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.copyLabel).getVisibility());

        activity.confirm(activity.findViewById(R.id.btn_confirm));
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(Activity.RESULT_OK, org.robolectric.Shadows.shadowOf(activity).getResultCode());

        File saved = new File(folder, Md5Util.md5Hex(PCIFramework.TYPE_HKID));
        assertTrue(saved.exists());
        byte[] blob = Base64.decode(new String(Files.readAllBytes(saved.toPath()), "UTF-8"), Base64.DEFAULT);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY.getBytes(Charset.forName("UTF-8")), "AES"),
                new IvParameterSpec(Arrays.copyOfRange(blob, 0, 16)));
        byte[] plain = cipher.doFinal(Arrays.copyOfRange(blob, 16, blob.length));
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8}, Arrays.copyOf(plain, 2));
    }

    @Test
    public void captureWithoutACameraKeepsTheScreenOpenAndCancellable() {
        CameraActivity activity = open("en", null);
        activity.findViewById(R.id.iv_ok).performClick();
        assertFalse(activity.isFinishing());
        assertTrue(activity.findViewById(R.id.iv_cancel).isClickable());
    }
}
