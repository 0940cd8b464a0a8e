/*
 * WebView with a JS bridge that counts onDraw calls since the last layout and reports each new
 * count to an optional listener. Setting the listener also turns that reporting on or off. It can
 * also read a canvas's backing bitmap through reflection on a private Canvas field.
 */
package com.ellanix.tng.base.view.jsbridge;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.gzsll.jsbridge.WVJBWebView;

import java.lang.reflect.Field;

import timber.log.Timber;

public class MyWVJBWebView extends WVJBWebView {


    public MyWVJBWebView(Context context) {
        super(context);
    }

    public MyWVJBWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyWVJBWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private boolean logOnDraw = false;

    public void setLogOnDraw(boolean logOnDraw) {
        this.logOnDraw = logOnDraw;
    }

    public boolean getLogOnDraw() {
        return logOnDraw;
    }

    public interface DrawCountListener {
        void onDrawCountChange(long count);
    }

    private DrawCountListener drawCountListener;

    /**
     * A non-null listener turns reporting on and null turns it off; calling setLogOnDraw
     * afterwards can still override this.
     */
    public void setDrawCountListener(DrawCountListener drawCountListener) {
        this.drawCountListener = drawCountListener;
        setLogOnDraw(true);
        if (drawCountListener == null) {
            setLogOnDraw(false);
        }
    }


    /**
     * Reset to zero on every layout, so after one layout and three draws the listener sees 1, 2
     * and 3.
     */
    private long drawCount;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawCount++;

        if (logOnDraw && drawCountListener != null) {
            drawCountListener.onDrawCountChange(drawCount);
        }
    }


    /**
     * Returns 0 whenever no bitmap can be read from the canvas.
     */
    private int getPixelColor(Canvas canvas, int x, int y) {
        Bitmap bitmap = getBitmap(canvas);
        if (bitmap != null) {
            return bitmap.getPixel(x, y);
        } else {
            return 0;
        }
    }

    /**
     * Cached after the first successful lookup so later calls skip the reflective search.
     */
    Field bitmapField = null;

    public Bitmap getBitmap(Canvas canvas) {
        Bitmap bitmap = null;
        // Any failure, such as a missing field or denied access, is printed and gives null.
        try {
            if (bitmapField == null) {
                bitmapField = Canvas.class.getDeclaredField("mBitmap");
                bitmapField.setAccessible(true);
            }
            bitmap = (Bitmap) bitmapField.get(canvas);
        } catch (Throwable t) {
            t.printStackTrace();
        }

        return bitmap;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        drawCount = 0;

        if (logOnDraw) {
            Timber.d("onLayout");
        }
    }
}
