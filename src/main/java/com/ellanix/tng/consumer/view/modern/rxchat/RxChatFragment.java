/*
 * Runs a one-to-one chat screen whose RxChatPresenter drives it through the RxChatView callbacks
 * (title, logo, last seen, message adapter). onCreate must run before onCreateView: onCreate reads
 * the IMFragmentArgument from the arguments and builds the presenter and helpers, and onCreateView
 * then uses them. Taps on send, the attachment menu and the toolbar are passed to the presenter or
 * to one shared web-navigation call. A scroll listener on the message list asks for older pages at
 * the top and marks messages read at the bottom. Back presses first pop the child fragment stack;
 * otherwise they answer the stored bridge request with any parameters saved from a returned web
 * result.
 */
package com.ellanix.tng.consumer.view.modern.rxchat;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.data.ellanix.tng.consumer.source.BaseRepoFactory;
import com.domain.sinodynamic.tng.consumer.model.im.IMMediaMessage;
import com.domain.sinodynamic.tng.consumer.model.im.IMMessage;
import com.domain.sinodynamic.tng.consumer.model.m800.UserLastSeen;
import com.domain.sinodynamic.tng.consumer.model.m800.UserPresence;
import com.domain.sinodynamic.tng.consumer.repository.BaseRepo;
import com.domain.sinodynamic.tng.consumer.servant.ServantManager;
import com.domain.sinodynamic.tng.consumer.util.DateUtils;
import com.ellanix.tng.base.m800.MsgServants;
import com.ellanix.tng.base.m800.very.simple.VerySimpleMessenger;
import com.ellanix.tng.base.model.web.im.IMFragmentArgument;
import com.ellanix.tng.base.presentation.companion.error.code.ErrorCodeHandler;
import com.ellanix.tng.base.util.FragmentUtils;
import com.ellanix.tng.base.view.activity.BaseActivity;
import com.ellanix.tng.base.view.bridge.Answerable;
import com.ellanix.tng.base.view.bridge.BridgeAnswer;
import com.ellanix.tng.base.view.recycler.ReactiveRecyclerAdapter;
import com.ellanix.tng.consumer.R;
import com.ellanix.tng.consumer.view.modern.rxchat.attachment.AttachmentFragment;
import com.ellanix.tng.consumer.view.modern.rxchat.attachment.AttachmentRecyclerAdapter.AttachmentItem;
import com.ellanix.tng.consumer.view.modern.rxchat.media.AlbumPreviewActivity;
import com.ellanix.tng.consumer.view.modern.rxchat.ui.bubble.ChatRoomBubble;
import com.ellanix.tng.consumer.zygote.presenter.fragment.ZygoteFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import rx.Observable;

import timber.log.Timber;

/**
 * Implements RxChatView so the presenter can push display data in, and ChatRoomBubble's click
 * listener so image taps in any bubble reach this fragment; isSingleUserChatRoom always reports
 * true.
 */
public class RxChatFragment extends ZygoteFragment implements RxChatView, ChatRoomBubble.ChatRoomBubbleOnClickListener {

    /*
     *  ---------- View Reference Start ----------
     */
    @BindView(R.id.toolbar) public Toolbar mToolbar;
    /**
     * All bound views stay null until ButterKnife.bind runs in onCreateView, so presenter
     * callbacks that touch them must not arrive before that.
     */
    @BindView(R.id.toolbarContainerInformation) public View mToolbarContainerInformation;
    @BindView(R.id.toolbarProfileImage) public ImageButton mToolbarProfileImage;
    @BindView(R.id.toolbarTextViewTitle) public TextView mToolbarTitleTextView;
    @BindView(R.id.toolbarTextViewMembership) public TextView mToolbarMembershipTextView;

    /**
     * Gets its LinearLayoutManager in onCreateView and its adapter only later, in setAdapter.
     */
    @BindView(R.id.recyclerViewMain) public RecyclerView mRecyclerView;

    /**
     * Tapping it raises the same CALL selection as the Call item in the attachment dialog.
     */
    @BindView(R.id.toolbarPhoneCall) public ImageButton mToolbarPhoneCall ;
    @BindView(R.id.toolbarBackButton) public ImageButton mToolbarBackButton;
    @BindView(R.id.toolbarTextViewDescription) public TextView mToolbarDescriptionTextView ;

