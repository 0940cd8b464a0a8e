/*
 * Turns touch input on an otherwise plain view into a long-press-then-horizontal-drag gesture and
 * publishes each milestone as a ControllerViewEvent on an Rx stream. A long press, seen by the
 * GestureDetector, arms the drag and emits TRIGGERED. Later MOVE events slide the view sideways
 * with the finger, clamped to a drag limit, and emit an event each time the offset crosses the
 * threshold in either direction. Lifting the finger snaps the view back to its rest position and
 * emits a release event chosen by whether it was over the threshold. The armed flag, the internal
 * state and the translation persist between touch events and are reset on every up or cancel.
 */
package com.ellanix.tng.consumer.view.modern.rxchat.sub;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewPropertyAnimator;

import com.data.ellanix.tng.consumer.util.Tools;

import rx.Observable;
import rx.subjects.PublishSubject;

import timber.log.Timber;

public class ControllerView extends View
{

    private float startX;
    private float startY;
    private float endX;
    private float endY;

    private GestureDetector gestureDetector;
    private float maxOffsetPx = 1000;
    private float scale = 1.0f;
    private ViewPropertyAnimator animator;
    private int animationDuration = 200;
    /**
     * Maximum sideways travel while dragging, in dp; initialize converts it once into dragLimitPx,
     * which stays 0 until then.
     */
    private int dragLimitDp = 100;
    private int dragLimitPx = 0;

    /**
     * Offset in dp that the absolute translation must strictly exceed; it is below dragLimitDp, so
     * a drag pinned at the limit still counts as over the threshold.
     */
    private int thresholdDp = 90;

    private int step = 5;
    private Handler handler = new Handler();
    private int pointerId = -1;
    /**
     * View x minus the finger's raw screen x at ACTION_DOWN; adding it back on each move keeps the
     * view at the same spot relative to the finger.
     */
    private float dragOffsetX;
    private float dragOffsetY;

    /**
     * Changed through setState during a drag, so events fire once per transition rather than on
     * every move.
     */
    private ControllerViewState state = ControllerViewState.WAITING;
    /**
     * Events go out synchronously, on the thread handling the touch, to subscribers attached at
     * that moment; earlier events are not replayed.
     */
    private PublishSubject<ControllerViewEvent> eventSubject = PublishSubject.create();

    /**
     * Set only by the long-press callback and required before MOVE events drag the view; cleared
     * on release or cancel.
     */
    private boolean longPressed     = false;
    /**
     * Milliseconds of the press or long press, or -1 once cleared.
     */
    private long    pressTime       = -1;

    public ControllerView(Context context)
    {
        super(context);
        initialize();
    }

