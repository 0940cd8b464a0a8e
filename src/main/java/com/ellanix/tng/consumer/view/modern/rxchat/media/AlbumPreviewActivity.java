/*
 * Pages through a chat's images and videos that are already stored on the device, opening at the
 * message named in the intent. onCreate reads the extras and builds the pager and toolbars, then
 * loads the conversation's messages, keeps the media ones that have local files, and starts the
 * pager at the requested one. The album button adds a MediaSelectionFragment grid over the pager
 * and hides the toolbars; back, or a tap on a grid item, pops the grid and restores them. Share
 * sends the current page's download URI, and the toolbar shows "n / total" with the sender and
 * time.
 */
package com.ellanix.tng.consumer.view.modern.rxchat.media;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.data.ellanix.tng.consumer.source.BaseRepoFactory;
import com.domain.sinodynamic.tng.consumer.model.im.IMMediaMessage;
import com.domain.sinodynamic.tng.consumer.model.im.IMMessage;
import com.domain.sinodynamic.tng.consumer.repository.BaseRepo;
import com.domain.sinodynamic.tng.consumer.servant.ServantManager;
import com.domain.sinodynamic.tng.consumer.util.DateUtils;
import com.ellanix.tng.base.m800.MsgServants;
import com.ellanix.tng.base.m800.very.simple.VerySimpleMessenger;
import com.ellanix.tng.base.model.web.im.IMFragmentArgument;
import com.ellanix.tng.consumer.R;
import com.ellanix.tng.consumer.view.modern.rxchat.media.utils.Platform;

import java.util.ArrayList;

import timber.log.Timber;

public class AlbumPreviewActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener, View.OnClickListener, AlbumMediaAdapter.OnMediaClickListener {

    public TextView mToolbarTextDetailView;

    public TextView mToolbarTitleTextView;

    public ImageButton mToolbarAlbumButton;

    public ImageButton mToolbarShareButton;

    public ImageButton mToolbarBackButton;

    public ViewPager mPager;

    public FrameLayout mBottomToolbar;

    public PreviewPagerAdapter mAdapter;

    private VerySimpleMessenger messenger;

    ArrayList<IMMediaMessage> mediaMessages = new ArrayList<>();

    private IMFragmentArgument argument;

    private String messageId;

    private BaseRepo repo;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sets up UI
        setContentView(R.layout.activity_media_preview);

        // FLAG_TRANSLUCENT_STATUS lets the layout draw under the status bar; it is set only when
        // Platform.hasKitKat() returns true.
        if(Platform.hasKitKat()) {
            Window w = getWindow();
            w.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        // Orientation sets up to portrait only
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Must run before loadMessage, which reads argument and messageId. Missing extras throw
        // here; a missing key leaves a null that throws later.
        readIntentArguments();

        mPager = (ViewPager) findViewById(R.id.pager);
        mPager.addOnPageChangeListener(this);
        // The pager starts empty; populatePager fills it through addAll.
        mAdapter = new PreviewPagerAdapter(getSupportFragmentManager(), null);
        mPager.setAdapter(mAdapter);

        mToolbarBackButton = (ImageButton) findViewById(R.id.toolbarBackButton);
        mToolbarBackButton.setOnClickListener(this);
        mToolbarAlbumButton = (ImageButton) findViewById(R.id.toolbarAlbumButton);
        mToolbarAlbumButton.setOnClickListener(this);
        mToolbarShareButton = (ImageButton) findViewById(R.id.toolbarShareButton);
        mToolbarShareButton.setOnClickListener(this);
        mToolbarTitleTextView = (TextView) findViewById(R.id.toolbarTextViewTitle);
        mToolbarTextDetailView = (TextView) findViewById(R.id.toolbarTextViewDetail);
        mBottomToolbar = (FrameLayout) findViewById(R.id.bottom_toolbar);

        // messenger and repo must be set before loadMessage runs and before any click is handled.
        messenger = ServantManager.getManager().getServant(MsgServants.VERY_SIMPLE_MESSENGER);
        repo = BaseRepoFactory.getFactory().generate(BaseRepoFactory.AppRepoMode.NORMAL);

        applyToolbarIcons();

        loadMessage();
    }

    private void readIntentArguments() {
        Bundle bundle = getIntent().getExtras();
        if (bundle == null) {
            throw new IllegalStateException("no argument");
        } else {
            argument = (IMFragmentArgument) bundle.getSerializable("KEY_SERIALIZABLE_1");
            messageId = bundle.getString("KEY_IM_MESSAGE_ID");
        }
    }

