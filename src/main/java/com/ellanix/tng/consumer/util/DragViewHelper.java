/*
 * Makes a view draggable within a rectangle by rewriting its FrameLayout margins as touch moves
 * arrive. setDragView installs the touch listener, and touches are consumed only after setDragArea
 * has supplied a Rect. release detaches the listener and drops both references. On press, the
 * offset of the finger from the view's left and top margins is saved. Each move then places the
 * view at the finger position minus that offset, clamped to the area.
 */
package com.ellanix.tng.consumer.util;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class DragViewHelper {

    private View dragView;
    private Rect dragArea;
    /**
     * Horizontal gap, in raw screen pixels, between the finger and the view's left margin at
     * ACTION_DOWN; subtracting it on move keeps the view from jumping to put its corner under the
     * finger.
     */
    private int dragOffsetX;
    private int dragOffsetY;

    public void setDragView(View dragView) {
        this.dragView = dragView;
        this.dragView.setOnTouchListener(new OnTouchListener());
    }

    public void setDragArea(Rect area) {
        this.dragArea = area;
    }

    /**
     * Requires a prior setDragView; with no drag view set, the first line throws
     * NullPointerException.
     */
    public void release() {
        dragView.setOnTouchListener(null);
        dragArea = null;
        dragView = null;
    }

    private class OnTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            boolean result;
            // Without an area the event is not consumed and the view handles it normally.
            if (dragArea == null) {
                result = false;
            } else {
                int cursorX, cursorY;
                // Raw coordinates are screen-relative, so they stay consistent while the view
                // itself moves under the finger.
                cursorX = (int) motionEvent.getRawX();
                cursorY = (int) motionEvent.getRawY();

                switch (motionEvent.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN: {
                        // The view's parent must be a FrameLayout; other layout params types throw
                        // ClassCastException.
                        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) dragView.getLayoutParams();
                        dragOffsetX = cursorX - layoutParams.leftMargin;
                        dragOffsetY = cursorY - layoutParams.topMargin;
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) dragView.getLayoutParams();
                        int width = dragView.getWidth();
                        int height = dragView.getHeight();
                        int adjustedAreaLeft = dragArea.left;
                        // The right and bottom limits come from the area's width and height, not
                        // its right and bottom edges; for example, area (10,20,310,420) with a
                        // view 100 wide gives a left range of 10 to 200.
                        int adjustedAreaRight = dragArea.width() - width;
                        int adjustedAreaTop = dragArea.top;
                        int adjustedAreaBottom = dragArea.height() - height;
                        // With that area and an offset of 50, a finger at x 400 gives 350, which
                        // is capped at 200; a finger at x 30 gives -20, which is raised to 10.
                        layoutParams.leftMargin = Math.max(Math.min(cursorX - dragOffsetX, adjustedAreaRight), adjustedAreaLeft);
                        layoutParams.topMargin = Math.max(Math.min(cursorY - dragOffsetY, adjustedAreaBottom), adjustedAreaTop);
                        // Clearing the right and bottom margins leaves only left and top to set
                        // the position.
                        layoutParams.rightMargin = 0;
                        layoutParams.bottomMargin = 0;
                        dragView.setLayoutParams(layoutParams);
                        break;
                    }
                }
                // Other actions, such as ACTION_UP, only redraw; returning true for every event
                // once an area is set keeps the rest of the gesture coming to this view.
                dragView.invalidate();
                result = true;
            }
            return result;
        }
    }
}
