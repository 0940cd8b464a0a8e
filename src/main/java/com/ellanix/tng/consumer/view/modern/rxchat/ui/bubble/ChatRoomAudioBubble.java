/*
 * Renders one audio chat message as a bubble with a status icon, a seek bar, a time label and a
 * single action button that moves between download, loading, play, pause and resume.
 * setCurrentItem stores the message and calls renderMessage, which offers play when the downloaded
 * file exists locally and download otherwise. Playback goes through startPlayback, which resets
 * the bubble's one MediaPlayer, prepares it from the file and starts a 100 ms ticker that drives
 * the seek bar and time label on the main thread. Completion stops the ticker and re-renders the
 * bubble. reset() also stops playback and cancels any download, so a recycled bubble drops the old
 * message's work.
 */
package com.ellanix.tng.consumer.view.modern.rxchat.ui.bubble;

import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.data.ellanix.tng.consumer.executor.MainThreadScheduler;
import com.domain.sinodynamic.tng.consumer.interactor.StubSubscriber;
import com.domain.sinodynamic.tng.consumer.model.im.IMMediaMessage;
import com.domain.sinodynamic.tng.consumer.model.im.IMMessage;
import com.domain.sinodynamic.tng.consumer.net.http.block.DownloadProgress;
import com.ellanix.tng.consumer.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;

import timber.log.Timber;

public class ChatRoomAudioBubble extends ChatRoomMediaBubble {

