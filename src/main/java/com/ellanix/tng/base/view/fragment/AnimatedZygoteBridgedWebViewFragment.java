/*
 * WebView fragment that detects when the bridged WebView first draws real content, then animates
 * in and tells its presenter the WebView is ready. After onCreateView it listens to the WebView's
 * draw count. On each counted draw it posts a pixel check that renders the WebView into a small
 * bitmap, and it checks the time elapsed since view creation. Either a non-white sample or passing
 * the time limit calls stopCounting, which acts once and then removes the listener.
 */
package com.ellanix.tng.base.view.fragment;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gzsll.jsbridge.WVJBWebViewClient;
import com.ellanix.tng.base.navigation.ZygoteNavigator;
import com.ellanix.tng.base.view.jsbridge.MyWVJBWebView;

import java.util.concurrent.atomic.AtomicBoolean;

import timber.log.Timber;

public abstract class AnimatedZygoteBridgedWebViewFragment<T extends ZygoteNavigator, W extends MyWVJBWebView,
    C extends WVJBWebViewClient>
    extends ZygoteBridgedWebViewFragment<T, W, C> {

  private long intervalMillis = 15;
  private Bitmap bitmap;
  private Canvas canvas;
  private Paint paint;

  private static Handler pixelCheckHandler = new Handler();
  private AtomicBoolean webViewReady = new AtomicBoolean(false);
  private static final long timeLimitMillis = 1000; // ms
  private long startTimeMillis;

  private boolean skipNextDraw = false;

  private final boolean pending;

  public AnimatedZygoteBridgedWebViewFragment() {
    super();
    pending = false;
  }

  @NonNull @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    View rootView = super.onCreateView(inflater, container, savedInstanceState); // need to call
    // Start of the timeout window: a draw 1200 ms later gives 1200 > 1000, so readiness is forced
    // even if every sample is still white.
    startTimeMillis = System.currentTimeMillis();

    webView.setDrawCountListener(new MyWVJBWebView.DrawCountListener() {
      @Override public void onDrawCountChange(long drawCount) {
        // Each pixel check sets this flag when it finishes, so the next counted draw is ignored
        // and clears it.
        if (skipNextDraw) {
          skipNextDraw = false;
        } else {
          // sample a few pixels of the rendered WebView; anything not pure white means content is drawn
          pixelCheckHandler.post(new Runnable() {
            @Override public void run() {
              // The bitmap, canvas and paint are created lazily and reused across checks until
              // content is found.
              if (bitmap == null) {
                bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
              }

              if (canvas == null) {
                canvas = new Canvas(bitmap);
              }

              if (paint == null) {
                paint = new Paint();
              }

              webView.draw(canvas);
              int pixel0 = bitmap.getPixel(50, 50);
              int pixel1 = bitmap.getPixel(0, 0);
              int pixel2 = bitmap.getPixel(75, 75);

              int blue = 0xff & pixel0;
              int green = 0xff & (pixel0 >>> 8);
              int red = 0xff & (pixel0 >>> 16);

              // 0xffffffff is opaque white in ARGB. If the centre, top-left or (75,75) sample
              // differs from it, content is drawn, and the bitmap is recycled and dropped.
              if (pixel0 != 0xffffffff || pixel1 != 0xffffffff  || pixel2 != 0xffffffff) {
                stopCounting();
                bitmap.recycle();
                bitmap = null;
                canvas = null;
                paint = null;
              }
              skipNextDraw = true;
            }
          });

          boolean switchToZygote =
              (System.currentTimeMillis() - startTimeMillis) > timeLimitMillis;
          if (switchToZygote) {
            Timber.d("(System.currentTimeMillis() - mStartOnCreateTimeInMillis) > TIME_LIMIT");
            stopCounting();
          }
        }
      }
    });
    return rootView;
  }

  private void stopCounting() {
    // Only the first caller gets through, so animateIn and onWebViewReady run once even though
    // both the pixel check and the timeout call this.
    if (!webViewReady.compareAndSet(false, true)) {
      return;
    }
    Timber.d("stopCountInWebView");
    animateIn();
    getZygoteBridgedWebViewFragmentPresenter().onWebViewReady();
    // Detaching the listener stops further draw callbacks from reaching this fragment.
    webView.setDrawCountListener(null);
  }

  @Override
  public boolean isWebViewReady() {
    return webViewReady.get();
  }

  @Override protected boolean shouldAnimate() {
    return false;
  }
}