    public ControllerView(Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);
        initialize();
    }

    public ControllerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    public ControllerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialize();
    }

    /**
     * Shared by every constructor. gestureListener is a field initializer, which Java runs after
     * super(...) and before this body, so it is already set when handed to the detector.
     */
    private void initialize()
    {
        dragLimitPx = Tools.dpToPx(dragLimitDp);

        animator = animate();

        gestureDetector = new GestureDetector(getContext(), gestureListener);
    }

    /**
     * Carries which milestone happened and whether a long press was active when it was sent; the
     * release paths clear the flag first, so those events carry false.
     */
    public static final class ControllerViewEvent
    {
        private State state;
        private boolean longPressed;

        public ControllerViewEvent(final State state, final boolean longPressed)
        {
            this.state = state;
            this.longPressed = longPressed;
        }

        enum State
        {
            DRAGGED_TO_THRESHOLD_AND_RELEASED,
            DRAGGED_TO_THRESHOLD,
            TRIGGERED,
            TO_BE_TRIGGERED;
        }

        public State getState()
        {
            return state;
        }

        public boolean isLongPressed()
        {
            return longPressed;
        }
    }

    public Observable<ControllerViewEvent> getControllerViewEventObs()
    {
        return eventSubject;
    }

    private enum ControllerViewState
    {
        WAITING, OVER_THRESHOLD, GOING_BACK_TO_NORM;
    }

    /**
     * The comparison is strict, so an offset exactly equal to the threshold is not over it, and
     * the sign is ignored so left and right drags behave alike.
     */
    private boolean isOverThreshold()
    {
        return Math.abs(getTranslationX()) > Tools.dpToPx(thresholdDp);
    }

    /**
     * Derives the state from the current translation and returns true only if that changed it.
     */
    private boolean refreshState()
    {
        final ControllerViewState oldState = state;

        if (isOverThreshold())
        {
            state = ControllerViewState.OVER_THRESHOLD;
        }
        else
        {
            state = ControllerViewState.WAITING;
        }

        return !oldState.equals(state);
    }

    /**
     * Returns true only when the new state differs, which lets callers emit once per transition.
     */
    private boolean setState(final ControllerViewState controllerViewState)
    {
        final ControllerViewState oldState = state;

        state = controllerViewState;

        return !oldState.equals(state);
    }

    private void onReset()
    {

    }


    /**
     * Runs from inside gestureDetector.onTouchEvent once the finger has been held in place long
     * enough; it arms dragging and announces TRIGGERED with longPressed true.
     */
    private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener()
    {
        @Override
        public void onLongPress(MotionEvent e)
        {
            Timber.d("onLongPressed");
            pressTime = System.currentTimeMillis();
            longPressed = true;
            eventSubject.onNext(new ControllerViewEvent(ControllerViewEvent.State.TRIGGERED, longPressed));
        }
    };

    @Override
    public boolean onTouchEvent(MotionEvent e)
    {
        // Every event reaches the detector first, including those the switch consumes, so it sees
        // the whole stream it needs to recognise a long press.
        gestureDetector.onTouchEvent(e);

        switch (e.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                {
                    // A long press has already stored its own time, which must not be overwritten.
                    if (longPressed == false)
                    {
                        pressTime = System.currentTimeMillis();
                    }

                    // The break sits inside this check, so in GOING_BACK_TO_NORM a DOWN falls
                    // through to the MOVE handling below.
                    if (!state.equals(ControllerViewState.GOING_BACK_TO_NORM))
                    {
                        dragOffsetX = getX() - e.getRawX();
                        dragOffsetY = getY() - e.getRawY();
                        break;
                    }
                }
                // falls through

            case MotionEvent.ACTION_MOVE:
                {
                    // if state is GOING_BACK_TO_NORM, we don't allow processing touch event for action move
                    if (longPressed && !ControllerViewState.GOING_BACK_TO_NORM.equals(state))
                    {
                        // Only x follows the finger; y stays where the layout put it.
                        setX(e.getRawX() + dragOffsetX);

                        // Translation after the move, with its sign giving the drag direction; it
                        // is read before clamping for the limit check below.
                        float playTimes = getTranslationX();

                        // The first move after the long press is already WAITING, so nothing is
                        // sent until the offset crosses the threshold; crossing back sends
                        // TRIGGERED again.
                        if (isOverThreshold())
                        {
                            if (setState(ControllerViewState.OVER_THRESHOLD))
                            {
                                eventSubject.onNext(new ControllerViewEvent(ControllerViewEvent.State.DRAGGED_TO_THRESHOLD, longPressed));
                            }
                        }
                        else
                        {
                            if (setState(ControllerViewState.WAITING))
                            {
                                eventSubject.onNext(new ControllerViewEvent(ControllerViewEvent.State.TRIGGERED, longPressed));
                            }
                        }

                        // Clamping runs after the threshold check; for example, with a limit of
                        // 300px a finger at translation -420 leaves the view at -300.
                        if (Math.abs(playTimes) > dragLimitPx)
                        {
                            setTranslationX(Math.signum(playTimes) * dragLimitPx);
                        }
                        break;
                    }
                }
                // falls through

            case MotionEvent.ACTION_UP:
                {
                    // Reached on ACTION_UP, and also when DOWN or MOVE fall through with no long
                    // press armed or in GOING_BACK_TO_NORM; both branches return the view to
                    // translation 0 and WAITING.
                    if (isOverThreshold())
                    {
                        setTranslationX(0.0f);
                        state = ControllerViewState.WAITING;
                        if (longPressed)
                        {
                            longPressed = false;
                            pressTime = -1;
                        }
                        // longPressed was just cleared, so this event always reports false.
                        eventSubject.onNext(new ControllerViewEvent(ControllerViewEvent.State.DRAGGED_TO_THRESHOLD_AND_RELEASED, longPressed));
                    }
                    else
                    {
                        if (longPressed)
                        {
                            longPressed = false;
                            pressTime = -1;
                            // A release short of the threshold sends an event only if a long press
                            // had armed the drag.
                            eventSubject.onNext(new ControllerViewEvent(ControllerViewEvent.State.TO_BE_TRIGGERED, longPressed));
                        }
                        state = ControllerViewState.WAITING;
                        setTranslationX(0.0f);
                        refreshState();
                    }
                }
                break;

            // Cancel resets the same fields as a release but sends nothing, so subscribers get no
            // event for an interrupted gesture.
            case MotionEvent.ACTION_CANCEL:
                longPressed = false;
                pressTime = -1;
                state = ControllerViewState.WAITING;
                setTranslationX(0.0f);
                break;

            // Other actions, such as extra pointers, get the default View handling; each handled
            // action returns true, which keeps the rest of the gesture coming to this view.
            default:
                return super.onTouchEvent(e);
        }

        return true;
    }
}
