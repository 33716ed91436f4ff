/*
 * Drives the sound list's context menu to set a shipped sound as ringtone, notification sound or
 * alarm, answering the confirm dialog, the write-settings screen and the storage permission
 * request as a user would. setUp mounts storage, refuses write-settings access and launches the
 * screen, so each test starts from refusal and grants only what it needs. choose, answer and
 * grantStorage each push input and then run host, so queued work finishes before the next check.
 * assertCopied compares the latest MediaStore insert, and the bytes behind the setting's new
 * default, against the asset. Success and failure are counted through the broadcasts host records
 * under the RINGTONE prefix.
 */
package com.sylarel.airconditionersounds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.List;

/**
 * Setting a sound as ringtone, notification sound or alarm, through Audio246134's
 * context menu and its permission steps, granting or refusing what the user would.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Prefix of the broadcast actions counted with host.sent; tests append RINGTONE_SET or ERROR
     * to it.
     */
    private static final String RINGTONE = "com.sylarel.airconditionersounds.SetRingtoneService.";

    /**
     * A fresh Host per test instance; every helper below uses its app and the broadcasts it
     * records.
     */
    private final Host host = new Host();
    private Audio246134 activity;

    @Before
    public void setUp() {
        // Storage starts mounted; refusalsSetNothing unmounts it later to reach the no-storage
        // toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Write-settings access is refused before the screen launches, so a test that needs it
        // must grant it or go through the settings screen.
        allowWriteSettings(false);
        activity = host.launch().get();
    }

    private void allowWriteSettings(boolean allowed) {
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        // Sets the WRITE_SETTINGS app op for this app's uid and package; MODE_ERRORED is the
        // refused state.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Long presses the row and picks the context menu item with that title. */
    private void choose(int row, String title) {
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(row).performLongClick();
        // Lets the long press open its menu dialog before the dialog is read.
        host.run();
        // The latest dialog is taken to be the context menu; the cast fails if some other dialog
        // opened last.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getCount(); i++) {
            // Items are matched on their exact string text, case included.
            if (title.equals(String.valueOf(items.getItemAtPosition(i)))) {
                shadowOf(menu).clickOnItem(i);
                // Runs what the chosen action queues, such as a confirm dialog, a permission
                // request or the copy itself.
                host.run();
                return;
            }
        }

        // Reached only when no item's text equals title, and the failure names the missing title.
        throw new AssertionError("No item " + title);
    }

    /** Answers the latest confirm dialog with OK or Cancel. */
    private void answer(int button) {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Runs the work the pressed button starts, such as opening the settings screen.
        host.run();
    }

    private void grantStorage(boolean granted) {
        // Reuses the request code of the activity's last permission request, so the result answers
        // that request.
        int code = shadowOf(activity).getLastRequestedPermission().requestCode;
        if (granted) {
            // The grant is made in the shadow app before the callback, so a later permission check
            // by the activity sees it as well.
            shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        activity.onRequestPermissionsResult(code, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        // Runs the setting work that the permission result lets go ahead.
        host.run();
    }

    private String defaultSound(String setting) {
        // Reads the raw system setting; it is null while nothing has been set, which the refusal
        // and missing-asset tests rely on.
        return Settings.System.getString(activity.getContentResolver(), setting);
    }

    /** The default for the setting is a MediaStore entry in folder holding the asset's bytes. */
    private void assertCopied(String setting, String asset, String folder) throws Exception {
        // Only the newest insert is checked, so each call must come right after the choice it
        // verifies, as in ringtoneAndAlarm.
        List<ShadowContentResolver.InsertStatement> inserts =
                shadowOf(activity.getContentResolver()).getInsertStatements();
        ContentValues values = inserts.get(inserts.size() - 1).getContentValues();
        // The inserted row's RELATIVE_PATH must be the expected folder, for example
        // Environment.DIRECTORY_RINGTONES.
        assertEquals(folder, values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        // The setting holds a content URI string; reading that URI through the resolver must give
        // exactly the asset's bytes, so a partial or wrong copy fails.
        try (InputStream in = host.app.getAssets().open(asset);
             InputStream copy = activity.getContentResolver().openInputStream(Uri.parse(defaultSound(setting)))) {
            assertArrayEquals(in.readAllBytes(), copy.readAllBytes());
        }
    }

    @Test
    public void notificationSoundAfterSettingsAccessAndStoragePermission() throws Exception {
        // Row 1 is the second shipped sound, Steady fan, whose asset is steady_fan.wav.
        choose(1, "Set as notification sound");
        // OK on the confirm dialog leads to the write-settings screen, because setUp refused that
        // access.
        answer(android.content.DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // Access is allowed before the result comes back, as when the user turns it on in
        // settings.
        allowWriteSettings(true);
        // Delivering RESULT_OK for that same intent is what moves the flow on to the storage
        // request.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        host.run();
        grantStorage(true);
        // Exactly one RINGTONE_SET broadcast once both grants are in.
        assertEquals(1, host.sent(RINGTONE + "RINGTONE_SET").size());
        assertCopied(Settings.System.NOTIFICATION_SOUND, "steady_fan.wav", Environment.DIRECTORY_NOTIFICATIONS);
        // This test makes no earlier insert, so insert 0 is the row for this sound.
        ContentValues values = shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertTrue(values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        assertEquals("Steady fan", values.getAsString(MediaStore.MediaColumns.TITLE));
    }

    @Test
    public void ringtoneAndAlarm() throws Exception {
        // Both grants come first, so each choice runs straight through with no dialog or request
        // to answer.
        allowWriteSettings(true);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose(0, "Set as ringtone");
        assertCopied(Settings.System.RINGTONE, "low_hum.wav", Environment.DIRECTORY_RINGTONES);
        choose(2, "Set as alarm sound");
        assertCopied(Settings.System.ALARM_ALERT, "high_whine.wav", Environment.DIRECTORY_ALARMS);
        // One RINGTONE_SET per successful choice: ringtone, then alarm, gives 2.
        assertEquals(2, host.sent(RINGTONE + "RINGTONE_SET").size());
    }

    @Test
    public void refusalsSetNothing() {
        choose(0, "Set as alarm sound");
        // Cancel on the confirm dialog must not open the settings screen.
        answer(android.content.DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // With settings allowed, only the storage request is left, and refusing it must set
        // nothing.
        allowWriteSettings(true);
        choose(0, "Set as alarm sound");
        grantStorage(false);

        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Both permissions are granted but storage is unmounted, which must give the toast instead
        // of a copy.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        choose(0, "Set as alarm sound");
        assertEquals("No storage is mounted to set the alarm sound", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(0).performLongClick();
        // The menu is opened by hand so the phone type can be changed between opening it and
        // clicking item 1, Set as ringtone.
        host.run();
        // PHONE_TYPE_NONE makes the device a non-phone, for which a ringtone is refused.
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        host.run();
        assertEquals("A ringtone can only be set on a phone", ShadowToast.getTextOfLatestToast());

        // A one-item playlist holding a STREAM replaces the shipped list; a stream is refused as a
        // sound.
        ScreenTest.load(host, new AudioItem("http://127.0.0.1:1/live", "Live", "", AudioItem.TrackType.STREAM));
        choose(0, "Set as notification sound");
        assertEquals("A live stream can't be set as notification sound", ShadowToast.getTextOfLatestToast());
        // Summing both counts checks that none of the refusals above reached the setting step,
        // whether to succeed or to fail.
        assertEquals(0, host.sent(RINGTONE + "RINGTONE_SET").size() + host.sent(RINGTONE + "ERROR").size());
        // No refused attempt wrote the alarm setting.
        assertNull(defaultSound(Settings.System.ALARM_ALERT));
    }

    @Test
    public void aMissingAssetIsAnError() {
        allowWriteSettings(true);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A FILE item whose asset is absent; with both grants the copy is tried and fails.
        ScreenTest.load(host, new AudioItem("missing.wav", "Missing", "", AudioItem.TrackType.FILE));
        choose(0, "Set as notification sound");
        // The failure is broadcast once as ERROR and leaves the notification setting unset.
        assertEquals(1, host.sent(RINGTONE + "ERROR").size());
        assertNull(defaultSound(Settings.System.NOTIFICATION_SOUND));
    }
}
