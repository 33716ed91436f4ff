/*
 * Checks the sound list screen end to end: what it shows at launch, the shuffle and repeat
 * controls and menu items, previous and next, sharing, refresh, and the playlist file kept between
 * launches. The static helpers are also used by RingtoneTest and TrackInfoTest. shown reads the
 * playlist held by the list's adapter, and load swaps in a playlist by making it the manager's
 * current one and broadcasting PLAYLIST_LOADED. click and menu run host after acting, so results
 * are settled before they are read. The playlist file named FILE carries the modes and the current
 * track across launches, and the last test drives the manager's service intents directly.
 */
package com.sylarel.airconditionersounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The sound list screen and its playlist, through Audio246134 as the app joins it.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    /**
     * Prefix of the manager's intent names; tests append action. or broadcast. and then a name.
     */
    static final String MANAGER = "com.sylarel.airconditionersounds.Audio246134.PlaylistManager.";
    /**
     * Name of the playlist file in app storage; the manager writes it, and tests age or corrupt
     * it.
     */
    static final String FILE = "Audio246134_playlist.json";

    private final Host host = new Host();

    static Playlist shown(Audio246134 activity) {
        // Reads the adapter's playlist field directly, so tests see and change the very object the
        // screen uses.
        return ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).playlist;
    }

    static void click(Host host, Audio246134 activity, int id) {
        activity.findViewById(id).performClick();
        // Runs queued work so the click's effects, such as a toast or a stored mode, are visible
        // to the next assertion.
        host.run();
    }

    /** Gives the screen a playlist of these items through the playlist manager's PLAYLIST_LOADED. */
    static Playlist load(Host host, AudioItem... items) {
        Playlist playlist = new Playlist();
        playlist.id = "Audio246134/playlist_726963_667721_246134";
        playlist.items = java.util.Arrays.asList(items);
        // Made current before the broadcast goes out, so it is already in place when the screen
        // handles PLAYLIST_LOADED.
        Audio246134_PlaylistManager.setCurrentPlaylist(playlist);
        host.app.sendBroadcast(new Intent(MANAGER + "broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
        host.run();
        return playlist;
    }

    static Menu menu(Host host, Audio246134 activity) {
        // Rebuilds the options menu so its checked items follow the playlist's current modes.
        activity.invalidateOptionsMenu();
        host.run();
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    @Test
    public void openShowsTitleSoundsAndControls() {
        Audio246134 activity = host.launch().get();
        assertEquals("Air Conditioner Sounds", activity.getSupportActionBar().getTitle());
        // Masking with DISPLAY_HOME_AS_UP gives 0, so the up arrow is off.
        assertEquals(0, activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Three shipped sounds give three rows, and row 1 shows Steady fan.
        assertEquals(3, list.getChildCount());
        assertEquals("Steady fan", ((TextView) list.getChildAt(1).findViewById(R.id.row_title)).getText());
        for (int id : new int[]{R.id.play, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }

        // Nothing plays at launch, so play is shown and pause is gone.
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        // With no saved file yet, the first load reports NOT_FOUND; the list is then expanded once
        // from resources and saved.
        assertEquals("NOT_FOUND", host.sent(MANAGER + "broadcast.PLAYLIST_NOT_LOADED").get(0)
                .getStringExtra(Audio246134_PlaylistManager.EXTRA_STATUS));
        assertEquals(1, host.sent(MANAGER + "broadcast.PLAYLIST_EXPANDED").size());
        assertEquals(PlaylistManagerStatus.SAVED, Audio246134_PlaylistManager.readStatus(activity));
    }

    @Test
    public void shuffleFromIndicatorAndMenuIsStored() {
        ActivityController<Audio246134> controller = host.launch();
        Audio246134 activity = controller.get();
        ImageButton indicator = (ImageButton) activity.findViewById(R.id.indicator_shuffle);
        // The color filter is compared as an object before and after, so any change counts as the
        // on look.
        Object offFilter = indicator.getColorFilter();
        click(host, activity, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, shown(activity).shuffleMode);
        // Turning shuffle on builds an order with one entry per sound, 3 here.
        assertEquals(3, shown(activity).shuffleOrder.size());
        Object onFilter = indicator.getColorFilter();
        assertFalse(onFilter.equals(offFilter));
        assertTrue(menu(host, activity).findItem(R.id.shuffle_mode_on).isChecked());

        // Destroying and relaunching makes the screen read the stored playlist back, so the
        // indicator look and the mode must both survive.
        controller.pause().stop().destroy();
        activity = host.launch().get();
        assertEquals(onFilter, ((ImageButton) activity.findViewById(R.id.indicator_shuffle)).getColorFilter());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, shown(activity).shuffleMode);

        // The off menu item sets SEQUENTIAL directly rather than toggling.
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, shown(activity).shuffleMode);
        assertTrue(menu(host, activity).findItem(R.id.shuffle_mode_off).isChecked());
        // Two indicator clicks turn shuffle on and back off, so the latest toast is the off one.
        click(host, activity, R.id.indicator_shuffle);
        click(host, activity, R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void repeatCyclesFromIndicatorAndMenuAndIsStored() {
        ActivityController<Audio246134> controller = host.launch();
        Audio246134 activity = controller.get();
        // Each indicator click moves OFF to ONE_TRACK, then to ALL_TRACKS and back to OFF; index i
        // holds the toast and mode after click i.
        String[] toasts = {"Repeating the current sound", "Repeating all sounds", "Repeat is off"};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS,
                Playlist.RepeatMode.OFF};
        for (int i = 0; i < 3; i++) {
            click(host, activity, R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], shown(activity).repeatMode);
        }

        // The menu item picks a mode directly, and that mode must be kept across the relaunch.
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
        assertTrue(menu(host, activity).findItem(R.id.repeat_mode_single).isChecked());
        controller.pause().stop().destroy();
        activity = host.launch().get();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, shown(activity).repeatMode);
        // The indicator's icon follows the mode; ONE_TRACK uses the repeat-one drawable.
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((ImageButton) activity.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, shown(activity).repeatMode);
    }

    @Test
    public void previousAndNextWhileStoppedMoveTheCurrentTrackAndWrap() {
        Audio246134 activity = host.launch().get();
        click(host, activity, R.id.prev);
        // Previous from index 0 wraps to the last index, 2 of 3.
        assertEquals(2, shown(activity).getCurrentIndex());
        click(host, activity, R.id.next);
        click(host, activity, R.id.next);
        // Next from 2 wraps to 0, and next again gives 1.
        assertEquals(1, shown(activity).getCurrentIndex());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Only the current row shows its state view.
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.row_state).getVisibility());
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.row_state).getVisibility());
    }

    @Test
    public void shareAndGoToCurrentTrackFromTheMenu() {
        Audio246134 activity = host.launch().get();
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent shared = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        // Share sends the current track's title, which at launch is row 0, Low hum.
        assertEquals("Listening to Low hum", shared.getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        // At launch, going to the current track only gives this toast.
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void contextMenuListsItsActionsAndShares() {
        Audio246134 activity = host.launch().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Row 2 is High whine, and its menu holds the five items below in this order.
        list.getChildAt(2).performLongClick();
        host.run();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = dialog.getListView();
        String[] expected = {"Track info", "Set as ringtone", "Set as notification sound", "Set as alarm sound", "Share"};
        assertEquals(expected.length, items.getCount());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], String.valueOf(items.getItemAtPosition(i)));
        }

        // Item 4, Share, shares this row's sound, High whine, not the track shared from the
        // options menu.
        shadowOf(dialog).clickOnItem(4);
        host.run();
        assertEquals("Listening to High whine",
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsAndSavesWithASpinnerMeanwhile() {
        Audio246134 activity = host.launch().get();
        Playlist before = shown(activity);
        Menu menu = menu(host, activity);
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // Right after the click, before host runs, the refresh item has an action view that serves
        // as the spinner.
        assertNotNull(MenuItemCompat.getActionView(menu.findItem(R.id.refresh)));
        host.run();
        // Once the queued work has run, the spinner is gone again.
        assertNull(MenuItemCompat.getActionView(menu.findItem(R.id.refresh)));
        // The refresh gives a new Playlist object with the same contents, and a second
        // PLAYLIST_EXPANDED after the one at launch.
        assertTrue(shown(activity) != before);
        assertTrue(shown(activity).isSameAs(before));
        assertEquals(2, host.sent(MANAGER + "broadcast.PLAYLIST_EXPANDED").size());
        assertEquals(PlaylistManagerStatus.SAVED, Audio246134_PlaylistManager.readStatus(activity));
    }

    @Test
    public void playlistIsKeptBetweenLaunchesForADay() throws Exception {
        ActivityController<Audio246134> controller = host.launch();
        // Moves the current track to index 1 so the saved file records it.
        click(host, controller.get(), R.id.next);
        controller.pause().stop().destroy();
        // Running host after destroy lets queued saving finish before the next launch.
        host.run();
        controller = host.launch();
        // The second launch loads the saved file, giving the first PLAYLIST_LOADED of this test.
        assertEquals(1, host.sent(MANAGER + "broadcast.PLAYLIST_LOADED").size());
        assertEquals(1, shown(controller.get()).getCurrentIndex());
        controller.pause().stop().destroy();
        host.run();

        java.io.File file = host.app.getFileStreamPath(FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Backdating creation by 25 hours makes the file older than a day, so the next launch
        // treats it as STALE.
        json.put("createdMillis", System.currentTimeMillis() - 25L * 60 * 60 * 1000);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }

        controller = host.launch();
        // Index 1, because the first launch already sent NOT_LOADED with NOT_FOUND.
        assertEquals("STALE", host.sent(MANAGER + "broadcast.PLAYLIST_NOT_LOADED").get(1)
                .getStringExtra(Audio246134_PlaylistManager.EXTRA_STATUS));
        // The stale file is dropped and the list is built anew: back to index 0, with all 3
        // sounds.
        assertEquals(0, shown(controller.get()).getCurrentIndex());
        assertEquals(3, shown(controller.get()).size());
    }

    @Test
    public void anUnreadablePlaylistFileIsExpandedAnew() throws Exception {
        try (FileOutputStream out = host.app.openFileOutput(FILE, 0)) {
            // Truncated JSON that cannot be parsed, so loading reports ERROR_LOADING and the
            // shipped list is built instead.
            out.write("{\"id\": ".getBytes(StandardCharsets.UTF_8));
        }

        Audio246134 activity = host.launch().get();
        assertEquals("ERROR_LOADING", host.sent(MANAGER + "broadcast.PLAYLIST_NOT_LOADED").get(0)
                .getStringExtra(Audio246134_PlaylistManager.EXTRA_STATUS));
        assertEquals(3, shown(activity).size());
    }

    @Test
    public void shuffledPlaylistFollowsItsOrderBothWays() {
        Playlist playlist = shown(host.launch().get());
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Order [2, 0, 1] plays item 2, then 0, then 1, so starting at item 0 a manual next gives
        // item 1.
        playlist.shuffleOrder = java.util.Arrays.asList(2, 0, 1);
        playlist.setCurrentIndex(0);
        assertTrue(playlist.moveNext(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, playlist.getCurrentIndex());
        // Item 1 is last in the order, and with repeat at its default of off a track ending there
        // returns false.
        assertFalse(playlist.moveNext(Playlist.AdvanceReason.TRACK_ENDED));
        // A manual next from the last place wraps to the first, item 2.
        assertTrue(playlist.moveNext(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());
        // Previous from item 2, the first place, wraps back to the last place, item 1.
        assertTrue(playlist.movePrevious());
        assertEquals(1, playlist.getCurrentIndex());
    }

    private void startManager(String action, String filename) {
        // Explicit intent to the manager service whose action is MANAGER, then action., then the
        // given name.
        Intent intent = new Intent(MANAGER + "action." + action, null, host.app, Audio246134_PlaylistManager.class);
        intent.putExtra(Audio246134_PlaylistManager.EXTRA_PLAYLIST_FILENAME, filename);
        // Ids of the string arrays that the manager reads the shipped files, titles, descriptions
        // and track types from when it expands.
        intent.putExtra(Audio246134_PlaylistManager.EXTRA_FILES_RESOURCE_ID, R.array.Audio246134_track_files);
        intent.putExtra(Audio246134_PlaylistManager.EXTRA_TITLES_RESOURCE_ID, R.array.Audio246134_track_titles);
        intent.putExtra(Audio246134_PlaylistManager.EXTRA_DESCRIPTIONS_RESOURCE_ID, R.array.Audio246134_track_descriptions);
        intent.putExtra(Audio246134_PlaylistManager.EXTRA_TRACK_TYPES_RESOURCE_ID, R.array.Audio246134_track_types);
        // Makes the manager save after an EXPAND, which is where the PLAYLIST_SAVED counted below
        // comes from.
        intent.putExtra(Audio246134_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        host.app.startService(intent);
        host.run();
    }

    private String lastError() {
        java.util.List<Intent> errors = host.sent(MANAGER + "broadcast.ERROR");
        // Status of the newest ERROR broadcast, or null when none has been sent.
        return errors.isEmpty() ? null : errors.get(errors.size() - 1).getStringExtra(Audio246134_PlaylistManager.EXTRA_STATUS);
    }

    @Test
    public void managerIntentsSetTheirStatusAndBroadcast() {
        // An empty filename makes LOAD fail.
        startManager("LOAD", "");
        assertEquals("ERROR_LOADING", lastError());
        startManager("SAVE", FILE);
        // SAVE at this point fails with ERROR_SAVING.
        assertEquals("ERROR_SAVING", lastError());

        // A bare playlist with only an id is the template that EXPAND fills from the resource
        // arrays; the id is carried into PLAYLIST_EXPANDED.
        Playlist template = new Playlist();
        template.id = "list";
        Audio246134_PlaylistManager.setCurrentPlaylist(template);
        startManager("EXPAND", FILE);
        assertEquals(3, Audio246134_PlaylistManager.getCurrentPlaylist().size());
        assertEquals("list", host.sent(MANAGER + "broadcast.PLAYLIST_EXPANDED").get(0)
                .getStringExtra(Audio246134_PlaylistManager.EXTRA_PLAYLIST_ID));
        assertEquals(1, host.sent(MANAGER + "broadcast.PLAYLIST_SAVED").size());
        startManager("LOAD", FILE);
        // LOAD right after that save finds the file FRESH.
        assertEquals(PlaylistManagerStatus.FRESH, Audio246134_PlaylistManager.readStatus(host.app));
        assertEquals(1, host.sent(MANAGER + "broadcast.PLAYLIST_LOADED").size());

        // After CANCEL, the next LOAD and EXPAND both end as cancelled, and the stored status
        // reads CANCELLED_EXPANDING.
        startManager("CANCEL", FILE);
        startManager("LOAD", FILE);
        assertEquals("CANCELLED_LOADING", lastError());
        startManager("EXPAND", FILE);
        assertEquals("CANCELLED_EXPANDING", lastError());
        assertEquals(PlaylistManagerStatus.CANCELLED_EXPANDING, Audio246134_PlaylistManager.readStatus(host.app));
    }
}
