/*
 * Applies a play or stop request to the activity's shared media player and records it in
 * musicEnabled. While no player exists, nothing changes, not even the flag.
 */
package com.fenrelio.speedx;

import java.io.IOException;

/** Task for starting / stopping playback. */
final class MusicPlaybackTask implements Runnable {

    /** Activity. */
    private GameActivity activity;
    /** Play flag. */
    private boolean play;

    /**
     * Creates new task.
     */
    MusicPlaybackTask(final GameActivity activity, final boolean play) {
        this.activity = activity;
        this.play = play;
    }

    /**
     * Starts/stops music playback.
     */
    @Override
    public void run() {
        if (activity.mediaPlayer != null) {
            activity.musicEnabled = play;
            if (activity.musicEnabled) {
                // Seeking to 0 first makes every play request start the track from its beginning.
                activity.mediaPlayer.seekTo(0);
                activity.mediaPlayer.start();
            } else {
                activity.mediaPlayer.stop();
                try {
                    // A stopped player must be prepared before it can start again, so this readies
                    // it for the next play request. Failures are only printed.
                    activity.mediaPlayer.prepare();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
