/*
 * Drives a screen of a stopwatch text, a reminder text, layered button images and a
 * ControllerView, acting as the RecordAudioView for a RecordAudioPresenter. Arguments must be set,
 * normally through newInstance, before onCreate reads them and builds the presenter around this
 * fragment. onCreateView binds the widgets and only then calls presenter.initView. The view
 * methods are thin setters on the bound widgets, and the controller's gesture events are passed
 * along through getControllerViewEvent. Bound fields are usable only between onCreateView and
 * onDestroyView.
 */
package com.ellanix.tng.consumer.view.modern.rxchat.sub;

import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.ellanix.tng.consumer.BuildConfig;

import com.ellanix.tng.base.presentation.companion.error.code.ErrorCodeHandler;
import com.ellanix.tng.consumer.R;
import com.ellanix.tng.consumer.zygote.presenter.fragment.ZygoteFragment;

import rx.Observable;

import timber.log.Timber;

public class RecordAudioFragment extends ZygoteFragment implements RecordAudioView
{
    /**
     * Build-time flag; the reminder tap shortcut below exists only in debug builds.
     */
    private static final boolean DEBUG_ENABLED = BuildConfig.DEBUG;

    @BindView(R.id.textViewStopWatch)
    TextView mStopWatchTextView;

    @BindView(R.id.textViewReminder)
    TextView mReminderTextView;

    @BindView(R.id.imageViewAudioActionLeft)
    ImageView mAudioActionLeftImageView;

    @BindView(R.id.imageViewAudioActionRight)
    ImageView mAudioActionRightImageView;

    @BindView(R.id.imageViewAudioButtonBase)
    ImageView mAudioButtonBaseImageView;

    @BindView(R.id.imageViewAudioButtonMiddle)
    ImageView mAudioButtonMiddleImageView;

    @BindView(R.id.imageViewAudioButtonIcon)
    ImageView mAudioButtonIconImageView;

    /**
     * Used here for its event stream and, in debug builds, to reset its translation.
     */
    @BindView(R.id.invisibleController)
    ControllerView mInvisibleContainer;

    private String tngId;
    private String language;

    private RecordAudioPresenter presenter;

    private Unbinder unbinder;

    /**
     * Stores both values under the keys readArguments looks up; a null tngId is stored as null and
     * makes onCreate throw later.
     */
    public static RecordAudioFragment newInstance(final String tngId, final String language)
    {
        final RecordAudioFragment recordAudioFragment = new RecordAudioFragment();

        final Bundle args = new Bundle();

        args.putString("KEY_TNG_ID", tngId);
        args.putString("KEY_LANGUAGE", language);

        recordAudioFragment.setArguments(args);

        return recordAudioFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        readArguments();

        // Arguments are read first because the presenter receives tngId and language when it is
        // built; it gets this fragment both as its view and as the error handler's host.
        presenter = new RecordAudioPresenter(this, new ErrorCodeHandler(this), tngId, language);
    }

    private void readArguments()
    {
        Bundle args = getArguments();
        // Fails fast when the fragment was created without any arguments.
        if (args == null)
            throw new IllegalStateException("No bundle attached to RecordAudioFragment");

        String tngId = args.getString("KEY_TNG_ID", null);
        if (tngId == null)
            throw new IllegalStateException("No tng id attached to bundle for RecordAudioFragment");

        this.tngId = tngId;

        String language = args.getString("KEY_LANGUAGE", null);

        // A missing language falls back to "en".
        this.language = language == null ? "en":language;
    }

    @Override
    public View onCreateView(View view, LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // Binding comes before presenter.initView so every @BindView field is already set when the
        // presenter starts working with this view.
        unbinder = ButterKnife.bind(this, view);

        presenter.initView();

        if (DEBUG_ENABLED)
        {
            // Tapping the reminder text snaps the controller back to its rest offset without
            // sending any gesture event.
            mReminderTextView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Timber.d("reset translationX");
                    mInvisibleContainer.setTranslationX(0.0f);
                }
            });
        }

        return view;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Unbinding nulls the bound fields; nulling the unbinder keeps a second call from
        // unbinding again, which would throw.
        if (unbinder != null)
        {
            unbinder.unbind();
            unbinder = null;
        }
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.fragment_record_audio;
    }

    @Override
    protected String getNavigationScope()
    {
        return "RecordAudioFragment";
    }

    @Override
    public void setTextInReminder(final CharSequence value)
    {
        mReminderTextView.setText(value);
    }

    @Override
    public void setTextInStopWatch(final CharSequence value)
    {
        mStopWatchTextView.setText(value);
    }

    @Override
    public void setDrawableForRightWing(@DrawableRes int drawableId)
    {
        // Each drawable setter resolves the resource id on every call and replaces the current
        // image.
        mAudioActionRightImageView.setImageDrawable(getResources().getDrawable(drawableId));
    }

    @Override
    public void setDrawableForLeftWing(@DrawableRes int drawableId)
    {
        mAudioActionLeftImageView.setImageDrawable(getResources().getDrawable(drawableId));
    }

    @Override
    public void setDrawableForBaseButtonView(@DrawableRes int drawableId)
    {
        mAudioButtonBaseImageView.setImageDrawable(getResources().getDrawable(drawableId));
    }

    @Override
    public void setDrawableForMiddleButtonView(@DrawableRes int drawableId)
    {
        mAudioButtonMiddleImageView.setImageDrawable(getResources().getDrawable(drawableId));
    }

    @Override
    public void setDrawableForIconButtonView(@DrawableRes int drawableId)
    {
        mAudioButtonIconImageView.setImageDrawable(getResources().getDrawable(drawableId));
    }

    @Override
    public void resetDrawableForBaseButtonView()
    {
        // Clears the base image rather than swapping in another one.
        mAudioButtonBaseImageView.setImageDrawable(null);
    }

    @Override
    public Observable<ControllerView.ControllerViewEvent> getControllerViewEvent()
    {
        // Returns the controller's own stream, so it is usable only while views are bound:
        // mInvisibleContainer is null before onCreateView and after onDestroyView.
        return mInvisibleContainer.getControllerViewEventObs();
    }
}