    private TextView stopWatchText;
    private ImageButton actionButton;
    private SeekBar seekBar;
    private ImageView statusImage;
    /**
     * Draws the delivery status icon; renderMessage always calls it with reset set to false.
     */
    private ChatRoomBubbleStatusDelegate<IMMediaMessage, ImageView> statusDelegate = new ChatRoomBubbleStatusDelegate<>();
    /**
     * Set in setCurrentItem before anything renders, so the button, seek bar and completion
     * listeners always act on the message bound most recently.
     */
    private IMMediaMessage currentMessage;
    /**
     * One player per bubble, reused for every bound message; it is reset before each playback, on
     * completion and in reset().
     */
    private MediaPlayer mediaPlayer;
    /**
     * The ticker is stopped before the player is reset, so it does not read positions from an idle
     * player. Re-rendering then brings back the play button and shows the message's stored
     * duration.
     */
    private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        public void onCompletion(MediaPlayer mp) {
            Timber.d("onCompletion");

            unsubscribeStopWatchStream();

            mediaPlayer.reset();

            renderMessage(currentMessage);
        }
    };
    /**
     * True while the user drags the seek bar; the ticker then skips setProgress so it does not
     * pull the thumb away from the finger.
     */
    private boolean isTrackingTouch = false;

    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            Timber.d("onProgressChanged progress: %s fromUser: %s", progress, fromUser);

            // Progress set from code (by the ticker or by resetSeekBar) arrives with fromUser
            // false, so it never triggers a seek. Example: progress 40 of max 100 on a 30000 ms
            // clip gives percent 0.4 and a seek to 12000 ms.
            if (fromUser && isLocalFileExist(currentMessage)) {
                float percent = (float) progress / seekBar.getMax();
                // isPlaying is false both when paused and when idle. In either case the else
                // branch reloads the file from the start through startPlayback and then seeks.
                if (mediaPlayer.isPlaying()) {
                    int to = Math.round(percent * mediaPlayer.getDuration());
                    Timber.d("to: %s isPlaying: %s", to, mediaPlayer.isPlaying());
                    mediaPlayer.seekTo(to);
                } else {
                    // The duration is read only after startPlayback returns true, because only
                    // then does the player hold a prepared source.
                    if (startPlayback(new File(messenger.getConstantDownloadUri(currentMessage)))) {
                        showPauseButton(currentMessage);

                        int to = Math.round(percent * mediaPlayer.getDuration());
                        Timber.d("to: %s isPlaying: %s", to, mediaPlayer.isPlaying());
                        mediaPlayer.seekTo(to);
                    }
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            isTrackingTouch = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            isTrackingTouch = false;
        }
    };
    /**
     * The running ticker, if any; subscribeStopWatchStream replaces it and
     * unsubscribeStopWatchStream ends it.
     */
    private Subscription stopWatchSubscription;
    private MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            return false;
        }
    };

    /**
     * At most one download runs per bubble. It is cancelled before a new one starts and in
     * reset().
     */
    private Subscription downloadSubscription;

    /**
     * Scales the position to 0–100 to match the seek bar max set in resetSeekBar. Example: 7500 of
     * 30000 ms gives 25. The float cast avoids integer division, which would give 0.
     */
    private int getPlaybackPercent() {
        return Math.round((float) mediaPlayer.getCurrentPosition() / mediaPlayer.getDuration() * 100);
    }

    public ChatRoomAudioBubble(View itemView) {
        super(itemView);

        // The player is created once here and kept for the bubble's whole life.
        if (mediaPlayer == null) {
            createMediaPlayer();
        }

        // The inflated layout must contain these ids; the factory in ChatRoomBubble uses
        // chat_message_audio_left or chat_message_audio_right for this class.
        stopWatchText = (TextView) itemView.findViewById(R.id.textViewStopWatch);
        actionButton = (ImageButton) itemView.findViewById(R.id.imageButtonAction);
        seekBar = (SeekBar) itemView.findViewById(R.id.seekBarAudio);
        statusImage = (ImageView) itemView.findViewById(R.id.imageViewMsgStatus);
    }

    /**
     * Also called after playback completes. The seek bar goes back to 0, and the label shows the
     * stored duration unless the player is still playing.
     */
    private void renderMessage(IMMediaMessage imMessage) {
        statusDelegate.call(imMessage, statusImage, false);

        resetSeekBar();

        if (isLocalFileExist(imMessage)) {
            showPlayButton(imMessage);
        } else {
            showDownloadButton(imMessage);
        }

        updateStopWatchText();
    }

    /**
     * The listener is attached before setProgress(0). That change arrives with fromUser false, so
     * the listener ignores it.
     */
    private void resetSeekBar() {
        seekBar.setMax(100);
        seekBar.setOnSeekBarChangeListener(seekBarListener);
        seekBar.setProgress(0);
    }

    private void createMediaPlayer() {
        mediaPlayer = new MediaPlayer();
    }

    @Override
    public void setCurrentItem(IMMediaMessage imMessage) {
        currentMessage = imMessage;
        super.setCurrentItem(imMessage);
        renderMessage(imMessage);
    }

    /**
     * A playing player shows its live position, a bound message shows its stored duration, and
     * otherwise the label shows 0:00.
     */
    private void updateStopWatchText() {
        if (mediaPlayer.isPlaying()) {
            stopWatchText.setText(getFormattedPlaybackTime());
        } else if (currentMessage != null) {
            stopWatchText.setText(formatDuration((long) currentMessage.getMediaFileDuration()));
        } else {
            stopWatchText.setText("0:00");
        }
    }

    private void unsubscribeStopWatchStream() {
        Timber.d("unsubscribeStopWatchStream");
        if (stopWatchSubscription != null) {
            stopWatchSubscription.unsubscribe();
        }
    }

    /**
     * Unsubscribing first keeps at most one ticker per bubble. RxJava's interval emits on a
     * background scheduler, so observeOn moves each tick to the main thread before views are
     * touched.
     */
    private void subscribeStopWatchStream() {
        unsubscribeStopWatchStream();

        stopWatchSubscription = Observable.interval(100, TimeUnit.MILLISECONDS).observeOn(MainThreadScheduler.getInstance().getScheduler()).subscribe(new StubSubscriber<Long>() {
            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
            }

            @Override
            public void onNext(Long aLong) {
                // The label keeps updating while the user drags; only the bar update is skipped.
                if (!isTrackingTouch) {
                    int percent = getPlaybackPercent();
                    seekBar.setProgress(percent);
                }

                String time = getFormattedPlaybackTime();
                stopWatchText.setText(time);
            }
        });
    }

    private String getFormattedPlaybackTime() {
        Timber.d("getFormattedTimeFromMediaPlayer 1");
        int currentDuration = mediaPlayer.getCurrentPosition();

        Timber.d("getFormattedTimeFromMediaPlayer 2 currentDuration: %s", currentDuration);

        // The position is in milliseconds and is cut down to whole seconds before formatting, e.g.
        // 65400 ms becomes 65.
        String durationText = formatDuration(currentDuration / 1000);

        Timber.d("getFormattedTimeFromMediaPlayer: %s", durationText);

        return durationText;
    }

    /**
     * A missing file throws FileNotFoundException from the stream constructor, before the try.
     * prepare() is synchronous, so the source is ready when this method returns.
     */
    private void prepareDataSource(File file) throws IOException {
        FileInputStream fis = new FileInputStream(file);

        try {
            mediaPlayer.setDataSource(fis.getFD());
            mediaPlayer.prepare();
        } finally {
            // the player keeps its own reference to the descriptor
            fis.close();
        }
    }

    /**
     * reset() returns the player to the idle state, which the MediaPlayer state machine requires
     * before setDataSource. Any IOException yields false; callers then leave the button as it was.
     * true means the player started and the ticker is running.
     */
    private boolean startPlayback(File file) {
        mediaPlayer.reset();

        try {
            prepareDataSource(file);

            mediaPlayer.setOnCompletionListener(completionListener);
            mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(MediaPlayer mp, int what, int extra) {
                    Timber.d("media player onInfo: what: %s extra: %s", what, extra);
                    return false;
                }
            });
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    Timber.d("media Player onError what: %s extra: %s", what, extra);
                    return false;
                }
            });
            mediaPlayer.start();

            subscribeStopWatchStream();

            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Tapping moves straight to the loading state, and that state begins the download.
     */
    private void showDownloadButton(final IMMediaMessage message) {
        actionButton.setImageDrawable(actionButton.getContext().getResources().getDrawable(R.drawable.buble_audio_icon_download));
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoadingButton(message);
            }
        });
    }

    /**
     * The click listener is cleared so that repeated taps during loading cannot start parallel
     * downloads.
     */
    private void showLoadingButton(IMMediaMessage message) {
        actionButton.setImageDrawable(actionButton.getContext().getResources().getDrawable(R.drawable.buble_audio_icon_loading));

        actionButton.setOnClickListener(null);

        startDownload(message);
    }

    /**
     * Play always starts from the beginning, because startPlayback resets the player. The pause
     * button is shown only if playback actually started.
     */
    private void showPlayButton(final IMMediaMessage message) {
        actionButton.setImageDrawable(actionButton.getContext().getResources().getDrawable(R.drawable.buble_audio_icon_play));
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Timber.d("IMMessage.ContentType.Audio Local Path: %s", messenger.getConstantDownloadUri(message));

                if (startPlayback(new File(messenger.getConstantDownloadUri(message)))) {
                    showPauseButton(message);
                }
            }
        });
    }

    /**
     * Resumes from the paused position without reset. The ticker was left running through the
     * pause, so the bar and label continue from there.
     */
    private void showResumeButton(final IMMediaMessage message) {
        actionButton.setImageDrawable(actionButton.getContext().getResources().getDrawable(R.drawable.buble_audio_icon_play));
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mediaPlayer.start();
                showPauseButton(message);
            }
        });
    }

    /**
     * Pausing does not stop the ticker; it keeps reporting the frozen position until playback
     * resumes or completes.
     */
    private void showPauseButton(final IMMediaMessage message) {
        actionButton.setImageDrawable(actionButton.getContext().getResources().getDrawable(R.drawable.buble_audio_icon_stop));

        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Timber.d("isPlaying before pause: %s", mediaPlayer.isPlaying());

                mediaPlayer.pause();

                Timber.d("isPlaying after pause: %s", mediaPlayer.isPlaying());

                showResumeButton(message);
            }
        });
    }

    /**
     * FINISH switches to the play button. FINISHED_WITH_ERROR or an error signal restores the
     * download button so the user can retry. Any other status leaves the loading icon in place.
     */
    private void startDownload(final IMMediaMessage message) {
        if (downloadSubscription != null) {
            downloadSubscription.unsubscribe();
        }

        downloadSubscription = messenger.downloadIMMedia(message).subscribe(new Subscriber<DownloadProgress>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                showDownloadButton(message);
            }

            @Override
            public void onNext(DownloadProgress downloadProgress) {
                if (DownloadProgress.Status.FINISH.equals(downloadProgress.getStatus())) {
                    showPlayButton(message);
                } else if (DownloadProgress.Status.FINISHED_WITH_ERROR.equals(downloadProgress.getStatus())) {
                    showDownloadButton(message);
                }
            }
        });
    }

    /**
     * Runs when the bubble is recycled. It stops sound, the ticker and any download, so none of
     * them keep updating views for the previous message.
     */
    @Override
    public void reset() {
        super.reset();

        mediaPlayer.reset();
        unsubscribeStopWatchStream();
        if (downloadSubscription != null) {
            downloadSubscription.unsubscribe();
        }
    }
}
