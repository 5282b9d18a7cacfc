// Stand-in for the playback controller of the ExoPlayer video view library (jarvanmo
// exoplayerview), drawn over ExoVideoView: a top bar (back button, video name) and a bottom bar
// (play/pause, seek bar, time, full-screen toggle); the display mode says which parts show. It
// holds the back and orientation listeners: the back button asks the back listener first and, when
// that does not handle it, leaves full screen (landscape) or goes back (portrait); the full-screen
// toggle turns the screen to landscape or back to portrait and tells the orientation listener.
package com.jarvanmo.exoplayerview.ui;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

public class ExoVideoPlaybackControlView extends FrameLayout {
    public static final int CONTROLLER_MODE_NONE = 0;
    /** The back button, top left. */
    public static final int CONTROLLER_MODE_TOP_BACK = 1;
    /** The bottom bar: play/pause, seek bar and the full-screen toggle. */
    public static final int CONTROLLER_MODE_BOTTOM = 2;
    /** The time (position / duration) in the bottom bar. */
    public static final int CONTROLLER_MODE_TIME = 4;
    /** The video name, top. */
    public static final int CONTROLLER_MODE_TOP_TITLE = 8;
    public static final int CONTROLLER_MODE_ALL = 15;

    private static final long PROGRESS_INTERVAL_MS = 500;

    /** Told when the back button is clicked; returns true when it handled the click. */
    public interface ExoClickListener {
        boolean onClick(View view, boolean isPortrait);
    }

    /** Told when the player turns the screen, with SENSOR_PORTRAIT or SENSOR_LANDSCAPE. */
    public interface OrientationListener {
        int SENSOR_PORTRAIT = 0;
        int SENSOR_LANDSCAPE = 1;

        void onOrientationChange(int orientation);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final LinearLayout topBar;
    private final Button backButton;
    private final TextView titleView;
    private final LinearLayout bottomBar;
    private final Button playPauseButton;
    private final SeekBar seekBar;
    private final TextView timeView;
    private final Button fullScreenButton;
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            updateProgress();
        }
    };

    private MediaController.MediaPlayerControl player;
    private ExoClickListener backListener;
    private OrientationListener orientationListener;
    private int displayMode = CONTROLLER_MODE_ALL;
    private boolean portrait;
    private boolean shown = true;

    public ExoVideoPlaybackControlView(Context context) {
        this(context, null);
    }

    public ExoVideoPlaybackControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        portrait = context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;

        topBar = bar(context);
        backButton = button(context, "Back");
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackClicked(v);
            }
        });
        topBar.addView(backButton);
        titleView = text(context);
        topBar.addView(titleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        addView(topBar, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP));

        bottomBar = bar(context);
        playPauseButton = button(context, "Play");
        playPauseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlayPause();
            }
        });
        bottomBar.addView(playPauseButton);
        seekBar = new SeekBar(context);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (fromUser && player != null) {
                    player.seekTo(progress);
                    updateProgress();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        bottomBar.addView(seekBar, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        timeView = text(context);
        bottomBar.addView(timeView);
        fullScreenButton = button(context, "");
        fullScreenButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                changeOrientation(!portrait);
            }
        });
        bottomBar.addView(fullScreenButton);
        addView(bottomBar, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM));
        updateViews();
    }

    private static LinearLayout bar(Context context) {
        LinearLayout bar = new LinearLayout(context);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackgroundColor(0x80000000);
        return bar;
    }

    private static Button button(Context context, String text) {
        Button button = new Button(context);
        button.setText(text);
        button.setTextColor(Color.WHITE);
        button.setBackgroundColor(Color.TRANSPARENT);
        return button;
    }

    private static TextView text(Context context) {
        TextView view = new TextView(context);
        view.setTextColor(Color.WHITE);
        view.setSingleLine(true);
        int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
        view.setPadding(padding, 0, padding, 0);
        return view;
    }

    void setPlayer(MediaController.MediaPlayerControl player) {
        this.player = player;
        updateViews();
    }

    void setTitle(String title) {
        titleView.setText(title);
    }

    public void setDisplayMode(int displayMode) {
        this.displayMode = displayMode;
        updateViews();
    }

    public void setBackListener(ExoClickListener backListener) {
        this.backListener = backListener;
    }

    public void setOrientationListener(OrientationListener orientationListener) {
        this.orientationListener = orientationListener;
    }

    /** Shows the controller when hidden and hides it when shown. */
    void toggle() {
        shown = !shown;
        updateViews();
    }

    void onPlaybackChanged() {
        updateViews();
    }

    void stopProgressUpdates() {
        handler.removeCallbacks(progressUpdater);
    }

    private void onBackClicked(View view) {
        if (backListener != null && backListener.onClick(view, portrait)) {
            return;
        }
        if (!portrait) {
            changeOrientation(true);
        } else if (getContext() instanceof Activity) {
            ((Activity) getContext()).onBackPressed();
        }
    }

    private void changeOrientation(boolean toPortrait) {
        portrait = toPortrait;
        if (getContext() instanceof Activity) {
            ((Activity) getContext()).setRequestedOrientation(toPortrait
                    ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        updateViews();
        if (orientationListener != null) {
            orientationListener.onOrientationChange(toPortrait
                    ? OrientationListener.SENSOR_PORTRAIT : OrientationListener.SENSOR_LANDSCAPE);
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        boolean nowPortrait = newConfig.orientation != Configuration.ORIENTATION_LANDSCAPE;
        if (nowPortrait != portrait) {
            portrait = nowPortrait;
            updateViews();
            if (orientationListener != null) {
                orientationListener.onOrientationChange(portrait
                        ? OrientationListener.SENSOR_PORTRAIT : OrientationListener.SENSOR_LANDSCAPE);
            }
        }
    }

    private void togglePlayPause() {
        if (player == null) {
            return;
        }
        if (player.isPlaying()) {
            player.pause();
        } else {
            player.start();
        }
        updateViews();
    }

    private void updateViews() {
        backButton.setVisibility(shown && (displayMode & CONTROLLER_MODE_TOP_BACK) != 0 ? VISIBLE : GONE);
        titleView.setVisibility(shown && (displayMode & CONTROLLER_MODE_TOP_TITLE) != 0 ? VISIBLE : GONE);
        topBar.setVisibility(backButton.getVisibility() == VISIBLE || titleView.getVisibility() == VISIBLE
                ? VISIBLE : GONE);
        bottomBar.setVisibility(shown && (displayMode & CONTROLLER_MODE_BOTTOM) != 0 ? VISIBLE : GONE);
        timeView.setVisibility((displayMode & CONTROLLER_MODE_TIME) != 0 ? VISIBLE : GONE);
        fullScreenButton.setText(portrait ? "Full screen" : "Exit full screen");
        boolean playing = player != null && player.isPlaying();
        playPauseButton.setText(playing ? "Pause" : "Play");
        updateProgress();
    }

    private void updateProgress() {
        handler.removeCallbacks(progressUpdater);
        if (player == null) {
            return;
        }
        int duration = Math.max(0, player.getDuration());
        int position = Math.max(0, player.getCurrentPosition());
        seekBar.setMax(duration);
        seekBar.setProgress(position);
        timeView.setText(format(position) + " / " + format(duration));
        if (player.isPlaying() && shown && isAttachedToWindow()) {
            handler.postDelayed(progressUpdater, PROGRESS_INTERVAL_MS);
        }
    }

    private static String format(int millis) {
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateProgress();
    }

    @Override
    protected void onDetachedFromWindow() {
        stopProgressUpdates();
        super.onDetachedFromWindow();
    }
}
