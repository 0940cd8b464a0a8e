/*
 * Lets its children receive taps but takes over a gesture once the finger moves far enough. From
 * then on it reports each further movement as a pixel delta to a listener, which moves the window.
 * Interception and dragging share the recorded down and last positions, so the ACTION_DOWN seen in
 * onInterceptTouchEvent must come before any move handled in onTouchEvent.
 */
package com.ellanix.tng.consumer.view.modern.call;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class InterceptFrameLayout extends FrameLayout {

    private int lastRawX, lastRawY;
    private int downRawX, downRawY;
    private OnPositionUpdateListener positionListener;

    public InterceptFrameLayout(Context context) {
        this(context, null);
    }

    public InterceptFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public InterceptFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setUpdatePositionListener(OnPositionUpdateListener positionListener) {
        this.positionListener = positionListener;
    }

    /**
     * Raw screen coordinates are used because this layout moves while being dragged, which would
     * distort view-relative coordinates.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastRawX = (int) event.getRawX();
                lastRawY = (int) event.getRawY();
                downRawX = lastRawX;
                downRawY = lastRawY;
                break;
            case MotionEvent.ACTION_MOVE:
                int deltaX = (int) event.getRawX() - downRawX;
                int deltaY = (int) event.getRawY() - downRawY;
                // Drag threshold is more than 5 px from the down point on either axis. Example: a
                // down at (100, 200) and a move to (108, 200) give deltaX 8, so the gesture is
                // intercepted and no child click fires. A move to (103, 204) stays a possible tap.
                if (Math.abs(deltaX) > 5 || Math.abs(deltaY) > 5) {
                    return true;
                }
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                // lastRaw still holds the down point on the first move handled here, so the first
                // delta also covers the threshold distance; after a down at x 100, a move to 112
                // reports 12, not 4.
                int deltaX = (int) event.getRawX() - lastRawX;
                int deltaY = (int) event.getRawY() - lastRawY;

                lastRawX = (int) event.getRawX();
                lastRawY = (int) event.getRawY();

                // The listener has to be set before any drag, since it is called without a null
                // check.
                positionListener.onPositionUpdate(deltaX, deltaY);
                break;
        }
        return false;
    }

    public interface OnPositionUpdateListener {
        void onPositionUpdate(int deltaX, int deltaY);
    }
}