    /**
     * Its TextWatcher enables mSend only while the input holds text.
     */
    @BindView(R.id.editTextInput) public EditText mEditTextInput;
    @BindView(R.id.buttonSend) public Button mSend;
    /*
     *  ---------- View Reference End ----------
     */

    private  RxChatPresenter presenter;

    // -------- Dynamics --------
    private ChatAdapterDataObserver adapterDataObserver = new ChatAdapterDataObserver() ;
    /**
     * Reads both layoutManager and messageAdapter, so it is attached only in setAdapter, once both
     * exist.
     */
    private MyOnScrollListener scrollListener = new MyOnScrollListener();
    /**
     * Created in onCreateView and queried by the scroll listener for the first and last fully
     * visible positions.
     */
    private LinearLayoutManager layoutManager;
    /**
     * Assigned only in setAdapter; getOldestMessage, getLatestMessageIDInAdapter and the scroll
     * listener all depend on that call having happened.
     */
    private RxIMMessageAdapter messageAdapter;
    /**
     * Fetched from ServantManager in onCreate; setAdapter uses it to load stored history for the
     * participant.
     */
    private VerySimpleMessenger verySimpleMessenger;
    /**
     * Captured from the last bridge answer that carried data, and handed back unchanged when
     * onBackPressed answers a request with code "1".
     */
    private String nativeOnBackParams;
    /**
     * Read from the arguments bundle in onCreate and also shared with the presenter and with
     * AlbumPreviewActivity.
     */
    private IMFragmentArgument fragmentArgument;
    /**
     * Supplies the localized labels for the attachment dialog, looked up by the argument's
     * language and an "im_menu_*" key.
     */
    private BaseRepo repo;

    /**
     * Stores the argument under "KEY_SERIALIZABLE_1", the key loadArguments reads back; a fragment
     * created without this method has no bundle and fails in onCreate.
     */
    public static RxChatFragment getInstance(IMFragmentArgument fragmentArgument){
        Bundle bundle = new Bundle();
        bundle.putSerializable("KEY_SERIALIZABLE_1", fragmentArgument);
        RxChatFragment fragment = new RxChatFragment();
        fragment.setArguments(bundle);
        return fragment ;
    }

    // -------- UI Action Listener --------
    @OnClick(R.id.toolbarPhoneCall) public void onClickPhoneCallButton(View v){
        Timber.d("onClickPhoneCallButton");
        // Goes through the presenter instead of dialing directly, so the toolbar button and the
        // dialog's Call item behave the same way.
        presenter.onAttachmentClick(RxChatPresenter.AttachmentSelection.CALL);
    }

    @OnClick (R.id.buttonSend) public void onClickViewSend(View v)
    {
        mEditTextInput.clearFocus();
        sendPending.set(true);
        // The text is read before the field is cleared; clearing first would send an empty string.
        // setText("") also fires afterTextChanged with empty text, which disables mSend and skips
        // onTextIsTyped.
        String strMessage = mEditTextInput.getText().toString();
        mEditTextInput.setText(""); // Clear the text
        presenter.sendMsg(strMessage);
        Timber.d("onClickViewSend strMessage: %s", strMessage);
    }

    /**
     * Hides the keyboard and any audio-recording UI before opening the dialog, so the dialog is
     * not shown under either of them.
     */
    @OnClick(R.id.imageButtonClip) public void onClickClipButton(View v){
        mEditTextInput.clearFocus();
        presenter.hideSoftKeyboard();
        presenter.hideAudioRecording();
        showAttachmentDialog();
    }

