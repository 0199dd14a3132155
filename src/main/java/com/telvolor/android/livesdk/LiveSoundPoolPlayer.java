/*
 * Holds one SoundPool and a map from raw resource id to SoundPool sound id. The first request for
 * a resource only starts the load, and the load-complete listener plays it once it is ready. Later
 * requests find the id in the map and play it at once.
 */
package com.telvolor.android.livesdk;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.util.SparseIntArray;

/**
 * Plays short raw sounds. A sound is loaded on its first use and played once loaded.
 */
class LiveSoundPoolPlayer {

    private final Context context;
    private final SoundPool soundPool;
    // Raw resource id to SoundPool sound id.
    private final SparseIntArray soundIds = new SparseIntArray();

    LiveSoundPoolPlayer(Context context) {
        this.context = context;
        soundPool = new SoundPool.Builder()
                .setMaxStreams(2)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_GAME)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build())
                .build();
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool pool, int soundId, int status) {
                // Status 0 means the load succeeded; on any other status nothing is played.
                if (status == 0) {
                    play(soundId);
                }
            }
        });
    }

    void playShortResource(int resId) {
        int soundId = soundIds.get(resId);
        // 0 is what SparseIntArray.get returns for a missing key, and here it means the resource
        // has not been requested yet.
        if (soundId == 0) {
            // The id is stored before loading finishes, so a repeat request does not start a
            // second load.
            soundIds.put(resId, soundPool.load(context, resId, 1));
        } else {
            play(soundId);
        }
    }

    private void play(int soundId) {
        // Full volume on both channels, priority 1, no loop and normal rate.
        soundPool.play(soundId, 1.0f, 1.0f, 1, 0, 1.0f);
    }

    /**
     * Once released, the pool can no longer load or play sounds.
     */
    void release() {
        soundPool.release();
    }
}
