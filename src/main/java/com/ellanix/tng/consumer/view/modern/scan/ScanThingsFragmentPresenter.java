/*
 * Exposes a scanner web page's bridge calls to the native camera and gallery. registerAllHandler
 * first registers the entries in handlerContainers (a turnOnScanner handler that checks CAMERA
 * permission before switching the scanner on), then the direct turnOffScanner, pauseScanner,
 * resumeScanner, focus and selectFromGallery handlers. Most handlers forward straight to
 * mBrowserView. A gallery pick instead goes through an activity-result listener and a
 * repository-backed decoding interactor, and ends in the page's scanResult JS handler.
 * buildResponse shapes the fail replies sent back through the bridge callback.
 */
package com.ellanix.tng.consumer.view.modern.scan;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import com.data.ellanix.tng.consumer.model.ActivityResultListener;
import com.data.ellanix.tng.consumer.source.BaseRepoFactory;
import com.data.ellanix.tng.consumer.util.permission.TNGPermissionMgr;
import com.domain.sinodynamic.tng.consumer.function.Action03;
import com.domain.sinodynamic.tng.consumer.interactor.StubSubscriber;
import com.domain.sinodynamic.tng.consumer.interactor.js.common.HandleJSCallScanQRCodeByUri;
import com.domain.sinodynamic.tng.consumer.json.JSONException;
import com.domain.sinodynamic.tng.consumer.json.JSONObject;
import com.domain.sinodynamic.tng.consumer.model.APIResultEntity;
import com.domain.sinodynamic.tng.consumer.model.io.Pair;
import com.domain.sinodynamic.tng.consumer.net.http.block.Uri;
import com.domain.sinodynamic.tng.consumer.repository.BaseRepo;
import com.gzsll.jsbridge.WVJBWebView;
import com.ellanix.tng.base.presentation.companion.error.code.ErrorCodeHandler;
import com.ellanix.tng.base.presentation.presenter.fragment.BaseWebViewFragmentPresenter;
import com.ellanix.tng.base.view.ScannerBrowserView;
import com.ellanix.tng.base.view.fragment.BaseWebViewFragment;
import com.ellanix.tng.base.view.jsbridge.MyWVJBHandler;
import com.ellanix.tng.base.view.jsbridge.WVJBHandlerContainer;

import timber.log.Timber;

