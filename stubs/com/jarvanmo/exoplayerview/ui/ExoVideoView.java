// Stand-in for com.jarvanmo.exoplayerview.ui.ExoVideoView of the ExoPlayer video view library
// (jarvanmo exoplayerview): a video view with its playback controller over it. Plays through
// android.widget.VideoView; a tap shows or hides the controller.
package com.jarvanmo.exoplayerview.ui;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.jarvanmo.exoplayerview.media.SimpleMediaSource;

public class ExoVideoView extends FrameLayout {
    private final VideoView videoView;
    private final ExoVideoPlaybackControlView controller;

    public ExoVideoView(Context context) {
        this(context, null);
    }

    public ExoVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ExoVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setBackgroundColor(Color.BLACK);
        // The library's view plays through an ExoPlayer instance, while here the platform
        // VideoView and its MediaPlayer play the source, so the formats and streams that play are
        // those MediaPlayer supports.
        videoView = new VideoView(context);
        addView(videoView, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));
        controller = new ExoVideoPlaybackControlView(context);
        controller.setPlayer(videoView);
        addView(controller, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                controller.onPlaybackChanged();
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                controller.onPlaybackChanged();
            }
        });
    }

    /** Which controller parts show: a sum of ExoVideoPlaybackControlView.CONTROLLER_MODE_* flags. */
    public void setControllerDisplayMode(int displayMode) {
        controller.setDisplayMode(displayMode);
    }

    public void setBackListener(ExoVideoPlaybackControlView.ExoClickListener backListener) {
        controller.setBackListener(backListener);
    }

    public void setOrientationListener(ExoVideoPlaybackControlView.OrientationListener orientationListener) {
        controller.setOrientationListener(orientationListener);
    }

    /** Loads the source, and starts it at once when playWhenReady. */
    public void play(SimpleMediaSource mediaSource, boolean playWhenReady) {
        controller.setTitle(mediaSource.getDisplayName());
        videoView.setVideoURI(mediaSource.getUri());
        if (playWhenReady) {
            videoView.start();
        }
        controller.onPlaybackChanged();
    }

    /** Stops playback and lets the media player go. */
    public void releasePlayer() {
        controller.stopProgressUpdates();
        videoView.stopPlayback();
        controller.onPlaybackChanged();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            controller.toggle();
        }
        return true;
    }
}
