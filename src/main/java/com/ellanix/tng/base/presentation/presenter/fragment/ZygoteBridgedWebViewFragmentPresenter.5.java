package com.ellanix.tng.base.presentation.presenter.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import com.data.ellanix.tng.consumer.cache.PermanentStorage;
import com.data.ellanix.tng.consumer.crypto.FingerPrintHelper;
import com.data.ellanix.tng.consumer.model.ActivityResultListener;
import com.data.ellanix.tng.consumer.model.BitmapWrapperImpl;
import com.data.ellanix.tng.consumer.source.BaseRepoFactory;
import com.data.ellanix.tng.consumer.util.AndroidMediaStoreUtils;
import com.data.ellanix.tng.consumer.util.AudioRecordHelper;
import com.data.ellanix.tng.consumer.util.Tools;
import com.data.ellanix.tng.consumer.util.permission.TNGPermissionMgr;
import com.domain.sinodynamic.tng.consumer.function.Action03;
import com.domain.sinodynamic.tng.consumer.interactor.DefaultSubscriber;
import com.domain.sinodynamic.tng.consumer.interactor.StubSubscriber;
import com.domain.sinodynamic.tng.consumer.interactor.js.common.BitmapToFilePath;
import com.domain.sinodynamic.tng.consumer.interactor.js.common.InsertBitmapToMediaStore;
import com.domain.sinodynamic.tng.consumer.interactor.js.common.UriToBase64;
import com.domain.sinodynamic.tng.consumer.interactor.js.common.UriToBitmapWrapper;
import com.domain.sinodynamic.tng.consumer.json.JSONException;
import com.domain.sinodynamic.tng.consumer.json.JSONObject;
import com.domain.sinodynamic.tng.consumer.model.APIResultEntity;
import com.domain.sinodynamic.tng.consumer.repository.BaseRepo;
import com.domain.sinodynamic.tng.consumer.uicontrol.UIConfig;
import com.domain.sinodynamic.tng.consumer.util.DateUtils;
import com.domain.sinodynamic.tng.consumer.util.TextUtils;
import com.gzsll.jsbridge.WVJBWebView;
import com.dradatro.libpciframework.PCIBitmapUtils;
import com.ellanix.tng.base.navigation.ConciseNavigator;
import com.ellanix.tng.base.presentation.companion.error.code.ErrorCodeHandler;
import com.ellanix.tng.base.view.WVJBBrowserView;
import com.ellanix.tng.base.view.fragment.BaseFragment;
import com.ellanix.tng.base.view.fragment.BaseWebViewFragment;
import com.ellanix.tng.base.view.jsbridge.MyWVJBHandler;

import java.io.File;
import java.util.Date;

import rx.Observable;
import rx.functions.Func1;

import timber.log.Timber;

/**
 * Presenter that adds the "doShare" and "takePhoto" JS bridge handlers to a web view fragment. The
 * image flows use these request codes: 1/2 for camera (Base64 / file path), 3/4 for album (Base64
 * / file path), and 5/6 for the crop screen opened after camera / album.
 */
public class ZygoteBridgedWebViewFragmentPresenter<T extends ErrorCodeHandler, B extends BaseWebViewFragment, K extends WVJBBrowserView> extends BaseWebViewFragmentPresenter<T,B,K> {

    private FingerPrintHelper fingerPrintHelper;
    /**
     * MediaStore URI made just before the camera starts. The camera result listener reads the
     * photo from here, not from the result Intent. Each handleTakePhoto call overwrites it, so
     * only the latest capture is tracked.
     */
    private Uri pendingUri;
    private BaseRepo baseRepo = BaseRepoFactory.getFactory().generate(BaseRepoFactory.AppRepoMode.NORMAL);
    /**
     * Runs after the superclass constructor, so the inherited storage must already be set by then.
     */
    private AudioRecordHelper audioRecordHelper = new AudioRecordHelper(storage.getUsrAudioDir());
    private boolean apiRequested = false;
    private float savedValue = -1.0F;