    /**
     * super pops the grid fragment if it is on the back stack; otherwise the activity finishes.
     * The toolbars and the counter are then restored for the current page.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();

        mToolbarAlbumButton.setVisibility(View.VISIBLE);
        mBottomToolbar.setVisibility(View.VISIBLE);

        int index = mPager.getCurrentItem();
        updateToolbarInfo(index);
    }

    /**
     * Applies icons to toolbar buttons.
     */
    private void applyToolbarIcons() {
        mToolbarAlbumButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.nav_view_icon_album));
        mToolbarBackButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.nav_icon_back));
        mToolbarShareButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.toolbar_view_icon_share));
    }

    /**
     * Handles Click Events in this View
     *
     * @param view Action Source.
     */
    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.toolbarBackButton) {
            onBackPressed();
        } else if (viewId == R.id.toolbarAlbumButton) {
            // Shows the grid and hides both toolbars; the title becomes the localized
            // "im_menu_gallery" string in the argument's language.
            openMediaSelection();
            mToolbarAlbumButton.setVisibility(View.INVISIBLE);
            mBottomToolbar.setVisibility(View.INVISIBLE);
            mToolbarTitleTextView.setText(repo.getLanguageFromNativeJson(argument.getLanguage(),
                    "im_menu_gallery"));
        } else if (viewId == R.id.toolbarShareButton) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            IMMediaMessage currentMedia = mediaMessages.get(mPager.getCurrentItem());
            sendIntent.setType(currentMedia.getContentType() == IMMessage.ContentType.Video
                    ? "video/*" : "image/jpeg");
            // Shares the download URI of the page currently shown, typed by its content type.
            sendIntent.putExtra(Intent.EXTRA_STREAM,
                    Uri.parse(messenger.getConstantDownloadUri(mediaMessages.get(mPager.getCurrentItem()))));
            startActivity(Intent.createChooser(sendIntent, "Share"));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    /**
     * Walks all messages for the profile's number. Example: [text, image A stored, video B not
     * stored, image C stored] with messageId equal to C's id gives mediaMessages [A, C] and
     * position 1. The id match ignores case; with no match the pager starts at 0.
     */
    public void loadMessage() {
        int currentPosition = 0;

        Iterable<IMMessage> messages = messenger.queryAllMessages(argument.getProfile().getTngNumber());
        for (IMMessage item : messages) {
            Timber.d("Message ID: %s", item.getID());
            Timber.d("Message CreateTime: %s", item.getCreateTime().toString());

            if (item.getContentType() == IMMessage.ContentType.Image
                    || item.getContentType() == IMMessage.ContentType.Video) {

                if (messenger.localFileExist(item)) {
                    // The cast relies on Image and Video messages being IMMediaMessage instances.
                    mediaMessages.add((IMMediaMessage) item);
                    if (messageId.equalsIgnoreCase(item.getID())) {
                        currentPosition = mediaMessages.size() - 1;
                    }

                }
            }
        }
        populatePager(currentPosition);
    }

    /**
     * Notifies the adapter before setCurrentItem, so the target page exists when the pager moves
     * to it.
     */
    private void populatePager(int currentPosition) {
        PreviewPagerAdapter adapter = (PreviewPagerAdapter) mPager.getAdapter();
        adapter.addAll(mediaMessages);
        adapter.notifyDataSetChanged();
        mPager.setCurrentItem(currentPosition);
    }

    /**
     * Adds the grid into R.id.container and onto the back stack under its class name, so back
     * removes it. commitAllowingStateLoss commits even after state is saved, and the change can
     * then be lost when the state is restored.
     */
    private void openMediaSelection() {
        MediaSelectionFragment mediaSelectionFragment = MediaSelectionFragment.newInstance(argument.getProfile().getTngNumber());
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction()
                .add(R.id.container, mediaSelectionFragment,
                        MediaSelectionFragment.class.getSimpleName())
                .addToBackStack(MediaSelectionFragment.class.getSimpleName());
        ft.commitAllowingStateLoss();
    }


    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Runs on every scroll callback, so the counter follows the left-hand page during a swipe.
        updateToolbarInfo(position);
    }

    /**
     * The last selected page, or -1 before the first selection.
     */
    public int mPreviousPos = -1;
    @Override
    public void onPageSelected(int position) {
        PreviewPagerAdapter adapter = (PreviewPagerAdapter) mPager.getAdapter();
        // Resets the page being left; skips the first selection and a reselection of the same
        // page.
        if (mPreviousPos != -1 && mPreviousPos != position) {
            ((PreviewItemFragment) adapter.instantiateItem(mPager, mPreviousPos)).resetView();
        }

        mPreviousPos = position;
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Called from the grid. onBackPressed pops the grid and restores the toolbars; adapterPosition
     * is then used directly as the pager index.
     */
    @Override
    public void onMediaClick(IMMediaMessage media, int adapterPosition) {
        onBackPressed();
        mToolbarAlbumButton.setVisibility(View.VISIBLE);
        mBottomToolbar.setVisibility(View.VISIBLE);

        mPager.setCurrentItem(adapterPosition);
    }

    /**
     * The index must be valid in mediaMessages, or this throws IndexOutOfBoundsException. Example:
     * index 2 of 5 gives "3 / 5", and the detail line reads "sender - time". The sender is the
     * localized "im_album_you" for your own messages, otherwise the argument's display name.
     */
    private void updateToolbarInfo(int index) {
        IMMessage message = mediaMessages.get(index);
        mToolbarTitleTextView.setText(String.format("%d / %d", index + 1, mediaMessages.size()));
        mToolbarTextDetailView.setText(String.format("%s - %s",
                message.sendFromMyself() ? repo.getLanguageFromNativeJson(argument.getLanguage(),
                        "im_album_you")
                        : argument.getDisplayName(), DateUtils.DATE_SERVER_IN.format(message.getCreateTime())));
    }
}
