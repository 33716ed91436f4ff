package com.sylarel.airconditionersounds;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a sound the default ringtone, notification sound or alarm: copies it into the shared
 * folder for that type, adds it to the MediaStore as that kind of sound and sets it as the
 * default. Broadcasts RINGTONE_SET, or ERROR with no default changed.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.sylarel.airconditionersounds.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String result = "ERROR";
        try {
            AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
            String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
            int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
            if (item != null) {
                Uri uri = addToMediaStore(item, copy(item, folder, type), type);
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
     * for the type.
     */
    private File copy(AudioItem item, String folder, int type) throws IOException {
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        File target = Environment.getExternalStoragePublicDirectory(directory);
        if (!target.isDirectory() && !target.mkdirs()) {
            throw new IOException("Can't make " + target);
        }

        String name = AudioItem.getGuid(item.uri);
        File file = new File(target, name.substring(name.lastIndexOf('/') + 1));
        try (InputStream in = item.isAsset() ? getAssets().open(Playlist.assetPath(folder, item.uri))
                : new URL(item.uri).openStream();
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } catch (IOException e) {
            file.delete();
            throw e;
        }

        return file;
    }

    private Uri addToMediaStore(AudioItem item, File file, int type) throws IOException {
        String path = file.getAbsolutePath();
        String mimeType = path.toLowerCase().endsWith(".wav") ? "audio/x-wav"
                : path.toLowerCase().endsWith(".ogg") ? "audio/ogg" : "audio/mpeg";
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        ContentResolver resolver = getContentResolver();
        Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
        // A copy made before is replaced, so the MediaStore holds one entry for the file.
        resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        Uri uri = resolver.insert(table, values);
        if (uri == null) {
            throw new IOException("The MediaStore did not take " + path);
        }

        return uri;
    }
}