    public void registerDoShare() {
        ((WVJBBrowserView)browserView).registerHandlerForWebView("doShare", new MyWVJBHandler() {
            @Override
            public void request(JSONObject data, WVJBWebView.WVJBResponseCallback callback) {
                Timber.d("doShare: %s", data.toString());

                try {
                    //{"msg":"...","shareScreen":false, "subject":""}
                    String msg = data.optString("msg");

                    String subject = null;
                    // subject stays null when the field is JSON null, and no EXTRA_SUBJECT is
                    // added below.
                    if (data.isNull("subject")) {
                    } else {
                        subject = data.optString("subject");
                    }

                    // getBoolean throws if "shareScreen" is missing or not boolean. The catch
                    // below then only logs, and the page gets no callback at all.
                    boolean shareScreen = data.getBoolean("shareScreen");

                    if (shareScreen) {
                        Bitmap bitmap = ((WVJBBrowserView) browserView).captureScreenFromWebView();

                        // The screenshot is stored through a MediaStore insert use case. Its
                        // result data is parsed as the URI handed to the share sheet as
                        // EXTRA_STREAM.
                        new InsertBitmapToMediaStore(baseRepo, jobExecutor, mainThreadScheduler)
                                .setArg1(DateUtils.DATE_SERVER_IN.format(new Date()))
                                .setArg2("Screen Shot")
                                .setObjArg1(new BitmapWrapperImpl(bitmap)).execute(new StubSubscriber<APIResultEntity>() {
                            @Override
                            public void onNext(APIResultEntity apiResultEntity) {
                                super.onNext(apiResultEntity);
                                Timber.d("ShareFileUriStr: %s", apiResultEntity.getData());

                                Intent intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("image/jpeg");
                                intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(apiResultEntity.getData()));
                                // Starting the chooser can throw, for example when no app accepts
                                // the Intent. It is caught so the bridge call does not crash the
                                // app.
                                try {
                                    ((B) fragmentView).startActivity(Intent.createChooser(intent, ""));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                super.onError(e);
                                e.printStackTrace();
                            }
                        });
                    } else {
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        if (!TextUtils.isEmpty(subject))
                            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                        intent.putExtra(Intent.EXTRA_TEXT, msg);
                        try {
                            ((B) fragmentView).startActivity(Intent.createChooser(intent, ""));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Deprecated
    private void startCameraWithFile(int request, File file) {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (file != null) {
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.parse("file://" + file.getAbsolutePath()));
        }

        ((BaseWebViewFragment)fragmentView).startActivityForResult(cameraIntent, request);
    }

    /**
     * With a null uri no EXTRA_OUTPUT is set, and the camera app chooses where the full image
     * goes.
     */
    private void startCameraWithUri(int request, Uri uri) {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (uri != null) {
            Timber.d("Image uri: %s", uri);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        }

        ((BaseWebViewFragment)fragmentView).startActivityForResult(cameraIntent, request);
    }

    private void startImagePicker(int request) {
        Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
        pickIntent.setType("image/*");
        ((BaseWebViewFragment)fragmentView).startActivityForResult(pickIntent, request);
    }

    /**
     * Registers "takePhoto". The CAMERA permission is checked first with request code 45. The
     * file-path variants are always used here (encodeOrFilePath false), so the request codes are 2
     * or 4.
     */
    protected void registerTakePhotoHandler() {
        ((WVJBBrowserView)browserView).registerHandlerForWebView("takePhoto", new MyWVJBHandler() {
            @Override
            public void request(final JSONObject data, WVJBWebView.WVJBResponseCallback callback) {
                Timber.d("takePhoto: %s", data);
                ((B)fragmentView).checkAndRequestPermission(45, new String[]{Manifest.permission.CAMERA}, new Action03<Integer, String[], int[]>() {
                    @Override
                    public void call(Integer requestCode, String[] permissions, int[] grantResults) {
                        if(TNGPermissionMgr.isAllGranted(grantResults)) {
                            try {
                                // A missing "openCamera" throws, and the catch below only logs, so
                                // the page gets no callback.
                                boolean openCamera = data.getBoolean("openCamera");
                                // Only values above 0 crop. Negative values behave like 0, and any
                                // value other than 1 above 0 maps to TYPE_OF_CROP 3.
                                int chopType = 0; //0 meaning no crop, 1 meaning circle, other meaning square
                                if(data.has("chopType")) {
                                    chopType = data.getInt("chopType");
                                }
                                if (openCamera) {
                                    handleTakePhoto(data, callback, false, chopType);
                                }else {
                                    //From album
                                    handleSelectFromAlbum(data, callback, false, chopType);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }else if(TNGPermissionMgr.isPermissionDeniedPermanently(activity, permissions)) {
                            callback.callback(buildResponse(false, "E0002", false).first.toString());
                        }else {
                            callback.callback(buildResponse(false, "E0002", false).first.toString());
                        }
                    }
                });
            }
        });
    }

    /**
     * Registers the result listener before the picker is launched. encodeOrFilePath true uses code
     * 3 and returns Base64. False uses code 4 and returns a file path, with an optional crop.
     */
    public void handleSelectFromAlbum(final JSONObject data, final WVJBWebView.WVJBResponseCallback callback, final boolean encodeOrFilePath, final int chopType) {
        ((BaseWebViewFragment) fragmentView).registerActivityResultListener(new ActivityResultListener() {
            @Override
            public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                boolean consumed = false;

                Timber.d("onActivityResult for Select From Album requestCode: %s resultCode: %s imageFile: %s",
                        requestCode,
                        resultCode,
                        data != null ? data.getData() : null);
                Tools.logIntentBundle(data);

                if (4 == requestCode
                        || 3 == requestCode) {
                    consumed = true;
                    Timber.d("RequestIds.SELECT_PHOTO_FROM_ALBUM_FILE_PATH == requestCode " +
                            "|| RequestIds.SELECT_PHOTO_FROM_ALBUM_FILE_TO_BASE64 == requestCode");

                    // A cancelled or failed pick still reports nulls to the page. It then returns
                    // not-consumed, unlike the camera flow, which keeps consumed true.
                    if (Activity.RESULT_OK != resultCode) {
                        callWebViewReturnFile(null, null);
                        consumed = false;
                    } else if (null != data) {

                        // The branch follows the captured flag, not the incoming request code.
                        if(encodeOrFilePath) {
                            Uri uri = data.getData();
                            new UriToBase64(baseRepo, jobExecutor, mainThreadScheduler).setObjArg1(com.domain.sinodynamic.tng.consumer.net.http.block.Uri.parse(uri.toString()))
                                            .execute(new DefaultSubscriber<APIResultEntity>() {
                                                @Override
                                                public void onStart(UIConfig uiConfig) {
                                                }

                                                @Override
                                                public void onNext(APIResultEntity resultEntity) {
                                                    super.onNext(resultEntity);
                                                    Timber.d("UriToBase64 onNext data: %s", resultEntity.getData() != null ? resultEntity.getData().substring(0, 100) : null);
                                                    callWebViewReturnFile(null, resultEntity.getData());
                                                }

                                                @Override
                                                public void onError(Throwable e) {
                                                    super.onError(e);
                                                    Timber.d("onError e: %s", e);
                                                    callWebViewReturnFile(null, null);
                                                }
                                            });
                        } else {
                            // CROP IMAGE
                            if (chopType > 0) {
                                ((BaseWebViewFragment) fragmentView).registerActivityResultListener(new ActivityResultListener() {
                                    @Override
                                    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                                        boolean consumed = false;

                                        Tools.logIntentBundle(data);
                                        Timber.d("onActivityResult For Cropped Image from selected album requestCode: %s resultCode: %s data: %s",
                                                requestCode, resultCode, data);

                                        // Only the album crop result (code 6) is handled. Other
                                        // codes pass through unconsumed.
                                        if (6 == requestCode) {
                                            consumed = true;
                                            if (Activity.RESULT_OK == resultCode && null != data.getData()) {
                                                Uri uri = data.getData();

                                                // Uses only the path part of the returned URI as a
                                                // local file path.
                                                String croppedFilePath = new File(uri.getPath()).getAbsolutePath();

                                                Timber.d("croppedFilePath %s", croppedFilePath);

                                                callWebViewReturnFile(croppedFilePath, null);
                                            } else {
                                                callWebViewReturnFile(null, null);
                                            }
                                        }
                                        return consumed;
                                    }

                                    @Override
                                    public boolean removeOnDoneSomething() {
                                        return true;
                                    }
                                });

                                Bundle cropBundle = new Bundle();
                                Uri uri = data.getData();
                                // chopType 1 gives crop type 1. Every other positive value gives
                                // 3.
                                cropBundle.putInt("TYPE_OF_CROP", chopType == 1 ? 1 : 3);
                                cropBundle.putParcelable("KEY_FILE_PATH", uri);

                                ((ConciseNavigator) ((B) fragmentView).getNavigator()).toCropImageActivity((BaseFragment) fragmentView,
                                        6, cropBundle);
                                Timber.d("toCropImageActivity");
                            }else {
                                // No crop: the picked image is decoded to a bitmap and rewritten
                                // as a JPEG in the permanent cache dir under a date-based name.
                                // That path is returned, not the picker's URI.
                                new UriToBitmapWrapper(baseRepo, jobExecutor, mainThreadScheduler)
                                        .setObjArg1(com.domain.sinodynamic.tng.consumer.net.http.block.Uri.parse(data.getData().toString()))
                                        .buildUseCaseObservable()
                                        .flatMap(new Func1<APIResultEntity, Observable<APIResultEntity>>() {
                                            @Override
                                            public Observable<APIResultEntity> call(APIResultEntity resultEntity) {
                                                return new BitmapToFilePath(baseRepo, jobExecutor, mainThreadScheduler)
                                                        .setObjArg1(resultEntity.getDataObj())
                                                        .setArg1(new File(PermanentStorage.getInstance().getCacheDir(), PCIBitmapUtils.makeDateJEPGFileName()).getAbsolutePath())
                                                        .buildUseCaseObservable();
                                            }
                                        })
                                        .observeOn(mainThreadScheduler.getScheduler())
                                        .subscribe(new StubSubscriber<APIResultEntity>() {
                                            // Runs on the main scheduler because of the observeOn
                                            // above, so callWebViewReturnFile is called on the
                                            // main thread.
                                            @Override
                                            public void onNext(APIResultEntity resultEntity) {
                                                String croppedImageFilePath = resultEntity.getData();
                                                Timber.d("croppedImageFilePath");
                                                callWebViewReturnFile(croppedImageFilePath, null);
                                            }

                                            @Override
                                            public void onError(Throwable e) {
                                                e.printStackTrace();
                                                callWebViewReturnFile(null, null);
                                            }
                                        });
                            }
                        }
                    } else {
                        Timber.d("Intent is not available");
                        callWebViewReturnFile(null, null);
                    }
                }

                return consumed;
            }

            @Override
            public boolean removeOnDoneSomething() {
                return true;
            }
        });
        // The picker starts only after the listener is registered, so the result cannot arrive
        // before something is listening.
        startImagePicker(encodeOrFilePath ? 3 : 4);
    }

    /**
     * Camera counterpart of handleSelectFromAlbum. Code 1 returns Base64, code 2 a file path, and
     * code 5 is the follow-up crop. The photo is always read from pendingUri.
     */
    public void handleTakePhoto(final JSONObject data, final WVJBWebView.WVJBResponseCallback callback, final boolean encodeOrFilePath, final int chopType) {

        ((BaseWebViewFragment)this.fragmentView).registerActivityResultListener(new ActivityResultListener() {
            @Override
            public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                boolean consumed = false;
                Timber.d("onActivityResult for TAKE_PHOTO requestCode: %s resultCode: %s ",
                        requestCode,
                        resultCode);
                Tools.logIntentBundle(data);

                if (1 == requestCode
                        || 2 == requestCode) {
                    consumed = true;
                    Timber.d("RequestIds.TAKE_PHOTO_ENCODE_FILE_TO_BASE_64 == requestCode " +
                            "|| RequestIds.TAKE_PHOTO_ENCODE_RETURN_FILE_PATH == requestCode");

                    // A cancel reports nulls but keeps consumed true.
                    if (Activity.RESULT_OK != resultCode) {
                        callWebViewReturnFile(null, null);
                    } else if (encodeOrFilePath) {

                        // Reads pendingUri rather than the result Intent. With EXTRA_OUTPUT set,
                        // the camera writes the image to that URI, and the returned Intent may
                        // carry no data.
                        new UriToBase64(baseRepo, jobExecutor, mainThreadScheduler).setObjArg1(com.domain.sinodynamic.tng.consumer.net.http.block.Uri.parse(pendingUri.toString()))
                                .execute(new DefaultSubscriber<APIResultEntity>() {
                                    @Override
                                    public void onStart(UIConfig uiConfig) {
                                    }

                                    @Override
                                    public void onNext(APIResultEntity resultEntity) {
                                        super.onNext(resultEntity);
                                        Timber.d("UriToBase64 onNext data: %s", resultEntity.getData() != null ? resultEntity.getData().substring(0, 100) : null);
                                        callWebViewReturnFile(null, resultEntity.getData());
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        super.onError(e);
                                        Timber.d("onError e: %s", e);
                                        callWebViewReturnFile(null, null);
                                    }
                                });
                    } else {
                        // CROP PHOTO
                        if(chopType > 0 ) {
                            ((BaseWebViewFragment) fragmentView).registerActivityResultListener(new ActivityResultListener() {
                                @Override
                                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                                    boolean consumed = false;

                                    Tools.logIntentBundle(data);
                                    Timber.d("onActivityResult for TAKE_PHOTO_CROP_PHOTO requestCode: %s resultCode: %s ",
                                            requestCode,
                                            resultCode);

                                    // Only the camera crop result (code 5) is handled here.
                                    if (5 == requestCode) {
                                        consumed = true;
                                        if (Activity.RESULT_OK == resultCode && null != data.getData()) {
                                            Uri uri = data.getData();

                                            String croppedFilePath = new File(uri.getPath()).getAbsolutePath();

                                            Timber.d("croppedFilePath %s", croppedFilePath);

                                            callWebViewReturnFile(croppedFilePath, null);
                                        } else {
                                            callWebViewReturnFile(null, null);
                                        }
                                    }
                                    return consumed;
                                }

                                @Override
                                public boolean removeOnDoneSomething() {
                                    return true;
                                }
                            });

                            Bundle cropBundle = new Bundle();
                            cropBundle.putInt("TYPE_OF_CROP", chopType == 1 ? 1 : 3);
                            // The crop screen gets the MediaStore URI the camera wrote to.
                            cropBundle.putParcelable("KEY_FILE_PATH", pendingUri);

                            ((ConciseNavigator) ((B) fragmentView).getNavigator()).toCropImageActivity((BaseFragment) fragmentView,
                                    5, cropBundle);
                        } else {
                            // No crop: the captured image is re-encoded to a JPEG file in the
                            // permanent cache dir, and that file's path goes to the page.
                            new UriToBitmapWrapper(baseRepo, jobExecutor, mainThreadScheduler)
                                    .setObjArg1(com.domain.sinodynamic.tng.consumer.net.http.block.Uri.parse(pendingUri.toString()))
                                    .buildUseCaseObservable()
                                    .flatMap(new Func1<APIResultEntity, Observable<APIResultEntity>>() {
                                        @Override
                                        public Observable<APIResultEntity> call(APIResultEntity apiResultEntity) {
                                            return new BitmapToFilePath(baseRepo, jobExecutor, mainThreadScheduler)
                                                    .setObjArg1(apiResultEntity.getDataObj())
                                                    .setArg1(new File(PermanentStorage.getInstance().getCacheDir(),
                                                            PCIBitmapUtils.makeDateJEPGFileName()).getAbsolutePath())
                                                    .buildUseCaseObservable();
                                        }
                                    })
                                    .observeOn(mainThreadScheduler.getScheduler())
                                    .subscribe(new StubSubscriber<APIResultEntity>() {
                                        @Override
                                        public void onNext(APIResultEntity resultEntity) {
                                            String croppedImageFilePath = resultEntity.getData();
                                            Timber.d("croppedImageFilePath");
                                            callWebViewReturnFile(croppedImageFilePath, null);
                                        }

                                        @Override
                                        public void onError(Throwable e) {
                                            e.printStackTrace();
                                            callWebViewReturnFile(null, null);
                                        }
                                    });
                        }
                    }
                } else {
                    // Results for other request codes are left unconsumed for other listeners.
                    Timber.d("RequestIds.TAKE_PHOTO_ENCODE_FILE_TO_BASE_64 != requestCode");
                }

                return consumed;
            }

            @Override
            public boolean removeOnDoneSomething() {
                return true;
            }
        });

        try {
            // pendingUri must be set before the camera starts, because the listener above reads it
            // when the result comes back. If making the URI or starting the camera throws, the
            // page gets nulls at once.
            pendingUri = AndroidMediaStoreUtils.makeImageUriInMediaStore(activity.getContentResolver());
            startCameraWithUri(encodeOrFilePath ? 1 : 2, pendingUri);
        } catch (Exception e) {
            e.printStackTrace();
            callWebViewReturnFile(null, null);
        }
    }

}
