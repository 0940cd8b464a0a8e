package com.ellanix.tng.consumer.view.modern.crop.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import com.data.ellanix.tng.consumer.util.permission.TNGPermissionMgr;
import com.ellanix.tng.base.view.fragment.BaseFragment;
import com.ellanix.tng.consumer.R;
import com.ellanix.tng.consumer.navigation.Navigator;
import com.ellanix.tng.consumer.view.modern.versatile.VersatileActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * Cropping a picked photo, opened from a page as the image-pick handlers open it: 1:1 keeps the
 * centred square, written as a JPEG file of its own handed back.
 * A sandbox of its own (the extra package holds no class), as TNGApplication starts here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.ellanix.tng.consumer.sandbox.crop")
public class CropImageActivityTest {

    @Test
    public void squareCropOfAPhotoComesBackAsAJpegFile() throws Exception {
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(TNGPermissionMgr.PERMISSION_NEEDED_ON_STARTUP);
        VersatileActivity host = Robolectric.buildActivity(VersatileActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Bundle args = new Bundle();
        args.putParcelable("KEY_FILE_PATH", Uri.fromFile(photo));
        args.putInt("TYPE_OF_CROP", 3);
        // cropped twice, one after the other: each crop is a file of its own
        String[] saved = new String[2];
        for (int round = 0; round < 2; round++) {
            ((Navigator) host.getNavigator()).toCropImageActivity(
                    (BaseFragment) host.getSupportFragmentManager().findFragmentById(R.id.activityContainer), 6, args);
            CropImageActivity activity = Robolectric.buildActivity(CropImageActivity.class,
                    shadowOf(host).getNextStartedActivity()).setup().get();
            for (int i = 0; i < 100 && ((android.widget.ImageView) activity.findViewById(R.id.image_cropper_cropImageView)).getDrawable() == null; i++) {
                Thread.sleep(20);
                ShadowLooper.idleMainLooper();
            }

            activity.findViewById(R.id.image_cropper_btnConfirm).performClick();
            for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
                Thread.sleep(20);
                ShadowLooper.idleMainLooper();
            }
            assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
            saved[round] = shadowOf(activity).getResultIntent().getData().getPath();
        }

        assertNotEquals(saved[0], saved[1]);
        for (String path : saved) {
            Bitmap cropped = BitmapFactory.decodeFile(path);
            assertEquals(60, cropped.getWidth());
            assertEquals(60, cropped.getHeight());
        }
    }
}
