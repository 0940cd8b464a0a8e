/*
 * Loads the app's startup web page in the base versatile fragment's web view. Once the web view is
 * attached, it requests the startup permissions. When all are granted, it loads either the splash
 * (for the very first fragment) or the path from getPathToBeLoaded. A permanent denial finishes
 * the activity and opens the app's settings, and any other denial asks again. The splash comes
 * from the downloaded views folder, falling back to unpacking the prepackaged splash and 404
 * assets, and finally to the 404 page. Shakes are passed to the presenter created in onCreate.
 */
package com.ellanix.tng.consumer.view.modern.versatile;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.webkit.WebSettings;
import android.widget.Toast;

import com.data.ellanix.tng.consumer.source.BaseRepoFactory;
import com.data.ellanix.tng.consumer.util.Tools;
import com.data.ellanix.tng.consumer.util.permission.TNGPermissionMgr;
import com.domain.sinodynamic.tng.consumer.constants.CommonPaths;
import com.domain.sinodynamic.tng.consumer.constants.TNGPrepackageInfo;
import com.domain.sinodynamic.tng.consumer.function.Action00;
import com.domain.sinodynamic.tng.consumer.function.Action03;
import com.domain.sinodynamic.tng.consumer.interfacee.Restartable;
import com.domain.sinodynamic.tng.consumer.repository.BaseRepo;
import com.ellanix.tng.base.navigation.ZygoteNavigator;
import com.ellanix.tng.base.presentation.companion.error.code.ErrorCodeHandler;
import com.ellanix.tng.base.view.fragment.versatile.BaseVersatileFragment;
import com.ellanix.tng.base.view.jsbridge.MyWVJBWebView;
import com.ellanix.tng.consumer.navigation.Navigator;

import java.io.File;
import java.util.Arrays;

import timber.log.Timber;

public class VersatileFragment extends BaseVersatileFragment implements VersatileView {

    private VersatileFragmentPresenter presenter;
    private static final boolean ENABLE_DEBUG_MODE = false;
    private static final boolean ENABLE_TRACE_MODE = false;

    @Override public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter gets this fragment both as the browser view and as the fragment, plus an
        // error handler bound to it.
        presenter = new VersatileFragmentPresenter(this, this, new ErrorCodeHandler(this));
    }

    @Override public void onResume() {
        super.onResume();
        Timber.d("onResume Fragment : " + getClass().getName());

    }

    @Override public void onStop() {
        super.onStop();
    }

    @Override public void onDestroyView() {
        super.onDestroyView();
    }

    @Override protected void onWebViewAttached(MyWVJBWebView webView) {
        super.onWebViewAttached(webView);
        // Permissions are checked only once the web view exists, because every load path calls
        // webView.loadUrl.
        checkAndRequestPermission();
    }

    private void checkAndRequestPermission() {
        final Action00 loadAction = new Action00() {
            @Override public void call() {
                // Splash or main page is decided when the action runs, after permission is
                // granted.
                if (isVeryFirstFragment()) {
                    loadVeryFirstSplash();
                } else {
                    loadMainPage();
                }
            }
        };
        requestStartupPermissions(new Action03<Integer, String[], int[]>() {
            // The callback gets the request code, the requested permissions and their grant
            // results.
            @Override public void call(Integer integer, String[] permissions, int[] ints) {
                Timber.d("checkAndRequestPermission callback permissions: %s status: %s", Arrays.toString(permissions), Arrays.toString(ints));
                if (TNGPermissionMgr.isAllGranted(ints)) {
                    loadAction.call();
                } else if (TNGPermissionMgr.isPermissionDeniedPermanently(activity, permissions)) {
                    Toast.makeText(activity, "Please grant permissions to this app in Setting page!", Toast.LENGTH_LONG).show();
                    // Finishes the activity, then opens the settings screen through the fragment's
                    // startActivity.
                    activity.finish();
                    moveAppToSettingPage();
                } else {
                    // Asks again. This repeats until everything is granted or a denial becomes
                    // permanent.
                    checkAndRequestPermission();
                }
            }
        });
    }

    private void moveAppToSettingPage() {
        Intent intent = new Intent();
        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // Builds a "package:<this package>" URI for the app details settings screen.
        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        Timber.d("moveAppToSettingPage uri: %s", uri);
        intent.setData(uri);
        startActivity(intent);
    }

    protected void loadMainPage() {
        Timber.d("registerAndLoad pathToBeLoaded: %s", getPathToBeLoaded());
        String urlPath = getPathToBeLoaded();
        if (!urlPath.startsWith("http")) {
            urlPath = "file://" + urlPath;
        }
        webView.loadUrl(urlPath);
    }

    private void loadVeryFirstSplash() {
        loadDownloadedSplash();
    }

    /**
     * The splash version is recorded only when its unzip succeeds. The 404 template is unpacked
     * either way, and its result is not checked. Afterwards it loads views/splash/index.html under
     * the cache root if that file exists, or otherwise the error page.
     */
    private void unpackPerPackageSplash() {
        Timber.d("perPackageSplash");
        BaseRepo repo = BaseRepoFactory.getFactory().generate(BaseRepoFactory.AppRepoMode.NORMAL);
        TNGPrepackageInfo.PrePackageArgument splash =
                TNGPrepackageInfo.getInstance().getSplashPerPackage();
        boolean success = repo.unzipAssetFile(splash.fileName, splash.extractPath);
        if (success) {
            repo.getVersionMgr().updateVersion(splash.versionKey, splash.version);
        }
        TNGPrepackageInfo.PrePackageArgument viewTemplate =
                TNGPrepackageInfo.getInstance().getDefault404PerPackage();
        repo.unzipAssetFile(viewTemplate.fileName, viewTemplate.extractPath);
        File splashIndex = new File(new File(cache.getRootFolder(), "/views/splash/"), "index.html");
        if (splashIndex.exists()) {
            webView.loadUrl("file://" + splashIndex.getAbsolutePath());
        } else {
            loadErrorPage();
        }
    }

    /**
     * First choice: an index.html already present under views/splash in the cache root. Otherwise
     * it unpacks the prepackaged copy.
     */
    private void loadDownloadedSplash() {
        File splashViewRoot = new File(cache.getRootFolder(), "/views/splash/");
        String urlPath = "file://" + new File(splashViewRoot, "index.html").getAbsolutePath();
        Timber.d("url: %s", urlPath);
        Tools.logViewFolder("afterDownloadSplash");
        boolean splashFileExists = new File(splashViewRoot, "index.html").exists();
        if (splashFileExists) {
            webView.loadUrl(urlPath);
        } else {
            unpackPerPackageSplash();
        }
    }

    @Override protected ZygoteNavigator createNavigator() {
        return Navigator.getInstance(navigatorResProvider);
    }

    @Override protected void configureWebView(MyWVJBWebView webView) {
        super.configureWebView(webView);
        // setMixedContentMode exists only from Lollipop on. Older versions keep the WebView
        // default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
    }

    /**
     * The hosting activity must implement Restartable. In VersatileActivity this finishes the
     * activity and starts a fresh one with a plain intent.
     */
    @Override public void restartThisActivity() {
        ((Restartable) activity).restart();
    }

    @Override public void onShakeDetected() {
        presenter.callOnMotionShakeDetected();
    }

    @Override protected void loadErrorPage() {
        // Loads index.html from the CommonPaths.DEFAULT_404 directory as a file URL.
        String path = CommonPaths.DEFAULT_404;
        File error404 = new File(path, "index.html");
        String pathToBeLoaded = "file://" + error404.getAbsolutePath();
        webView.loadUrl(pathToBeLoaded);
    }

}
