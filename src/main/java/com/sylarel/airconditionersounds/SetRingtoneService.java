/*
 * Installs a bundled or remote sound as a system default on the IntentService worker thread:
 * onHandleIntent reads the item, folder and type, save copies the sound and registers it, and the
 * uri it returns becomes the default for that type. save chooses a MediaStore-managed write from
 * Android 10 or a direct file write before it, both using copy for the bytes. Each request ends
 * with one broadcast, carrying no extras.
 */
package com.sylarel.airconditionersounds;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;

/**
 * Makes a sound the default ringtone, notification sound or alarm: copies it into the shared
 * folder for that type as that kind of sound in the MediaStore and sets it as the default. Broadcasts RINGTONE_SET, or ERROR with no default changed.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.sylarel.airconditionersounds.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Stays ERROR when the item is missing or any step throws, so the default changes only
        // after save returns a uri.
        String result = "ERROR";
        try {
            AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
            String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
            // A request with no type is treated as a ringtone.
            int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
            if (item != null) {
                Uri uri = save(item, folder, type);
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result = "RINGTONE_SET";
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }

        Intent broadcast = new Intent(PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(broadcast);
    }

    /**
     * Copies the asset at folder + "/" + uri, or the file at a remote uri, into the shared folder
     * for the type and adds it to the MediaStore as that kind of sound; returns its MediaStore uri.
     * From Android 10 the MediaStore writes the file; before, it is written to the folder.
     */
    private Uri save(AudioItem item, String folder, int type) throws IOException {
        // Anything other than notification or alarm, including TYPE_RINGTONE, goes to the
        // ringtones folder.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        String name = AudioItem.getGuid(item.uri);
        // Keeps only the last path segment: "a/b/rain.ogg" gives "rain.ogg".
        name = name.substring(name.lastIndexOf('/') + 1);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // The MIME type follows the extension in any case: "Rain.WAV" gives audio/x-wav, ".ogg"
        // gives audio/ogg, anything else audio/mpeg.
        values.put(MediaStore.MediaColumns.MIME_TYPE, name.toLowerCase(Locale.US).endsWith(".wav") ? "audio/x-wav"
                : name.toLowerCase(Locale.US).endsWith(".ogg") ? "audio/ogg" : "audio/mpeg");
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // The input is opened before either branch, so a missing asset or unreachable uri fails
        // before any MediaStore row or file is made.
        try (InputStream in = item.isAsset() ? getAssets().open(Playlist.assetPath(folder, item.uri))
                : new URL(item.uri).openStream()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                // From Android 10 the row is inserted first and the file written through its uri;
                // a failed copy deletes the row so no empty entry remains.
                Uri uri = resolver.insert(table, values);
                if (uri == null) {
                    throw new IOException("The MediaStore did not take " + name);
                }

                try (OutputStream out = resolver.openOutputStream(uri)) {
                    copy(in, out);
                } catch (IOException e) {
                    resolver.delete(uri, null, null);
                    throw e;
                }

                return uri;
            }

            // Before Android 10 the file is written first and its absolute path given as DATA; a
            // failed copy deletes the partly written file.
            File target = Environment.getExternalStoragePublicDirectory(directory);
            File file = new File(target, name);
            target.mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                copy(in, out);
            } catch (IOException e) {
                file.delete();
                throw e;
            }

            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            Uri uri = resolver.insert(table, values);
            if (uri == null) {
                throw new IOException("The MediaStore did not take " + file);
            }

            return uri;
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        // Copies until end of stream; the caller closes both streams.
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }
}
