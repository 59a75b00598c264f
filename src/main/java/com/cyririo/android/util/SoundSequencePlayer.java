package com.cyririo.android.util;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * Plays sounds one after another and then tells the listener. A sound that can't be played is
 * skipped.
 */
public class SoundSequencePlayer {

    private static final String TAG = SoundSequencePlayer.class.getSimpleName();

    public interface OnSequenceCompleteListener {
        void onComplete();
    }

    /** One sound of a sequence: a raw resource. */
    public static class SoundFragment {
        private final int resourceId;

        public SoundFragment(Integer resourceId) {
            this.resourceId = resourceId;
        }
    }

    public void play(Context context, SoundFragment[] sounds, OnSequenceCompleteListener listener) {
        playFrom(context, sounds, 0, listener);
    }

    private void playFrom(final Context context, final SoundFragment[] sounds, final int index,
                          final OnSequenceCompleteListener listener) {
        if (index >= sounds.length) {
            if (listener != null) {
                listener.onComplete();
            }
            return;
        }
        MediaPlayer player = MediaPlayer.create(context, sounds[index].resourceId);
        if (player == null) {
            Log.w(TAG, "Can't play sound " + sounds[index].resourceId);
            playFrom(context, sounds, index + 1, listener);
            return;
        }
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
                playFrom(context, sounds, index + 1, listener);
            }
        });
        player.start();
    }
}
