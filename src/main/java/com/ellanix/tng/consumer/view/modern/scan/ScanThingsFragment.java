/*
 * Shows a web page together with a camera barcode scanner that the page controls. The presenter
 * registers the page's handlers once the web view is ready, and those handlers call back through
 * the ScannerBrowserView methods to turn the scanner on or off, pause it, resume it or focus it.
 * In portrait mode the scanner is created and removed directly. In landscape mode, turning it on
 * or off only requests a new screen orientation, and onConfigurationChanged then starts or stops
 * the scanner and swaps the web view for the frame container. Each decoded barcode answers any
 * pending bridge request, is passed to the page through the presenter, and then turns the scanner
 * off.
 */
package com.ellanix.tng.consumer.view.modern.scan;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CompoundBarcodeView;
import com.ellanix.tng.base.presentation.companion.error.code.ErrorCodeHandler;
import com.ellanix.tng.base.view.ScannerBrowserView;
import com.ellanix.tng.base.view.bridge.Answerable;
import com.ellanix.tng.base.view.bridge.BridgeAnswer;
import com.ellanix.tng.base.view.jsbridge.MyWVJBWebView;
import com.ellanix.tng.consumer.R;
import com.ellanix.tng.consumer.view.modern.versatile.VersatileFragment;

import java.util.List;

import timber.log.Timber;

public class ScanThingsFragment extends VersatileFragment implements BarcodeCallback, ScannerBrowserView {
    @BindView(R.id.scannerContainer) RelativeLayout scannerContainer;
    @BindView(R.id.frameContainer) RelativeLayout frameContainer;
    /**
     * Null whenever no scanner exists. startScanner creates it and stopScanner drops it, and every
     * other method checks it for null first.
     */
    CompoundBarcodeView barcodeView;
    /**
     * Mode chosen by the last turnOnScanner call. It decides whether turnOffScanner, stopScanner
     * and the back key go through an orientation change.
     */
    boolean landscape = false;
    private ScanThingsFragmentPresenter<ErrorCodeHandler, ScanThingsFragment, ScannerBrowserView> presenter;
    /**
     * Pending bridge request from onAnswerableAccepted, which barcodeResult answers with the
     * scanned text.
     */
    private Answerable answerable;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is passed twice, as the fragment and as the ScannerBrowserView the
        // presenter drives.
        presenter = new ScanThingsFragmentPresenter<>(this, this, new ErrorCodeHandler(this));
    }

    @Override
    @NonNull
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        // Binds scannerContainer and frameContainer, which startScanner and stopScanner use.
        ButterKnife.bind(this, rootView);

        return rootView;
    }

    @Override
    protected void onWebViewReady(MyWVJBWebView webView) {
        super.onWebViewReady(webView);
        clearBackground();
        // Handlers are registered only after the web view exists, because the page calls them
        // through it.
        presenter.registerAllHandler();
    }

    @Override
    protected void onAnswerableAccepted(Answerable answerable) {
        super.onAnswerableAccepted(answerable);
        this.answerable = answerable;
    }

    @Override
    public boolean onBackPressed() {
        boolean handled;
        // In landscape mode with a running scanner, back turns the scanner off by returning to
        // portrait and consumes the event. Otherwise it returns false and leaves the back key to
        // the caller.
        if (landscape && null != barcodeView) {
            turnOffScanner();
            handled = true;
        } else {
            handled = false;
        }
        return handled;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resume and pause keep the camera in step with the fragment lifecycle. They do nothing
        // when no scanner exists.
        resumeScanner();
    }

    @Override
    public void onPause() {
        super.onPause();
        pauseScanner();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    protected void clearBackground() {
        // A transparent background keeps the web view from covering what lies behind it.
        webView.setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public void turnOnScanner(boolean landscape) {
        Timber.d("turnOnScanner");
        this.landscape = landscape;
        if (landscape) {
            // In landscape mode the scanner is not created here. It starts from
            // onConfigurationChanged once the new orientation arrives.
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            startScanner();
        }
    }

    @Override
    public void turnOffScanner() {
        Timber.d("turnOffScanner");
        if (landscape) {
            // In landscape mode the stop happens when the change back to portrait reaches
            // onConfigurationChanged.
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            stopScanner();
        }
    }

    @Override
    public void pauseScanner() {
        if (null != barcodeView) {
            barcodeView.pause();
        }
    }

    @Override
    public void resumeScanner() {
        if (null != barcodeView) {
            barcodeView.resume();
        }
    }

    @Override
    public void cameraFocus() {
        Timber.d("cameraFocus");
        if (null != barcodeView) {
            barcodeView.requestFocus();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Any configuration change that does not report landscape stops the scanner. This includes
        // changes while a portrait-mode scanner is running.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            startScanner();
        } else {
            stopScanner();
        }
    }

    private void startScanner() {
        // The null check keeps a repeated start from adding a second scanner view.
        if (null == barcodeView) {
            barcodeView = new CompoundBarcodeView(getActivity());
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            scannerContainer.addView(barcodeView, layoutParams);
            // The scanner's status text is emptied and its viewfinder hidden, so only the camera
            // preview remains visible. decodeContinuous sends each decoded result to
            // barcodeResult, and resume starts the camera.
            barcodeView.setStatusText("");
            barcodeView.decodeContinuous(this);
            barcodeView.getViewFinder().setVisibility(View.INVISIBLE);
            barcodeView.resume();
            if (landscape) {
                webView.setVisibility(View.INVISIBLE);
                frameContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    private void stopScanner() {
        if (null != barcodeView) {
            // The scanner is paused before its view is removed, and the field is set to null so
            // the next start builds a new one.
            barcodeView.pause();
            scannerContainer.removeView(barcodeView);
            barcodeView = null;
        }
        // In landscape mode the web view comes back even if no scanner existed.
        if (landscape) {
            webView.setVisibility(View.VISIBLE);
            frameContainer.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_scan_things;
    }

    protected String getTitle() {
        return "Scan-Things-Fragment";
    }

    @Override
    public void barcodeResult(BarcodeResult result) {
        // Pausing first stops further decodes while this result is handled.
        barcodeView.pause();
        final String resultData = result.toString();
        Timber.d("barcodeResult resultData: %s", resultData);
        // With a pending bridge request, the result answers it as RESULT_OK under
        // KEY_STRING_DATA_1. The page gets scanResult in either case.
        if (null != answerable && null != resultData) {
            answerable.answerRequest(new BridgeAnswer("RESULT_OK").setData(new Intent().putExtra("KEY_STRING_DATA_1", resultData)));
            presenter.callScanResult(resultData);
        } else if (null != resultData) {
            presenter.callScanResult(resultData);
        }
        // Turning off the scanner here ends each scan after one result. In landscape mode this
        // returns the screen to portrait.
        turnOffScanner();
    }

    /**
     * Candidate points from partial decodes are not used.
     */
    @Override
    public void possibleResultPoints(List<ResultPoint> resultPoints) {
    }
}