public class ScanThingsFragmentPresenter<T extends ErrorCodeHandler, B extends BaseWebViewFragment, K extends ScannerBrowserView>
        extends BaseWebViewFragmentPresenter<T, B, K> {

    /**
     * Repository built once per presenter in NORMAL mode; here only the gallery decoding
     * interactor uses it.
     */
    private BaseRepo repo = BaseRepoFactory.getFactory().generate(BaseRepoFactory.AppRepoMode.NORMAL);
    /**
     * Containers registered by createDownloadFlow through registerHandler, which also hands each
     * MyWVJBHandler the fragment's permission handler holder. Each container pairs a bridge name
     * with its handler and declared permissions.
     */
    private WVJBHandlerContainer[] handlerContainers = new WVJBHandlerContainer[]{

            // turnOnScanner
            new WVJBHandlerContainer<>()
                    .setHandlerName("turnOnScanner")
                    .addPermissions(Manifest.permission.CAMERA)
                    .setWVJBHandler(new MyWVJBHandler() {

                        @Override
                        public void request(JSONObject requestJson, final WVJBWebView.WVJBResponseCallback responseCallback) {

                            Timber.d("turnOnScanner : %s", requestJson);

                            // Defaults to portrait: when getBoolean throws JSONException, for
                            // example because the key is absent, the exception is only logged and
                            // false is kept.
                            boolean landscapeArg = false;
                            try {
                                landscapeArg = requestJson.getBoolean("landscape");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // A final copy is needed because the anonymous permission callback
                            // below captures it, while landscapeArg itself is reassigned.
                            final boolean finalLandscapeArg = landscapeArg;
                            // Request code 45 is passed with the CAMERA permission, and the
                            // callback below runs with the resulting grantResults.
                            mFragmentView.checkAndRequestPermission(45,
                                    new String[]{Manifest.permission.CAMERA}, new Action03<Integer, String[], int[]>() {
                                        @Override
                                        public void call(Integer requestCode, String[] permissions, int[] grantResults) {

                                            // On grant the scanner is switched on and nothing is
                                            // sent through responseCallback; exceptions from
                                            // turnOnScanner are only logged.
                                            if (TNGPermissionMgr.isAllGranted(grantResults)) {
                                                try {
                                                    mBrowserView.turnOnScanner(finalLandscapeArg);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            } else {
                                                // Whether or not the denial is permanent, the page
                                                // gets status fail with errorCode E0002 and no data
                                                // object, i.e.
                                                // {"status":"fail","errorCode":"E0002"}.
                                                if (TNGPermissionMgr.isPermissionDeniedPermanently(activity, permissions)) {
                                                    Pair<JSONObject, JSONObject> responsePair = buildResponse(false, "E0002", false);
                                                    responseCallback.callback(responsePair.first.toString());
                                                    return;
                                                }
                                                Pair<JSONObject, JSONObject> responsePair = buildResponse(false, "E0002", false);
                                                responseCallback.callback(responsePair.first.toString());
                                            }
                                        }
                                    });
                        }
                    })
    };

    public ScanThingsFragmentPresenter(K browserView, B baseFragmentView, T vt) {
        super(browserView, baseFragmentView, vt);
    }

    /**
     * Container handlers are registered first, then the camera scanner handlers; turnOnScanner
     * comes from handlerContainers here rather than from registerTurnOnScanner.
     */
    public void registerAllHandler() {
        createDownloadFlow();
        registerCameraThingsScanner();
    }

    ////////////// Start Set WebView interface /////////////////////////////////////////////////

    /**
     * 1.turnOffScanner
     * 2.pauseScanner
     * 3.resumeScanner
     * 4.focus
     * 5.selectFromGallery
     */
    public void registerCameraThingsScanner() {

        registerTurnOffScanner();
        registerPauseScanner();
        registerResumeScanner();
        registerRequestFocusForScanner();
        registerSelectFromGallery();
    }

    public void registerRequestFocusForScanner() {
        // Listen JS registerHandler("focus")
        mBrowserView.registerHandlerForWebView("focus", new MyWVJBHandler() {
            @Override
            public void request(JSONObject requestJson, WVJBWebView.WVJBResponseCallback responseCallback) {
                // The request body is ignored and responseCallback is never invoked, so the page
                // gets no acknowledgement; the turnOff, pause and resume handlers below follow the
                // same pattern.
                mBrowserView.cameraFocus();
            }
        });
    }

    /**
     * Registers the same turnOnScanner behaviour directly on the browser view; going this route,
     * registerHandler does not give the handler a permission handler holder.
     */
    public void registerTurnOnScanner() {

        // Listen JS registerHandler("turnOnScanner")
        mBrowserView.registerHandlerForWebView("turnOnScanner", new MyWVJBHandler() {
            @Override
            public void request(JSONObject requestJson, final WVJBWebView.WVJBResponseCallback responseCallback) {

                Timber.d("turnOnScanner : %s", requestJson);

                boolean landscapeArg = false;
                try {
                    landscapeArg = requestJson.getBoolean("landscape");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                final boolean finalLandscapeArg = landscapeArg;
                mFragmentView.checkAndRequestPermission(45,
                        new String[]{Manifest.permission.CAMERA}, new Action03<Integer, String[], int[]>() {
                            @Override
                            public void call(Integer requestCode, String[] permissions, int[] grantResults) {

                                if (TNGPermissionMgr.isAllGranted(grantResults)) {
                                    try {
                                        mBrowserView.turnOnScanner(finalLandscapeArg);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    if (TNGPermissionMgr.isPermissionDeniedPermanently(activity, permissions)) {
                                        Pair<JSONObject, JSONObject> responsePair = buildResponse(false, "E0002", false);
                                        responseCallback.callback(responsePair.first.toString());
                                        return;
                                    }
                                    Pair<JSONObject, JSONObject> responsePair = buildResponse(false, "E0002", false);
                                    responseCallback.callback(responsePair.first.toString());
                                }
                            }
                        });

            }
        });
    }

    public void registerTurnOffScanner() {

        // Listen JS registerHandler("turnOffScanner")
        mBrowserView.registerHandlerForWebView("turnOffScanner", new MyWVJBHandler() {
            @Override
            public void request(JSONObject requestJson, WVJBWebView.WVJBResponseCallback responseCallback) {
                mBrowserView.turnOffScanner();
            }
        });
    }

    public void registerPauseScanner() {

        // Listen JS registerHandler("pauseScanner")
        mBrowserView.registerHandlerForWebView("pauseScanner", new MyWVJBHandler() {
            @Override
            public void request(JSONObject requestJson, WVJBWebView.WVJBResponseCallback responseCallback) {
                mBrowserView.pauseScanner();
            }
        });
    }

    public void registerResumeScanner() {

        // Listen JS registerHandler("resumeScanner")
        mBrowserView.registerHandlerForWebView("resumeScanner", new MyWVJBHandler() {
            @Override
            public void request(JSONObject requestJson, WVJBWebView.WVJBResponseCallback responseCallback) {
                mBrowserView.resumeScanner();
            }
        });
    }

    public void registerSelectFromGallery() {

        // The result listener is registered before the picker is launched, so the pick result,
        // tagged with request code 4, can reach it.
        mBrowserView.registerHandlerForWebView("selectFromGallery", new MyWVJBHandler() {
            @Override
            public void request(JSONObject requestJson, WVJBWebView.WVJBResponseCallback responseCallback) {

                mFragmentView.registerActivityResultListener(new ActivityResultListener() {
                    @Override
                    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                        Timber.d("registerSelectFromGallery requestCode: %s resultCode: %s intent: %s uri: %s", requestCode, resultCode, data, data == null ? null : data.getData());
                        // Only request code 4 is claimed by returning true; any other code returns
                        // false and is left unclaimed.
                        if (requestCode == 4) {
                            // A cancelled or failed pick is still claimed but sends nothing to the
                            // page.
                            if (resultCode == Activity.RESULT_OK) {
                                if (data != null && data.getData() != null) {

                                    // The Android content Uri is re-parsed from its string form
                                    // into the domain Uri type the interactor takes.
                                    Uri uri = com.domain.sinodynamic.tng.consumer.net.http.block.Uri.parse(data.getData().toString());

                                    // The interactor gets the repo, jobExecutor and
                                    // mainThreadScheduler, plus the picked Uri as its first object
                                    // argument. The page then receives the decoded text, or an
                                    // empty string when the result data is null or an error
                                    // occurs.
                                    new HandleJSCallScanQRCodeByUri(repo, jobExecutor, mainThreadScheduler)
                                            .setObjArg1(uri)
                                            .execute(new StubSubscriber<APIResultEntity>() {

                                                @Override
                                                public void onNext(APIResultEntity apiResultEntity) {
                                                    Timber.d("HandleJSCallScanQRCodeByUri: %s data: %s", apiResultEntity, apiResultEntity.getData());
                                                    callScanResult(apiResultEntity.getData() == null ? "" : apiResultEntity.getData());
                                                }

                                                @Override
                                                public void onError(Throwable e) {
                                                    super.onError(e);
                                                    e.printStackTrace();
                                                    callScanResult("");
                                                }
                                            });

                                } else {
                                    // An OK result without an Intent or Uri reports an empty code
                                    // to the page.
                                    callScanResult("");
                                }
                            }
                            return true;
                        }
                        return false;
                    }

                    @Override
                    public boolean removeOnDoneSomething() {
                        return true;
                    }
                });

                // Uses the same request code 4 that the listener above checks for.
                openImagePicker(4);
            }
        });

    }

    /**
     * Wraps the text as a code field and pushes it to the page's scanResult JS handler; for
     * example "ABC" is sent as {"code":"ABC"}. The gallery flow sends an empty string for every
     * failure path.
     */
    public void callScanResult(String scanResult) {
        JSONObject output = new JSONObject();
        try {
            output.put("code", scanResult);
            Timber.d("mBrowserView.callJSHandlerWithData(\"scanResult\", output.toString()) : %s", output.toString());
            mBrowserView.callJSHandlerWithData("scanResult", output.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void openImagePicker(int pickImageRequestCode) {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        mFragmentView.startActivityForResult(Intent.createChooser(intent, ""), pickImageRequestCode);
    }

    ////////////// End Set WebView interface //////////////////////////////////////////////////////

    ////////////// Start Common ///////////////////////////////////////////////////////////////////

    protected Pair<JSONObject, JSONObject> buildResponse(boolean isSuccess, String errorCode, boolean containData) {

        // Build Response, data field is optional
        JSONObject responseJson = new JSONObject();
        try {
            // status maps true to "success" and false to "fail"; errorCode is stored exactly as
            // given.
            responseJson.put("status", isSuccess ? "success" : "fail");
            responseJson.put("errorCode", errorCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // dataJson is always returned, and only when containData is true is it also attached to
        // the response under "data".
        JSONObject dataJson = new JSONObject();
        if (containData) {
            dataJson = new JSONObject();
            try {
                responseJson.put("data", dataJson);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }

        // first is the full response and second the data object; the handlers in this presenter
        // send only first.
        return new Pair<>(responseJson, dataJson);
    }

    /**
     * Registers every handler container with the web view.
     */
    protected void createDownloadFlow() {

        // Loop Register
        for (WVJBHandlerContainer handlerContainer : handlerContainers) {
            // Registration follows the array order.
            registerHandler(handlerContainer);
        }
    }

    private void registerHandler(WVJBHandlerContainer handlerContainer) {

        final WVJBWebView.WVJBHandler wvjbHandler = handlerContainer.getWVJBHandler();
        // Only MyWVJBHandler instances receive the fragment's permission handler holder, which is
        // read by casting mFragmentView to BaseWebViewFragment.
        if (wvjbHandler instanceof MyWVJBHandler) {
            ((MyWVJBHandler) wvjbHandler).setPermissionHandlerHolder(((BaseWebViewFragment) mFragmentView).getPermissionHandlerHolder());
        }
        // The container's name is the bridge address the page calls.
        String address = handlerContainer.getHandlerName();
        mBrowserView.registerHandlerForWebView(address, wvjbHandler);
    }

    ////////////// End Common /////////////////////////////////////////////////////////////////////

}
