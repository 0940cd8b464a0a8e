/*
 * Binds an image or video chat message to a bubble that shows a preview picture, a delivery status
 * icon and an overlay icon. setCurrentItem picks one of three states from whether the media file
 * is already on the device and what type it is: a download icon, a play icon or an open action. A
 * tap on the download icon calls setAsDownloadingView, which subscribes to the messenger's
 * download and moves the bubble to the play or open state when the download finishes. If the
 * download fails, the bubble goes back to the download icon. The thumbnail and download
 * subscriptions are kept in fields so that reset can cancel them before the bubble shows another
 * message.
 */
package com.ellanix.tng.consumer.view.modern.rxchat.ui.bubble;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.data.ellanix.tng.consumer.executor.JobExecutorFactory;
import com.data.ellanix.tng.consumer.executor.MainThreadScheduler;
import com.data.ellanix.tng.consumer.source.BaseRepoFactory;
import com.domain.sinodynamic.tng.consumer.model.im.IMMediaMessage;
import com.domain.sinodynamic.tng.consumer.model.im.IMMessage;
import com.domain.sinodynamic.tng.consumer.net.http.block.DownloadProgress;
import com.domain.sinodynamic.tng.consumer.repository.BaseRepo;
import com.domain.sinodynamic.tng.consumer.servant.ServantManager;
import com.ellanix.tng.base.m800.MsgServants;
import com.ellanix.tng.base.m800.very.simple.VerySimpleMessenger;
import com.ellanix.tng.consumer.R;

import java.io.File;
import java.util.concurrent.Callable;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;

public class ChatRoomImageBubble extends ChatRoomMediaBubble {

    private static final String TAG = ChatRoomImageBubble.class.getSimpleName();

    /**
     * Main preview. It is filled with either the message thumbnail or the full local image.
     */
    private ImageView showcaseView;

    /**
     * Delivery status icon, drawn by statusDelegate.
     */
    private ImageView statusView;

    /**
     * Overlay icon that shows download, loading or play. It is hidden in the open state.
     */
    private ImageView loadingIndicator;

    /**
     * Kept so that reset can stop a thumbnail decode that is still running.
     */
    private Subscription thumbnailSubscription;

    private Subscription loadSubscription;

    /**
     * Kept so that reset can stop delivery of download progress for a message this bubble no
     * longer shows.
     */
    private Subscription downloadSubscription;

    private BaseRepo baseRepo;

    private ChatRoomBubbleStatusDelegate<IMMediaMessage, ImageView> statusDelegate;

    private VerySimpleMessenger simpleMessenger;

    public ChatRoomImageBubble(View itemView) {
        super(itemView);

        this.statusDelegate = new ChatRoomBubbleStatusDelegate<>();
        this.baseRepo = BaseRepoFactory.getFactory().generate(BaseRepoFactory.AppRepoMode.NORMAL);

        this.showcaseView = (ImageView) itemView.findViewById(R.id.imageViewShowcase);
        this.statusView = (ImageView) itemView.findViewById(R.id.imageViewMsgStatus);
        this.loadingIndicator = (ImageView) itemView.findViewById(R.id.imageViewLoadingIndicator);

        this.simpleMessenger = ServantManager.getManager()
                .getServant(MsgServants.VERY_SIMPLE_MESSENGER);

        if (this.itemView.getContext() instanceof Activity) {
            // set width to two thirds of the screen width
            Activity activity = (Activity) this.itemView.getContext();
            Point screenSize = new Point();
            activity.getWindowManager().getDefaultDisplay().getSize(screenSize);
            float width = screenSize.x;

            ViewGroup.LayoutParams layoutParams = this.showcaseView.getLayoutParams();
            // The preview takes two thirds of the display width. For example, a display 1080
            // pixels wide gives 1080 / 3 * 2 = 720 pixels. The constructor does this only when the
            // context is an Activity, so the width is set once per bubble and not on each bind.
            layoutParams.width = (int) (width / 3f * 2);
            this.showcaseView.setLayoutParams(layoutParams);
        }
    }

