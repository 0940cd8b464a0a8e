/*
 * Shows a full-screen back-camera preview, takes one JPEG, shows it rotated for review, and
 * returns a result to the calling activity. onCreate reads the optional text extras and finds the
 * button bars. onResume starts the preview and applies the labels unless a taken photo is awaiting
 * approval. capture leads to jpegCallback, which frees the camera, swaps the buttons and shows the
 * image. From there, recapture returns to the live preview, and confirm hands the bytes to
 * PCIFramework.setPhoto, whose callback ends the activity with RESULT_OK or RESULT_FAIL.
 * TakePhotoState, held in state, is what keeps onResume from reopening the camera during review,
 * and onPause always releases the camera.
 */
package com.dradatro.libpciframework;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CameraActivity extends Activity {

    /*
	Intent extras supplied by the host application.
	The label extras override the default texts looked up from string resources.
	 */
    public static final String BUNDLE_KEY_MSG = "BUNDLE_KEY_MSG";
    public static final String BUNDLE_KEY_LANG = "BUNDLE_KEY_LANG"; // en,tc,sc
    public static final String BUNDLE_KEY_TYPE = "TYPE"; // document type passed along when the photo is saved
    public static final String BUNDLE_KEY_LANG_CANCEL = "BUNDLE_KEY_LANG_CANCEL";
    public static final String BUNDLE_KEY_LANG_CAPTURE = "BUNDLE_KEY_LANG_CAPTURE";
    public static final String BUNDLE_KEY_LANG_CONFIRM = "BUNDLE_KEY_LANG_CONFIRM";
    public static final String BUNDLE_KEY_LANG_DROP = "BUNDLE_KEY_LANG_DROP";

    /**
     * Distinct from RESULT_OK (-1) and RESULT_CANCELED (0); returned when saving the photo reports
     * failure.
     */
    public static final int RESULT_FAIL = 3;

    private static final String LOG_TAG = "CameraActivity";

    private String photoType;
    private String message;
    private String language;
    private String captureLabel;
    private String cancelLabel;
    private String confirmLabel;
    private String dropLabel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, or they return null.
        setContentView(R.layout.activity_lib_camera);

        // Any extra may be absent and so null. A null or empty label is replaced in updateLabels,
        // and a null message shows as empty text.
        photoType = getIntent().getStringExtra(BUNDLE_KEY_TYPE);
        message = getIntent().getStringExtra(BUNDLE_KEY_MSG);
        language = getIntent().getStringExtra(BUNDLE_KEY_LANG);
        captureLabel = getIntent().getStringExtra(BUNDLE_KEY_LANG_CAPTURE);
        cancelLabel = getIntent().getStringExtra(BUNDLE_KEY_LANG_CANCEL);
        confirmLabel = getIntent().getStringExtra(BUNDLE_KEY_LANG_CONFIRM);
        dropLabel = getIntent().getStringExtra(BUNDLE_KEY_LANG_DROP);

        // These four bars swap visibility. Ok and cancel show while the preview runs, and confirm
        // and recapture show during review.
        btnOk = (LinearLayout)findViewById(R.id.btn_ok);
        btnCancel = (LinearLayout)findViewById(R.id.btn_cancel);
        btnConfirm = (LinearLayout)findViewById(R.id.btn_confirm);
        btnRecapture = (LinearLayout)findViewById(R.id.btn_recapture);

        cameraFrame = (RelativeLayout)findViewById(R.id.frameLayout);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // state starts as ZYGOTE, so the first resume opens the camera. After a photo arrives, a
        // pause and resume keeps the review image instead. The clickable flags turned off by
        // capture are restored here.
        if(!state.equals(TakePhotoState.WAITING_FOR_APPROVAL)) {
            startPreview();
            findViewById(R.id.iv_ok).setClickable(true);
            findViewById(R.id.iv_cancel).setClickable(true);
        }
        // Labels are applied on every resume, review included.
        updateLabels();
    }

    /***************** utility method ***************************/

    private void setState(TakePhotoState newState) {
        state = newState;
    }

    private void updateLabels() {
        String lang = language;
        // Any language other than en, tc or sc becomes en. For example, "fr" or null gives the
        // resource name "Cancel_en" for the cancel label.
        if(lang == null || !lang.equals("en") && !lang.equals("tc") && !lang.equals("sc"))
            lang = "en";
        ((TextView) findViewById(R.id.Take_ID_card))
                .setText((TextUtils.isEmpty(message)) ? "" : message);
        ((TextView) findViewById(R.id.Please_focus))
                .setText("");
        ((TextView) findViewById(R.id.Cancel))
                .setText((TextUtils.isEmpty(cancelLabel)) ? lookupString("Cancel_"+lang) : cancelLabel);
        ((TextView) findViewById(R.id.Capture))
                .setText((TextUtils.isEmpty(captureLabel)) ? lookupString("Capture_"+lang) : captureLabel);
        ((TextView) findViewById(R.id.Drop))
                .setText((TextUtils.isEmpty(dropLabel)) ? lookupString("Drop_"+lang) : dropLabel);
        ((TextView) findViewById(R.id.Confirm))
                .setText((TextUtils.isEmpty(confirmLabel)) ? lookupString("Confirm_"+lang) : confirmLabel);
    }

    /**
     * Turns a resource name into its string in this package, falling back to the name itself.
     */
    private String lookupString(String stringToLookup){
        String packageName = getPackageName();
        int intId = -1;
        String value = stringToLookup;
        try {
            // getIdentifier returns 0, not -1, for an unknown name. That 0 passes the check below,
            // getString(0) throws, and the catch leaves the name as the text, e.g. "Drop_sc" is
            // shown literally.
            intId = getResources().getIdentifier(stringToLookup, "string", packageName);
        } catch (Exception e) {
            intId = -1;
        }
        if(intId != -1) {
            try {
                value = getString(intId);
            } catch (Exception e) {
                value = stringToLookup;
            }
        }
        return value;
    }

    /**************** camera action ***************************/

    private Camera camera;
    /**
     * Replaced with a new view on each startPreview. It is non-null whenever camera is, which
     * releaseCamera relies on.
     */
    private CameraPreview preview;
    private RelativeLayout cameraFrame;
    private ImageView reviewImage;
    /**
     * JPEG bytes from the last capture, kept for confirm to save.
     */
    private byte[] photoData;

    /**
     * WAITING while previewing, WAITING_FOR_APPROVAL during review, ERROR when no camera could be
     * opened.
     */
    private TakePhotoState state = TakePhotoState.ZYGOTE;

    private enum TakePhotoState {
        ZYGOTE, WAITING, WAITING_FOR_APPROVAL, ERROR
    }

    @Override
    protected void onPause() {
        // Every pause frees the camera, since Camera access is exclusive; onResume reopens it if
        // the activity is not in review.
        releaseCamera();
        super.onPause();
    }

    /**
     * Detaches the preview before releasing. The field is nulled so later calls skip this block
     * and startPreview's null check lets it open a camera again.
     */
    private void releaseCamera() {
        if (camera != null) {
            camera.stopPreview();
            preview.setCamera(null);
            camera.lock();
            camera.release();
            camera = null;
        }
    }

    private void showReview(Bitmap bitmap) {
        Log.d(LOG_TAG, "startImageReview");
        releaseCamera();
        cameraFrame.removeAllViews();
        reviewImage = new ImageView(this);
        cameraFrame.addView(reviewImage);
        // The cast holds because addView into a RelativeLayout gives the child
        // RelativeLayout.LayoutParams. The width and height below change that same object the
        // image holds.
        RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) reviewImage.getLayoutParams();
        rlp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        rlp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        preview.setLayoutParams(rlp);
        reviewImage.setBackgroundColor(getResources().getColor(R.color.colorAccent));
        // FIT_XY stretches the bitmap to fill the frame without keeping its aspect ratio.
        reviewImage.setScaleType(ImageView.ScaleType.FIT_XY);
        reviewImage.setImageBitmap(bitmap);
    }

    private void startPreview() {

        // WAITING is set before any camera is opened, and any failure below replaces it with
        // ERROR.
        setState(TakePhotoState.WAITING);

        cameraFrame.removeAllViews();

        preview = new CameraPreview(this);
        preview.setLayoutParams(
                new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
        cameraFrame.addView(preview);

        preview.setKeepScreenOn(true);
        // Opens a camera only when the device has one and none is held. Otherwise the state
        // becomes ERROR.
        if (Camera.getNumberOfCameras() > 0 && camera == null) {
            try {
                Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

                // Takes the first back-facing camera. If there is none, Camera.open() is tried,
                // and if that returns null, the next call throws a NullPointerException, which the
                // RuntimeException catch handles.
                for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                    Camera.getCameraInfo(i, cameraInfo);
                    if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                        camera = Camera.open(i);
                        break;
                    }
                }

                if (camera == null)
                    camera = Camera.open();
                camera.setErrorCallback(new Camera.ErrorCallback() {
                    @Override
                    public void onError(int i, Camera camera) {
                        // Camera errors are only logged; the state and buttons are left as they
                        // are.
                        Log.e("onError", "error: " + i);
                    }
                });
                camera.startPreview();
                preview.setCamera(camera);
            } catch (RuntimeException e) {
                // With state ERROR and camera still null, capture returns early, leaving cancel as
                // the way out.
                Toast.makeText(this, "camera_not_found", Toast.LENGTH_LONG).show();
                setState(TakePhotoState.ERROR);
            }
        } else {
            setState(TakePhotoState.ERROR);
        }
    }

    private void takePhoto() {
        Log.d("takePhoto", "takePhoto");
        // State is set when the JPEG arrives, so a pause and resume during capture restarts
        // the preview.
        camera.takePicture(shutterCallback, rawCallback, jpegCallback);
        Log.d("takePhoto", "takePhoto123");
    }

    private void savePhoto(byte[] data) {

        // The activity finishes only from this callback, with RESULT_OK when setPhoto reports
        // success and RESULT_FAIL otherwise. photoType is passed through unchanged and may be
        // null.
        PCIFramework.getInstance().setPhoto(data, photoType, new ResultListener() {
            @Override
            public void onResult(boolean success, String filePath) {
                Log.d(LOG_TAG,String.format("savePhoto success: %s filePath: %s", success, filePath));
                Intent intent = new Intent();
                finishWithResult(success ? RESULT_OK : RESULT_FAIL);
                finish();
            }
        });
    }

    /**
     * Ends at once with RESULT_CANCELED and saves nothing.
     */
    public void cancel(View view) {
        finishWithResult(RESULT_CANCELED);
    }

    /**************** action start ***************************/
    LinearLayout btnOk;
    LinearLayout btnCancel;
    LinearLayout btnConfirm;
    LinearLayout btnRecapture;
    /**
     * The shutter and raw callbacks do nothing; all the work happens in jpegCallback.
     */
    Camera.ShutterCallback shutterCallback  = new Camera.ShutterCallback() {

        @Override
        public void onShutter() {
        }
    };

    Camera.PictureCallback rawCallback  = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
        }
    };

    Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            Log.d("jpegCallback", "onPictureTaken");
            // The camera is freed before the review is shown. WAITING_FOR_APPROVAL stops onResume
            // from reopening it, and the bytes are kept for confirm.
            releaseCamera();
            setState(TakePhotoState.WAITING_FOR_APPROVAL);
            photoData = data;

            btnOk.setVisibility(View.GONE);
            btnCancel.setVisibility(View.GONE);
            // The copy label gets fixed text plus the capture day, formatted in English as day,
            // short month name and four-digit year.
            findViewById(R.id.copyLabel).setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.tvCopyLabel)).setText("TNG COPY\n" + new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH).format(new Date()));
            btnConfirm.setVisibility(View.VISIBLE);
            btnRecapture.setVisibility(View.VISIBLE);

            // Logs the size in whole KiB, e.g. 2,500,000 bytes gives 2441.
            Log.d("jpegCallback", "byte size: " + (photoData == null ? "null" : "" + (photoData.length / 1024)));

            // Decodes the JPEG, then rotates it 90 degrees for display, e.g. a 4000x3000 image
            // becomes 3000x4000. The decoded original is recycled because the rotated bitmap is a
            // separate copy. photoData itself stays unrotated.
            Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
            Matrix matrix = new Matrix();
            matrix.setRotate(90);
            Bitmap rotatedBitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, false);
            bmp.recycle();
            showReview(rotatedBitmap);
        }
    };

    /**
     * Ignored while no camera is open, such as in ERROR or during review. The ok and cancel icons
     * are made unclickable until recapture or onResume turns them back on.
     */
    public void capture(View view) {
        if (camera == null)
            return;
        findViewById(R.id.iv_ok).setClickable(false);
        findViewById(R.id.iv_cancel).setClickable(false);
        takePhoto();
    }

    /**
     * Opens a new preview and restores the capture buttons and clickable flags. photoData keeps
     * the old bytes until the next capture replaces them.
     */
    public void recapture(View view) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                releaseCamera();
                startPreview();
                findViewById(R.id.iv_cancel).setClickable(true);
                findViewById(R.id.iv_ok).setClickable(true);
                btnOk.setVisibility(View.VISIBLE);
                btnCancel.setVisibility(View.VISIBLE);
                btnConfirm.setVisibility(View.GONE);
                btnRecapture.setVisibility(View.GONE);
                findViewById(R.id.copyLabel).setVisibility(View.GONE);
            }
        });
    }

    /**
     * Recapture is made unclickable first so it cannot run while the save is pending.
     */
    public void confirm(View view) {
        findViewById(R.id.iv_recapture).setClickable(false);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                savePhoto(photoData);
            }
        });
    }

    /**************** action end ***************************/

    /**************** Return result ***************************/
    private void finishWithResult(int result) {
        // Sets only a result code, with no data Intent.
        setResult(result);
        finish();
    }
}
