/*
 * Runs each intent on the IntentService worker thread, one at a time. Without a non-empty FILENAME
 * and a map, nothing is written and ERROR is broadcast. Each broadcast is BROADCAST plus the
 * result, and it carries the file name so that a receiver can tell which save ended.
 */
package com.sylarel.airconditionersounds;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map it is given to the app-private file FILENAME, then broadcasts SAVED,
 * or ERROR, or CANCELLED when the service was stopped while it wrote.
 */
public class AudioCacheSaver extends IntentService {

    static final String BROADCAST = "com.sylarel.airconditionersounds.AudioCacheSaver.broadcast.";
    /**
     * Both extra keys are shared with AudioCacheLoader, which reads the same file name and sends
     * its map under the same key.
     */
    static final String EXTRA_AUDIO_CACHE = "com.sylarel.airconditionersounds.extra.AUDIO_CACHE";
    static final String EXTRA_FILENAME = "com.sylarel.airconditionersounds.extra.FILENAME";

    /**
     * Set by onDestroy on the main thread and read on the worker thread, so it is volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
        String result = "ERROR";
        if (filename != null && filename.length() > 0 && map != null) {
            try (DataOutputStream out = new DataOutputStream(
                    new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)))) {
                map.write(out);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // CANCELLED wins even when the write has finished, so a receiver can't assume the file was
        // left untouched.
        if (cancelled) {
            result = "CANCELLED";
        }

        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
