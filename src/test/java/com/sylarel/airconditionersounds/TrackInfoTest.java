/*
 * Tests the track info dialog, reached through the first context menu item. A progress dialog
 * shows while the info is gathered, then the info dialog shows the title, the description and any
 * other sections. A local HTTP server started in the constructor serves a stream's status page,
 * and when slow is set it holds its reply until release is counted down; stopServer frees it after
 * each test. controller launches the screen as the test instance is built, before the server
 * exists. Two tests recreate the activity and show the saved dialog again by id, to check that it
 * survives a screen turn.
 */
package com.sylarel.airconditionersounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The track info dialog, through Audio246134's context menu, with a stream's status page
 * served from a local HTTP server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Platform line separator, used to build the expected multi-line dialog texts.
     */
    private static final String NL = System.getProperty("line.separator");

    private final Host host = new Host();
    /**
     * Holds slow replies until the test or stopServer counts it down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final HttpServer server;
    /**
     * Read on the server's thread, hence volatile; set before the request is made.
     */
    private volatile boolean slow;
    private final ActivityController<Audio246134> controller = host.launch();

    public TrackInfoTest() throws Exception {
        // Port 0 picks a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // liveStreamShowsItsStatusPage gets its status text from this path even though the stream
        // URL ends in /live.
        server.createContext("/7.html", exchange -> {
            if (slow) {
                try {
                    // Waits at most 10 seconds, then answers 404 with no body, which is what the
                    // -1 length means.
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }

                exchange.sendResponseHeaders(404, -1);
            } else if (exchange.getRequestHeaders().getFirst("User-Agent").startsWith("Mozilla")) {
                byte[] page = "<html><body>5,1,9,100,4,128,Cool, Song</body></html>".getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, page.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(page);
                }
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        // Counting down first frees any held handler before the server stops.
        release.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }


    /** Chooses track info on the row; returns the progress dialog. */
    private Dialog trackInfo(int row) {
        ((android.support.v7.widget.RecyclerView) controller.get().findViewById(R.id.recycler))
                .getChildAt(row).performLongClick();
        // Runs only the main looper, so the info task started by the click is not finished and the
        // dialog returned is the progress one.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return String.valueOf(((TextView) dialog.findViewById(id)).getText());
    }

    private static boolean shown(Dialog dialog, String section) {
        // Section views are looked up by name, with _text added; for example, artist gives
        // artist_text.
        int id = dialog.getContext().getResources().getIdentifier(section + "_text", "id",
                "com.sylarel.airconditionersounds");
        return dialog.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void shippedSoundShowsItsTitleAndDescription() {
        trackInfo(0);
        // Dialog 0 is the context menu and dialog 1 the progress dialog.
        assertTrue(ShadowDialog.getShownDialogs().get(1) instanceof ProgressDialog);
        // Finishing the read brings up the info dialog.
        host.run();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Low hum", text(dialog, R.id.title_text));
        assertEquals("A deep, even hum at 110 Hz", text(dialog, R.id.description_text));
        // A shipped sound shows none of these extra sections.
        for (String section : new String[]{"artist", "album", "year", "shoutcast"}) {
            assertFalse(shown(dialog, section));
        }

        // OK closes the info dialog.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void liveStreamShowsItsStatusPage() {
        ScreenTest.load(host, new AudioItem(url("/live"), "Live", "A stream", AudioItem.TrackType.STREAM));
        trackInfo(0);
        host.run();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The title and the song from the status page are joined by a blank line.
        assertEquals("Live" + NL + NL + "Cool, Song", text(dialog, R.id.title_text));
        assertEquals("Online" + NL + "Listeners: 5 (4 unique)" + NL + "Peak listeners: 9" + NL
                + "Max listeners: 100" + NL + "Bit rate: 128 kbps", text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void streamWithoutAStatusPageShowsTitleAndDescriptionOnly() throws Exception {
        int closedPort;
        // Binding a socket and closing it again gives a port that nothing listens on, so the
        // status request fails.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }

        ScreenTest.load(host, new AudioItem("http://127.0.0.1:" + closedPort + "/live", "Live", "A stream", AudioItem.TrackType.STREAM));
        trackInfo(0);
        host.run();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Live", text(dialog, R.id.title_text));
        assertEquals("A stream", text(dialog, R.id.description_text));
        // When the status request fails, that section stays hidden and the dialog still shows.
        assertFalse(shown(dialog, "shoutcast"));
    }

    @Test
    public void remoteFileShowsItsTags() {
        String uri = url("/rain.mp3");
        // Tags are registered with the retriever shadow for this exact URI; a bit rate of 192000
        // shows as 192 kbps.
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_TITLE, "Rain tag");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_BITRATE, "192000");
        ScreenTest.load(host, new AudioItem(uri, "Rain", "Remote rain", AudioItem.TrackType.FILE));
        trackInfo(0);
        host.run();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Rain" + NL + NL + "Rain tag", text(dialog, R.id.title_text));
        assertTrue(text(dialog, R.id.shoutcast_text).endsWith("Bit rate: 192 kbps"));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheTask() {
        // The handler holds the status request, so the task is still running when the progress
        // dialog is cancelled.
        slow = true;
        ScreenTest.load(host, new AudioItem(url("/live"), "Live", "A stream", AudioItem.TrackType.STREAM));
        Dialog progress = trackInfo(0);
        progress.cancel();
        // Releases the handler so the task can end; after the cancel it must show no info dialog.
        release.countDown();
        host.run();
        // The progress dialog is still the latest one, so no info dialog was shown.
        assertTrue(ShadowDialog.getLatestDialog() == progress);
        assertFalse(progress.isShowing());
    }

    @Test
    public void turningTheScreenKeepsTheDialog() {
        // 200 lines make the description long enough to scroll down by 300.
        ScreenTest.load(host, new AudioItem("low_hum.wav", "Long", String.join("\n", java.util.Collections.nCopies(200,
                "A line of a long description")), AudioItem.TrackType.FILE));
        trackInfo(0);
        host.run();
        ShadowDialog.getLatestDialog().findViewById(R.id.scrollview).scrollTo(0, 300);
        // Recreating the activity, as a screen turn does, saves and restores its state.
        controller.recreate();
        host.run();
        Audio246134 turned = controller.get();
        // The new activity carries over the flag that the info dialog was up.
        assertTrue(turned.showingTrackInfo);
        // Robolectric's activity keeps its dialogs itself, so the test shows the saved dialog again
        // as Activity.restoreManagedDialogs does on a device.
        turned.showDialog(2);
        host.run();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(turned, dialog.getOwnerActivity());
        assertEquals("Long", text(dialog, R.id.title_text));
        assertTrue(text(dialog, R.id.description_text).startsWith("A line of a long description"));
        // The scroll position comes back with the dialog.
        assertEquals(300, dialog.findViewById(R.id.scrollview).getScrollY());
    }

    @Test
    public void turningTheScreenWhileAShippedSoundIsReadShowsItsInfo() {
        // The asset is still being read when the screen turns.
        List<Runnable> reads = new ArrayList<>();
        // Queues the asset read instead of running it, so the read is still pending across the
        // recreate.
        ShadowPausedAsyncTask.overrideExecutor(reads::add);
        trackInfo(0);
        controller.recreate();
        // As in turningTheScreenKeepsTheDialog, the saved progress dialog is shown again here,
        // before the new screen's playlist has loaded.
        controller.get().showDialog(3);
        // Only now does the read run, and it must finish into the new screen's dialog.
        reads.forEach(Runnable::run);
        host.run();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog belongs to the recreated activity, not the old one.
        assertEquals(controller.get(), dialog.getOwnerActivity());
        assertEquals("Low hum", text(dialog, R.id.title_text));
    }
}