    @Override
    public void setCurrentItem(IMMediaMessage imMessage) {
        super.setCurrentItem(imMessage);
        this.statusDelegate.call(imMessage, this.statusView, false);

        // A message without a local file always gets the download state, whatever its type. A
        // local file that is neither a video nor an image gets only the status icon and no overlay
        // or tap action.
        if (!this.isLocalFileExist(imMessage)) {
            this.loadThumbnail(imMessage);
            this.showDownloadIcon(imMessage);
        } else if (IMMessage.ContentType.Video.equals(imMessage.getContentType())) {
            this.loadThumbnail(imMessage);
            this.showPlayIcon(imMessage);
        } else if (IMMessage.ContentType.Image.equals(imMessage.getContentType())) {
            // If parsing the URI or the Glide load throws, the exception is printed and
            // showOpenAction is skipped, so the bubble is left without a tap action.
            try {
                Glide.with(this.itemView.getContext())
                        .load(Uri.parse(this.simpleMessenger.getConstantDownloadUri(imMessage)))
                        .into(this.showcaseView);
                this.showOpenAction(imMessage);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only a message that has a thumbnail starts work here. Otherwise the preview keeps whatever
     * reset left in it.
     */
    private void loadThumbnail(IMMediaMessage imMessage) {
        if (imMessage.getThumbnail() != null) {
            this.thumbnailSubscription = Observable.fromCallable(new Callable<Bitmap>() {
                @Override
                public Bitmap call() throws Exception {

                    long startTime = System.currentTimeMillis();

                    // The thumbnail is extracted on the job executor's scheduler, away from the
                    // main thread. Any exception, including a failed cast to Bitmap, reaches
                    // onError and leaves the preview unchanged.
                    Bitmap bitmap = (Bitmap) imMessage.getThumbnail().getBitmapObject();

                    long endTime = System.currentTimeMillis();

                    return bitmap;
                }
            })
                    .subscribeOn(JobExecutorFactory.getFactory()
                            .generate(JobExecutorFactory.JobExecutorMode.NORMAL)
                            .getScheduler())
                    .observeOn(MainThreadScheduler.getInstance()
                            .getScheduler())
                    .subscribe(new Subscriber<Bitmap>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {

                        }

                        @Override
                        public void onNext(Bitmap bitmap) {
                            // observeOn moved delivery to the main thread, so the ImageView can be
                            // updated here.
                            showcaseView.setImageBitmap(bitmap);
                        }
                    });
        }
    }

    /**
     * Download state: the overlay shows the download icon, and a tap starts the download. The
     * onError and FINISHED_WITH_ERROR paths also return here, so the user can tap again to retry.
     */
    private void showDownloadIcon(IMMediaMessage imMessage) {
        this.loadingIndicator.setVisibility(View.VISIBLE);
        this.loadingIndicator.setImageDrawable(
                this.loadingIndicator.getResources().getDrawable(R.drawable.buble_icon_download));

        this.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAsDownloadingView(imMessage);
            }
        });
        this.bindClickListenerToContainer();
    }

    /**
     * Wraps the messenger's fixed local path for this message in a File, without checking that the
     * file exists.
     */
    public File getConstantDownloadPathFromImMessage(IMMediaMessage imMessage) {

        return new File(this.simpleMessenger.getConstantDownloadPath(imMessage));
    }

    public void setAsDownloadingView(final IMMediaMessage imMessage) {
        // The tap action is removed first so that further taps during the download cannot start a
        // second download.
        this.removeClickListener();

        this.loadingIndicator.setImageDrawable(
                this.loadingIndicator.getResources().getDrawable(R.drawable.buble_icon_loading));

        // Progress events decide the next state. FINISH leads to the play icon for video and to
        // the open action for any other type. Other statuses leave the loading icon in place.
        this.downloadSubscription = this.simpleMessenger.downloadIMMedia(imMessage)
                .subscribe(new Subscriber<DownloadProgress>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        showDownloadIcon(imMessage);
                    }

                    @Override
                    public void onNext(DownloadProgress downloadProgress) {
                        if (DownloadProgress.Status.FINISH.equals(downloadProgress.getStatus())) {
                            if (imMessage.getContentType()
                                    .equals(IMMessage.ContentType.Video)) {
                                showPlayIcon(imMessage);
                            } else {
                                showOpenAction(imMessage);
                            }
                        } else if (DownloadProgress.Status.FINISHED_WITH_ERROR.equals(
                                downloadProgress.getStatus())) {
                            showDownloadIcon(imMessage);
                        }
                    }
                });
    }

    /**
     * Open state: the overlay is hidden, and a tap hands the message to the bubble click listener
     * when one is set. With no listener set, the tap does nothing.
     */
    private void showOpenAction(final IMMediaMessage imMessage) {
        this.loadingIndicator.setImageDrawable(null);
        this.loadingIndicator.setVisibility(View.GONE);

        this.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bubbleClickListener != null) {
                    bubbleClickListener.onChatRoomImageBubbleClick(imMessage);
                }
            }
        });
        this.bindClickListenerToContainer();
    }

    /**
     * Play state: the overlay shows the play icon, and a tap asks the system to open the local
     * file URI as video/mp4 with ACTION_VIEW.
     */
    private void showPlayIcon(final IMMediaMessage imMessage) {
        this.loadingIndicator.setVisibility(View.VISIBLE);
        this.loadingIndicator.setImageDrawable(
                this.loadingIndicator.getResources().getDrawable(R.drawable.buble_icon_play));

        this.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(
                        Uri.parse(simpleMessenger.getConstantDownloadUri(imMessage)), "video/mp4");
                v.getContext()
                        .startActivity(intent);
            }
        });
        this.bindClickListenerToContainer();
    }

    /**
     * Clears the bubble before it is bound again. Unsubscribing here keeps a late thumbnail or
     * download event for the previous message from changing the preview, overlay or tap action
     * after reset.
     */
    @Override
    public void reset() {
        super.reset();

        this.showcaseView.setImageDrawable(null);
        // Passing a null message with the flag set is the counterpart to the call made in
        // setCurrentItem.
        this.statusDelegate.call(null, this.statusView, true);
        this.loadingIndicator.setVisibility(View.GONE);

        if (this.thumbnailSubscription != null) {
            this.thumbnailSubscription.unsubscribe();
        }
        if (this.downloadSubscription != null) {
            this.downloadSubscription.unsubscribe();
        }
    }
}
