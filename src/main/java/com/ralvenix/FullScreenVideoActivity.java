/*
 * Plays a single video in an ExoVideoView. onCreate reads the video location and whether it is a
 * local file from the launching Intent, then wires the player's listeners and starts playback.
 * Orientation changes switch the window between full screen with all controls (landscape) and
 * normal layout with bottom controls (portrait). The back control closes the activity only in
 * portrait, and onDestroy releases the player.
 */
package com.ralvenix;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.NL4Better.R;
import com.jarvanmo.exoplayerview.media.SimpleMediaSource;
import com.jarvanmo.exoplayerview.ui.ExoVideoView;
import com.jarvanmo.exoplayerview.ui.ExoVideoPlaybackControlView;

import java.io.File;
import java.util.HashMap;

public final class FullScreenVideoActivity extends BaseActivity {
   private boolean isLocalVideo;
   private HashMap viewCache;
   /**
    * Stays empty when the Intent carries no "url" extra.
    */
   private String videoUrl = "";

   /**
    * AND with the inverted mask clears only FLAG_FULLSCREEN and leaves every other window flag as
    * it was. Re-applying the attributes is needed for the change to take effect.
    */
   private final void disableFullScreen() {
      Window window = this.getWindow();
      WindowManager.LayoutParams attributes = window.getAttributes();
      attributes.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
      window = this.getWindow();
      window.setAttributes(attributes);
      window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
      ((ExoVideoView)this.findViewCached(ViewIdResources.videoView)).setControllerDisplayMode(ExoVideoPlaybackControlView.CONTROLLER_MODE_BOTTOM);
   }

   /**
    * OR sets the FLAG_FULLSCREEN bit without touching the other flags; FLAG_LAYOUT_NO_LIMITS
    * additionally lets the video extend under the system bars.
    */
   private final void enableFullScreen() {
      Window window = this.getWindow();
      WindowManager.LayoutParams attributes = window.getAttributes();
      attributes.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
      window = this.getWindow();
      window.setAttributes(attributes);
      window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
      ((ExoVideoView)this.findViewCached(ViewIdResources.videoView)).setControllerDisplayMode(ExoVideoPlaybackControlView.CONTROLLER_MODE_ALL);
   }

   /**
    * Both extras are optional. Without them, videoUrl stays empty and isLocalVideo stays false, so
    * the empty string is played as a remote source. A failure while reading is only printed.
    */
   private final void readIntentExtras() {
      try {
         Intent intent = this.getIntent();
         if(intent.getExtras() != null) {
            intent = this.getIntent();
            Bundle extras = intent.getExtras();

            if(extras.containsKey("url")) {
               this.videoUrl = this.getIntent().getStringExtra("url");
            }

            intent = this.getIntent();
            extras = intent.getExtras();

            if(extras.containsKey("isLocalVideo")) {
               this.isLocalVideo = this.getIntent().getBooleanExtra("isLocalVideo", false);
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   private final void setupPlayer() {
      ((ExoVideoView)this.findViewCached(ViewIdResources.videoView)).setBackListener(new ExoVideoPlaybackControlView.ExoClickListener() {
         @Override
         public final boolean onClick(View view, boolean isPortrait) {
            // Finishing happens only in portrait; a back press in landscape does nothing here.
            if(isPortrait) {
               FullScreenVideoActivity.this.finish();
            }

            return false;
         }
      });
      ((ExoVideoView)this.findViewCached(ViewIdResources.videoView)).setOrientationListener(new ExoVideoPlaybackControlView.OrientationListener() {
         @Override
         public final void onOrientationChange(int orientation) {
            // Only the two exact sensor constants are handled; any other orientation value leaves
            // the window unchanged.
            if(orientation == SENSOR_PORTRAIT) {
               FullScreenVideoActivity.this.disableFullScreen();
            } else if(orientation == SENSOR_LANDSCAPE) {
               FullScreenVideoActivity.this.enableFullScreen();
            }

         }
      });
      SimpleMediaSource mediaSource;
      if(this.isLocalVideo) {
         mediaSource = new SimpleMediaSource(Uri.fromFile(new File(this.videoUrl)));
      } else {
         mediaSource = new SimpleMediaSource(this.videoUrl);
      }

      ((ExoVideoView)this.findViewCached(ViewIdResources.videoView)).play(mediaSource, true);
   }

   @Override
   public View findViewCached(int viewId) {
      if(this.viewCache == null) {
         this.viewCache = new HashMap<>();
      }

      View view = (View)this.viewCache.get(viewId);
      if(view == null) {
         view = this.findViewById(viewId);
         this.viewCache.put(viewId, view);
      }

      return view;
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setContentView(R.layout.activity_full_screen_video);
      // Must run before setupPlayer, which builds the media source from videoUrl and isLocalVideo.
      this.readIntentExtras();
      this.setupPlayer();
   }

   @Override
   protected void onDestroy() {
      ((ExoVideoView)this.findViewCached(ViewIdResources.videoView)).releasePlayer();
      super.onDestroy();
   }
}
