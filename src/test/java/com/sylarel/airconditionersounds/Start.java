/*
 * Launches the list screen at a fixed 360 by 640 dp screen and prints the title, each row, the
 * track text and whether each control is shown and enabled. It then draws the whole window into a
 * PNG file. Native graphics mode lets that drawing produce real pixels.
 */
package com.sylarel.airconditionersounds;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: runs the app under Robolectric as its Android host, prints what the screen shows and
 * saves a screenshot as target/screenshot.png. Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        Audio246134 activity = new Host().launch().get();
        View decor = activity.getWindow().getDecorView();
        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // A row's state text is printed only while that view is visible.
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) list.getChildAt(i);
            System.out.println("Row " + i + ": " + text(row, R.id.row_title) + " | " + text(row, R.id.row_description)
                    + (row.findViewById(R.id.row_state).getVisibility() == View.VISIBLE
                    ? " | " + text(row, R.id.row_state) : ""));
        }

        System.out.println("Track: '" + text(decor, R.id.track_title) + "' " + text(decor, R.id.time_current)
                + " / " + text(decor, R.id.time_total));
        for (int id : new int[]{R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle,
                R.id.indicator_repeat, R.id.seekbar}) {
            View control = decor.findViewById(id);
            // Controls are named by their resource entry names.
            System.out.println("Control " + activity.getResources().getResourceEntryName(id) + ": "
                    + (control.getVisibility() == View.VISIBLE ? "shown" : "hidden")
                    + (control.isEnabled() ? ", enabled" : ", disabled"));
        }

        // The bitmap takes the laid-out window size, which the qualifiers fix.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist
        // for the stream to open.
        File png = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    private static String text(View parent, int id) {
        // String.valueOf turns a null text into the word null instead of failing.
        return String.valueOf(((TextView) parent.findViewById(id)).getText());
    }
}
