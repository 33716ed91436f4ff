package com.sylarel.airconditionersounds;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads the cache that AudioCacheSaver wrote to the app-private file FILENAME and broadcasts
 * LOADED with it as AUDIO_CACHE, or with an empty cache when that file doesn't exist yet, or ERROR
 * when the file can't be read, or CANCELLED when the service was stopped while it read.
 */
public class AudioCacheLoader extends IntentService {

    static final String BROADCAST = "com.sylarel.airconditionersounds.AudioCacheLoader.broadcast.";

    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
        AudioCacheMap map = null;
        if (filename != null && filename.length() > 0) {
            if (!getFileStreamPath(filename).exists()) {
                map = new AudioCacheMap();
            } else {
                try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)))) {
                    map = AudioCacheMap.read(in);
                } catch (IOException e) {
                    // Reported as ERROR below.
                }
            }
        }

        Intent broadcast = new Intent(BROADCAST + (cancelled ? "CANCELLED" : map != null ? "LOADED" : "ERROR"));
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheSaver.EXTRA_FILENAME, filename);
        if (map != null && !cancelled) {
            broadcast.putExtra(AudioCacheSaver.EXTRA_AUDIO_CACHE, map);
        }

        sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
