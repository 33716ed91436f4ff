/*
 * Drives the app's playback through Robolectric. Each test launches the activity through Host,
 * then taps rows of its RecyclerView or clicks controls and menu items, and advances the main
 * looper's clock. It then checks AudioService's state, the controls' text and visibility, and the
 * broadcasts that Host recorded. Every helper that acts calls host.run() before the test asserts
 * anything.
 */
package com.sylarel.airconditionersounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * Playback, through Audio246134's controls and AudioService as the app joins them.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Prefix for action names such as "TRACK_CHANGED", "POSITION_CHANGED" and "ERROR" when asking
     * host which broadcasts were sent.
     */
    private static final String BROADCAST = "com.sylarel.airconditionersounds.broadcast.";

    private final Host host = new Host();
    /**
     * Fields are set in declaration order, so the activity is launched before the service is
     * looked up. JUnit builds a new instance for each test, so no test shares a host, activity or
     * service with another.
     */
    private final Audio246134 activity = host.launch().get();
    private final AudioService service = host.service(AudioService.class, null);

    /**
     * The row is a child index among the laid-out views, not an adapter position. A row that isn't
     * laid out gives null from getChildAt, and the click then throws.
     */
    private void tap(int row) {
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(row).performClick();
        host.run();
    }

    private void play(long millis) {
        // Moves the main looper's clock forward and runs every task that falls due, so timed
        // progress updates and the end of a sound fire as they would in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.run();
    }

    private String text(int id) {
        // getText returns a CharSequence, so it is turned into a String before comparing.
        return String.valueOf(((TextView) activity.findViewById(id)).getText());
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void tapPlaysTheSoundAndTheControlsFollow() {
        tap(1);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Steady fan", text(R.id.track_title));
        // The sound is 3 seconds long, which is why later tests play 3100 ms to get past its end.
        assertEquals("0:03", text(R.id.time_total));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        assertEquals(View.GONE, visibility(R.id.play));
        View row = ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(1);
        assertEquals("Playing", String.valueOf(((TextView) row.findViewById(R.id.row_state)).getText()));
        play(1000);
        assertEquals("0:01", text(R.id.time_current));
        int progress = ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress();
        // Progress is in milliseconds, so after 1000 ms it lies in [1000, 1100), which leaves room
        // for the update interval.
        assertTrue(progress >= 1000 && progress < 1100);
    }

    @Test
    public void pauseBlinksAndPlayResumesWhereItPaused() {
        tap(0);
        play(1000);
        activity.findViewById(R.id.pause).performClick();
        host.run();
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        play(500);
        // While paused the current time blinks: it is hidden 500 ms after the pause and shown
        // again at 1000 ms.
        assertEquals(View.INVISIBLE, visibility(R.id.time_current));
        play(500);
        assertEquals(View.VISIBLE, visibility(R.id.time_current));
        int pausedAt = service.getCurrentPosition();
        assertTrue(pausedAt >= 1000);
        activity.findViewById(R.id.play).performClick();
        host.run();
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        // Resuming continues from within 100 ms of the paused position instead of restarting.
        assertTrue(Math.abs(service.getCurrentPosition() - pausedAt) < 100);
        // Exactly one TRACK_CHANGED for tap, pause and resume, so resuming does not announce a new
        // track.
        assertEquals(1, host.sent(BROADCAST + "TRACK_CHANGED").size());
    }

    @Test
    public void playOfAnotherTrackWhilePausedStartsItFromTheBeginning() {
        tap(0);
        play(1000);
        activity.findViewById(R.id.pause).performClick();
        host.run();
        tap(2);
        assertEquals("High whine", service.getNowPlayingText());
        // Under 100 ms means the new track starts from its beginning, not from the old paused
        // position.
        assertTrue(service.getCurrentPosition() < 100);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
    }

    @Test
    public void previousAndNextWhilePlayingPlayThatSound() {
        tap(1);
        ScreenTest.click(host, activity, R.id.next);
        assertEquals("High whine", service.getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        ScreenTest.click(host, activity, R.id.prev);
        // Rows are Low hum, Steady fan, High whine, so two steps back from High whine reach Low
        // hum.
        ScreenTest.click(host, activity, R.id.prev);
        assertEquals("Low hum", service.getCurrentItem().title);
        assertEquals("Low hum", text(R.id.track_title));
    }

    @Test
    public void draggingTheSeekBarMovesPlayback() {
        tap(0);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would, so 2000 ms should
        // become the position and show as "0:02".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        host.run();
        assertEquals(2000, service.getCurrentPosition());
        assertEquals(2000, host.sent(BROADCAST + "POSITION_CHANGED").get(0)
                .getIntExtra("com.sylarel.airconditionersounds.extra.SEEK_POSITION", 0));
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void soundEndsMoveOnByTheRepeatMode() {
        tap(1);
        // With the default mode, the end of Steady fan moves on to High whine. At the end of that
        // last row playback stops, and High whine stays the current item.
        play(3100);
        assertEquals("High whine", service.getNowPlayingText());
        play(3100);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals("High whine", service.getCurrentItem().title);

        shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
        tap(0);
        play(3100);
        assertEquals("Low hum", service.getNowPlayingText());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());

        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        tap(2);
        play(3100);
        assertEquals("Low hum", service.getNowPlayingText());

        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        Playlist playlist = service.getPlaylist();
        // In shuffle mode, starting the item at shuffle position 1 must lead to the item at
        // position 2 when it ends.
        tap(playlist.shuffleOrder.get(1));
        play(3100);
        assertEquals(playlist.shuffleOrder.get(2).intValue(), playlist.getCurrentIndex());
    }

    @Test
    public void stopFromTheMenu() {
        tap(0);
        play(1000);
        shadowOf(activity).clickMenuItem(R.id.stop);
        host.run();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals(View.GONE, visibility(R.id.pause));
    }

    @Test
    public void aSoundThatCantBeOpenedIsAnError() {
        // A FILE item whose file can't be opened must produce an ERROR broadcast naming it. The
        // same message becomes the title, and both the service and the playlist end up stopped.
        Playlist broken = ScreenTest.load(host, new AudioItem("missing.wav", "Missing", "", AudioItem.TrackType.FILE));
        tap(0);
        String message = host.sent(BROADCAST + "ERROR").get(0)
                .getStringExtra("com.sylarel.airconditionersounds.extra.ERROR_MESSAGE");
        assertTrue(message.contains("missing.wav"));
        assertEquals(message, text(R.id.track_title));
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals(AudioService.PlaybackState.Stopped, broken.playbackState);
    }

    @Test
    public void shareWhileASoundIsLoaded() {
        tap(1);
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Steady fan",
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void timeFormats() {
        // Under an hour the format is m:ss, and from an hour it is h:mm:ss, as 3723000 ms gives
        // 1:02:03. 3599999 truncates to 59:59 instead of rounding up, and a negative time shows
        // 0:00.
        assertEquals("0:00", TimeFormatter.format(0));
        assertEquals("1:05", TimeFormatter.format(65000));
        assertEquals("59:59", TimeFormatter.format(3599999));
        assertEquals("1:02:03", TimeFormatter.format(3723000));
        assertEquals("0:00", TimeFormatter.format(-1));
    }
}
