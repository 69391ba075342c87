/*
 * Watches playback by running again on the given Handler every 500 ms, or every 1500 ms after
 * showing a network error. It stops rescheduling once the activity is exiting. It also restarts
 * the current video when loading is set but nothing plays, and shows the buffering bar when the
 * position stalls.
 */
package app.core;

import android.os.Handler;
import android.util.Log;
import android.view.View;

final class PlaybackProgressTask implements Runnable {
    private final Handler handler;
    private VideoActivity activity;
    PlaybackProgressTask(VideoActivity activity, Handler handler) {
        this.activity = activity;
        this.handler = handler;
    }
    @Override
    public final void run() {
        // Returning without posting ends the loop.
        if (this.activity.exiting)
            return;
        // While a message is shown, it only waits for the next tick.
        if (this.activity.messageView.getVisibility() == View.VISIBLE) {
            this.handler.postDelayed(this, 500);
        }else if (!VideoActivity.isNetworkAvailable(this.activity)) {
            Log.d("test", "networkerror error");
            VideoActivity.showNetworkError(this.activity);
            this.handler.postDelayed(this, 1500);
        } else {
            if (this.activity.loading) {
                if (!this.activity.videoView.isPlaying()) {
                    Log.d("test", "networkerror restart videoview");
                    this.activity.playVideo(this.activity.currentIndex);
                }
            }
            VideoActivity.clearLoading(this.activity);
            long currentPosition = this.activity.videoView.getCurrentPosition();
            if (this.activity.videoView.isPlaying()) {
                this.activity.networkToast.cancel();
                this.activity.loadingBar.setVisibility(View.GONE);
            }
            // playPosition holds the previous tick's position, so a playing video that reads 12000
            // on two ticks 500 ms apart counts as buffering.
            if (this.activity.playPosition == currentPosition && this.activity.videoView.isPlaying()) {
                this.activity.bufferingBar.setVisibility(View.VISIBLE);
            } else {
                this.activity.bufferingBar.setVisibility(View.GONE);
            }
            this.activity.playPosition = currentPosition;
            this.handler.postDelayed(this, 500);
        }
    }
}