    /**
     * Builds the attachment menu in a fixed order: call, gallery, camera image, camera video,
     * record and pay, with request and gift added at the end for HKG members. Each item takes its
     * label from repo for the argument's language; the first five forward an AttachmentSelection
     * to the presenter and the rest open web pages.
     */
    private void showAttachmentDialog(){
        AttachmentFragment attachmentFragment = new AttachmentFragment();
        List<AttachmentItem> attachmentItems = new ArrayList<>();

        attachmentItems.add(new AttachmentItem(repo.getLanguageFromNativeJson(fragmentArgument.getLanguage(), "im_menu_call"), R.drawable.chat_action_icon_call, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                presenter.onAttachmentClick(RxChatPresenter.AttachmentSelection.CALL);
            }
        }));

        attachmentItems.add(new AttachmentItem(repo.getLanguageFromNativeJson(fragmentArgument.getLanguage(), "im_menu_gallery"), R.drawable.chat_action_icon_image, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                presenter.onAttachmentClick(RxChatPresenter.AttachmentSelection.GALLERY);
            }
        }));

        attachmentItems.add(new AttachmentItem(repo.getLanguageFromNativeJson(fragmentArgument.getLanguage(), "im_menu_camera_image"), R.drawable.chat_action_icon_camera, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                presenter.onAttachmentClick(RxChatPresenter.AttachmentSelection.TAKE_IMAGE);
            }
        }));

        attachmentItems.add(new AttachmentItem(repo.getLanguageFromNativeJson(fragmentArgument.getLanguage(), "im_menu_camera_video"), R.drawable.chat_action_icon_video, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                presenter.onAttachmentClick(RxChatPresenter.AttachmentSelection.TAKE_VIDEO);
            }
        }));

        attachmentItems.add(new AttachmentItem(repo.getLanguageFromNativeJson(fragmentArgument.getLanguage(), "im_menu_record"), R.drawable.chat_action_icon_record, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                presenter.onAttachmentClick(RxChatPresenter.AttachmentSelection.RECORD);
            }
        }));

        attachmentItems.add(new AttachmentItem(repo.getLanguageFromNativeJson(fragmentArgument.getLanguage(), "im_menu_pay"), R.drawable.chat_action_icon_pay, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navigateToPay();
            }
        }));
        String membership = "";
        // TextUtils.isEmpty treats null as empty, so membership falls back to "" and the
        // equalsIgnoreCase below cannot fail on null. For example, "hkg" matches and gives 8
        // items, while null or "NORMAL" gives 6.
        membership = TextUtils.isEmpty(fragmentArgument.getProfile().getMembership()) ? membership: fragmentArgument.getProfile().getMembership();
        if(membership.equalsIgnoreCase("HKG")) {
            attachmentItems.add(new AttachmentItem(repo.getLanguageFromNativeJson(fragmentArgument.getLanguage(), "im_menu_request"), R.drawable.chat_action_icon_request, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    navigateToRequest();
                }
            }));

            attachmentItems.add(new AttachmentItem(repo.getLanguageFromNativeJson(fragmentArgument.getLanguage(), "im_menu_gift"), R.drawable.chat_action_icon_gift, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    navigateToGift();
                }
            }));
        }
        attachmentFragment.setAttachmentItems(attachmentItems);
        // The dialog is shown through the host fragment manager under the tag "AttachmentDialog";
        // the cancel label is set right after, from the "im_menu_cancel" key.
        attachmentFragment.show(getFragmentManager(), "AttachmentDialog");
        attachmentFragment.setCancelButtonText(repo.getLanguageFromNativeJson(fragmentArgument.getLanguage(), "im_menu_cancel"));
    }

    public void sendSelectFromGalleryIntent(int requestId) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, requestId);
    }

    // -------- Life Cycle --------
    private void loadArguments(){
        // Fails fast when there is no bundle. The logging below calls toString on the profile and
        // on the detail data, so both must be non-null or this throws as well.
        Bundle bundle = getArguments();
        if(bundle == null ){
            throw  new IllegalStateException("no argument") ;
        }

        fragmentArgument = (IMFragmentArgument) bundle.getSerializable("KEY_SERIALIZABLE_1");
        Timber.d("mIMFragmentArgument.getProfile(): %s", fragmentArgument.getProfile().toString());
        Timber.d("mIMFragmentArgument.getFdDetailData(): %s", fragmentArgument.getFdDetailData().toString());
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are loaded first because the presenter's constructor takes fragmentArgument;
        // the repo must also exist before the attachment dialog can be opened.
        loadArguments();
        repo = BaseRepoFactory.getFactory().generate(BaseRepoFactory.AppRepoMode.NORMAL);
        presenter = new RxChatPresenter(this, new ErrorCodeHandler(this), fragmentArgument);
        verySimpleMessenger = ServantManager.getManager().getServant(MsgServants.VERY_SIMPLE_MESSENGER);
        presenter.init();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_rx_chat;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Scheduled work is started here and stopped in onPause, so it runs only while the
        // fragment is resumed.
        presenter.setUpAndStartScheduledTasks();
    }

    @Override
    public void onPause() {
        super.onPause();
        presenter.stopScheduledTasks();
    }

    @Nullable
    @Override
    public View onCreateView(View root, LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Views are bound before fillAllDisplayInfo, because that call leads back into setters
        // such as setTitle, which write to the bound views.
        ButterKnife.bind(this, root);
        layoutManager = new LinearLayoutManager(this.activity);
        mRecyclerView.setLayoutManager(layoutManager);
        presenter.fillAllDisplayInfo();
        initViewListener();
        return root ;
    }

    /**
     * Wires the back button and both profile areas so each hides the keyboard before acting, then
     * sets up the input listeners, and finally hides the keyboard once more.
     */
    private void initViewListener(){
        mToolbarBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.hideSoftKeyboard();
                activity.onBackPressed();
            }
        });

        mToolbarProfileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.hideSoftKeyboard();
                navigateToProfileWeb();
            }
        });

        mToolbarContainerInformation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.hideSoftKeyboard();
                navigateToProfileWeb();
            }
        });

        mEditTextInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every edit, including the clear done by onClickViewSend; typing is
                // reported only for non-empty text, so clearing the field reports nothing.
                mSend.setEnabled(!TextUtils.isEmpty(s.toString()));
                if (!TextUtils.isEmpty(s.toString())) {
                    presenter.onTextIsTyped();
                }
            }
        });
        mEditTextInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Timber.d("onFocusChange");
                // Gaining focus on the input closes audio recording so the two inputs are never
                // open together; losing focus does nothing.
                if(hasFocus){
                    presenter.hideAudioRecording();
                }
            }
        });
        presenter.hideSoftKeyboard();
    }

    @Override
    protected void dispatchFragmentResult(BridgeAnswer answer) {

        super.dispatchFragmentResult(answer);
        Timber.d("onFragmentResult: %s", answer);
        // An answer without data leaves nativeOnBackParams unchanged; an answer with data
        // overwrites it, even when the extra is null.
        if(answer == null || answer.getData() == null){
            return;
        }

        nativeOnBackParams = answer.getData().getStringExtra("KEY_NATIVE_ON_BACK_PARAMS");
        Timber.d("onFragmentResult: param %s", nativeOnBackParams);
        // This is a substring match, so any parameters containing "deleteFriend" wipe the local
        // chat history through the presenter.
        if(nativeOnBackParams != null && nativeOnBackParams.contains("deleteFriend")){

            presenter.removeAllHistory();
        }
    }

    @Override
    public void onBeingTop() {
        super.onBeingTop();
        Timber.d("onBeingTop: %s", "IM");
        ((BaseActivity)activity()).sendGA("IM");
    }

    private void navigateToProfileWeb(){
        Timber.d("onClickNavigationIcon");
        // Does nothing when the profile has no id, so both the profile image and the info
        // container do nothing for such a profile.
        if(TextUtils.isEmpty(fragmentArgument.getProfile().getId())){
            return;
        }
        // All four navigate methods make the same presenter call with "ADD_FRAGMENT", 1 and 2;
        // they differ only in which argument section supplies the menu key and params.
        presenter.navigateToWeb(fragmentArgument.getFdDetailData().getMenuKey(),
                fragmentArgument.getFdDetailData().getParams(),
                "ADD_FRAGMENT",
                1,
                2);
    }

    private void navigateToPay(){
        Timber.d("onClickPay");
        // Opens the page from the argument's P2P data, reached from the Pay attachment item.
        presenter.navigateToWeb(fragmentArgument.getP2pData().getMenuKey(),
                fragmentArgument.getP2pData().getParams(),
                "ADD_FRAGMENT",
                1,
                2);
    }

    private void navigateToRequest(){
        Timber.d("onClickRequest");
        // Opens the page from the request-pay data; its menu item exists only for HKG members.
        presenter.navigateToWeb(fragmentArgument.getRequestPayData().getMenuKey(),
                fragmentArgument.getRequestPayData().getParams(),
                "ADD_FRAGMENT",
                1,
                2);
    }

    private void navigateToGift(){
        Timber.d("onClickGift");
        // Opens the page from the gift data; like request, its menu item exists only for HKG
        // members.
        presenter.navigateToWeb(fragmentArgument.getGiftData().getMenuKey(),
                fragmentArgument.getGiftData().getParams(),
                "ADD_FRAGMENT",
                1,
                2);
    }

    @Override
    public void onChatRoomImageBubbleClick(IMMediaMessage msg) {
        // Every image bubble reports here because IMMessageFactory gives each bubble this fragment
        // as its listener.
        toImageAlbum(msg);
    }

    public void toImageAlbum(IMMessage message){
        Timber.d("toImageAlbum");
        Intent intent = new Intent(getActivity(), AlbumPreviewActivity.class);

        // Passes the whole chat argument along with the tapped message's ID, so the preview
        // activity can locate that message.
        intent.putExtra("KEY_SERIALIZABLE_1", fragmentArgument);
        intent.putExtra("KEY_IM_MESSAGE_ID", message.getID());
        getActivity().startActivity(intent);
    }

    // MVP
    @Override
    public void setAdapter(List<IMMessage> unreadList) {
        // Builds a new adapter from the participant's TNG id, the given unread list (null becomes
        // an empty list) and the messenger's history query for that participant with a count of
        // 50, collected with toList. The observer is registered and the scroll listener attached
        // before the adapter is set on the list.
        List<IMMessage> chatHistory = unreadList ;
        messageAdapter = new RxIMMessageAdapter(presenter.getParticipantTngId(), chatHistory == null ? new ArrayList<IMMessage>(): chatHistory, verySimpleMessenger.queryMessageByLastMessageID(presenter.getParticipantTngId(), 50, true, null).toList(), new IMMessageFactory());
        messageAdapter.registerAdapterDataObserver(adapterDataObserver);
        mRecyclerView.setOnScrollListener(scrollListener);
        // stackFromEnd makes a short list start at the bottom, and keeping the layout unreversed
        // keeps index 0 at the top; getOldestMessage and the scroll listener both rely on that
        // ordering.
        mRecyclerView.setAdapter(messageAdapter);

        ((LinearLayoutManager)mRecyclerView.getLayoutManager()).setStackFromEnd(true);
        ((LinearLayoutManager)mRecyclerView.getLayoutManager()).setReverseLayout(false);
    }

    @Override
    public IMFragmentArgument getIMFragmentArgument() {
        return fragmentArgument;
    }

    @Override
    public boolean isSingleUserChatRoom() {
        return true;
    }

    public static View getToolbarLogoIcon(Toolbar toolbar) {
        // Finds the toolbar's logo view by searching for it by content description. If the logo
        // has none, it gets "logoContentDescription" for the search and is reset to null
        // afterwards; an existing description is used and left as it is. Returns the first match,
        // or null.
        boolean isNoDescription = TextUtils.isEmpty(toolbar.getLogoDescription());
        String contentDescription = String.valueOf(!isNoDescription ? toolbar.getLogoDescription() : "logoContentDescription");
        toolbar.setLogoDescription(contentDescription);
        ArrayList<View> potentialViews = new ArrayList<>();
        toolbar.findViewsWithText(potentialViews, contentDescription, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        Timber.d("contentDescription: %s potentialViews: %s", contentDescription, potentialViews);
        View logoIcon = potentialViews.size() > 0 ? potentialViews.get(0) : null;
        if (isNoDescription) {
            toolbar.setLogoDescription(null);
        }
        return logoIcon;
    }

    @Override
    public void setTitle(CharSequence title) {
        mToolbarTitleTextView.setText(title);
    }

    @Override
    public void setDescription(CharSequence desc) {
        mToolbarDescriptionTextView.setText(desc);
    }

    @Override
    public void setNavigationIcon(Drawable d) {
        mToolbarBackButton.setImageDrawable(d);
    }

    @Override
    public void setNavigationIcon(@DrawableRes int resId) {
        setNavigationIcon(activity.getResources().getDrawable(resId));
    }

    @Override
    public void setPhoneCallButtonIcon(Drawable d) {
        mToolbarPhoneCall.setImageDrawable(d);
    }

    @Override
    public void setPhoneCallButtonIcon(@DrawableRes int resId) {
        setPhoneCallButtonIcon(activity.getResources().getDrawable(resId));
    }

    @Override
    public void setSendButtonText(CharSequence text) {
        mSend.setText(text);
    }

    @Override
    public void setMessagePlaceHolder(CharSequence placeHolder) {
        mEditTextInput.setHint(placeHolder);
    }

    @Override
    public void setMembershipReprText(CharSequence membershipReprText) {
        // Shown only for non-empty text other than "NORMAL" (case ignored). For example, "Gold" is
        // shown, while "normal", "" and null all hide the view.
        if(!TextUtils.isEmpty(membershipReprText)){
            if(!membershipReprText.toString().equalsIgnoreCase("NORMAL")) {
                mToolbarMembershipTextView.setVisibility(View.VISIBLE);
                mToolbarMembershipTextView.setText(membershipReprText);
            }else{
                mToolbarMembershipTextView.setVisibility(View.GONE);
            }
        }else{
            mToolbarMembershipTextView.setVisibility(View.GONE);
        }
    }

    @Override
    public void setLastSeen(UserLastSeen lastSeen) {
        Timber.d("LastSeen: %s", lastSeen);
        // lastSeen must be non-null. An Online presence shows the presence name itself; any other
        // value shows "Last seen" followed by the timestamp formatted with
        // DateUtils.DATE_SERVER_IN.
        if(UserPresence.Online.equals(lastSeen.getUserPresence())){
            mToolbarDescriptionTextView.setText(lastSeen.getUserPresence().toString());
        }else{
            mToolbarDescriptionTextView.setText(String.format("Last seen %s", DateUtils.DATE_SERVER_IN.format(lastSeen.getLastSeen())));
        }
    }

    @Override
    public void setLogo(String remoteUrl) {
        // Glide loads the image center-cropped as a Bitmap, and setResource wraps it in a circular
        // RoundedBitmapDrawable.
        Glide.with(getActivity())
                .load(remoteUrl)
                .asBitmap()
                .centerCrop()
                .into(new BitmapImageViewTarget(mToolbarProfileImage) {
                    @Override
                    protected void setResource(Bitmap resource) {

                        // The load finishes asynchronously; getResources on a fragment that is no
                        // longer attached throws IllegalStateException, so a late result is
                        // dropped instead.
                        if(isAdded()){
                            RoundedBitmapDrawable circularBitmapDrawable =
                                    RoundedBitmapDrawableFactory.create(getResources(), resource);
                            circularBitmapDrawable.setCircular(true);
                            mToolbarProfileImage.setImageDrawable(circularBitmapDrawable);
                        }

                    }
                });
    }

    @Override
    public void setDefaultLogo() {
        // Sends the bundled placeholder through the same Glide pipeline, so it gets the same
        // center crop and circular mask as a remote logo.
        Glide.with(getActivity())
                .load(R.drawable.img_user_image_none)
                .asBitmap()
                .centerCrop()
                .into(new BitmapImageViewTarget(mToolbarProfileImage) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        if(isAdded()){
                            RoundedBitmapDrawable circularBitmapDrawable =
                                    RoundedBitmapDrawableFactory.create(getResources(), resource);
                            circularBitmapDrawable.setCircular(true);
                            mToolbarProfileImage.setImageDrawable(circularBitmapDrawable);
                        }
                    }
                });
    }

    /**
     * Of its callbacks, only the payload-free onItemRangeChanged does anything: it smooth-scrolls
     * to the first changed position. For example, a change at positions 12 to 14 scrolls to 12;
     * the other callbacks just call super.
     */
    private class ChatAdapterDataObserver extends RecyclerView.AdapterDataObserver {

        @Override
        public void onChanged() {
            super.onChanged();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            super.onItemRangeChanged(positionStart, itemCount);
            mRecyclerView.smoothScrollToPosition(positionStart);
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
            super.onItemRangeChanged(positionStart, itemCount, payload);
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            super.onItemRangeInserted(positionStart, itemCount);
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            super.onItemRangeRemoved(positionStart, itemCount);
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            super.onItemRangeMoved(fromPosition, toPosition, itemCount);
        }
    }

    private class MyOnScrollListener extends RecyclerView.OnScrollListener{
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // Fires on every scroll callback while item 0 is fully visible, so the previous page
            // can be requested more than once; paging stops when the presenter marks the oldest
            // message as the genesis message.
            if(layoutManager.findFirstCompletelyVisibleItemPosition() == 0){

                IMMessage oldest = getOldestMessage();
                if(oldest!= null && !presenter.isGenesisMessage(oldest)){
                    messageAdapter.notifyUpdatePreviousPage();
                }
            }
            // With an empty adapter the target is -1, which also matches the layout manager's
            // NO_POSITION result, so the mark-read call runs then as well.
            if(layoutManager.findLastCompletelyVisibleItemPosition() == messageAdapter.getItemCount()-1){
                presenter.markAllMessageAsRead();
            }
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

        }

    }

    @Override
    public void updateAdapterHead(Observable<List<IMMessage>> pagerMessages) {
    }

    @Override
    public String getOldestMessageIDInAdapter() {
        // Index 0 is the oldest message because the layout is not reversed; returns null when the
        // list is empty.
        IMMessage message = getOldestMessage();
        return message!=null?message.getID():null;
    }

    @Override
    public String getLatestMessageIDInAdapter() {
        // The last adapter index holds the newest message; returns null for an empty adapter.
        return messageAdapter.getItemCount() == 0? null: messageAdapter.getItem(messageAdapter.getItemCount() - 1).getID();
    }

    /**
     * Creates a bubble view for each message type and binds it as the holder; each bubble gets
     * this fragment as its click listener.
     */
    public class IMMessageFactory implements ReactiveRecyclerAdapter.ReactiveViewHolderFactory<IMMessage>{
        @Override
        public ViewAndHolder<IMMessage> createViewAndHolder(@NonNull ViewGroup parent, int pViewType) {

            // The adapter's view type is used directly as an index into BubbleType.values(), so it
            // must be a valid BubbleType ordinal.
            ChatRoomBubble.BubbleType type = ChatRoomBubble.BubbleType.values()[pViewType];
            ChatRoomBubble bubble = ChatRoomBubble.createChatRoomBubble(LayoutInflater.from(parent.getContext()),parent, type);
            bubble.setChatRoomBubbleOnClickListener(RxChatFragment.this);
            return new ViewAndHolder<>(bubble.getRootView(), bubble);
        }
    }

    @Override
    protected String getNavigationScope() {
        // The fixed scope name that the base fragment uses for this screen.
        return "RxChatFragment";
    }

    private IMMessage getOldestMessage(){
        // Returns null when the list is empty; messageAdapter must already be set by setAdapter.
        return messageAdapter.getItemCount()>0? messageAdapter.getItem(0):null;
    }

    private AtomicBoolean sendPending = new AtomicBoolean(true);


    @Override
    public boolean onBackPressed() {

        //first check local view fragment
        // use child fragment manager to manage fragment internal the RxChat
        FragmentManager fragmentManager = getChildFragmentManager();
        // Child fragments opened inside the chat are closed before the chat itself: a non-empty
        // child back stack is popped and the press counts as handled.
        int backStackEntryCount = fragmentManager.getBackStackEntryCount();
        List<Fragment> fragments = fragmentManager.getFragments();
        // getFragments may return null, so the count falls back to 0; it is used only for logging.
        int fragmentCounts = fragments != null? fragments.size(): 0;
        Timber.d("onBackPressed backStackEntryCount: %s fragmentCounts: %s", backStackEntryCount, fragmentCounts);
        boolean stacked = false;
        if(backStackEntryCount > 0){
            FragmentUtils.popTopImmediate(fragmentManager);
            stacked = true;
        }else{

            Answerable answerable = getStoredAnswerable();
            // Only a stored request with code "1" gets an answer. It receives RESULT_OK with
            // nativeOnBackParams under the same key dispatchFragmentResult reads, and the base
            // class then decides whether the press is handled.
            if(answerable != null && "1".equals(answerable.getRequest().getRequestCode())){
                Intent intent = new Intent();
                intent.putExtra("KEY_NATIVE_ON_BACK_PARAMS", nativeOnBackParams);
                answerable.answerRequest(new BridgeAnswer("RESULT_OK").setData(intent));
            }
            stacked = super.onBackPressed();
        }

        return stacked ;
    }
}
