/*
 * Runs the app's launch with Robolectric and prints what the first screen shows. TestServers is
 * started first. MainActivity is launched with a launcher intent, and the template grid is
 * awaited. The window is then laid out at a fixed 480×800 before its title, checked tab and
 * template titles are read. The same layout is drawn into the screenshot in native graphics mode.
 */
package com.norvenia.photolab;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.norvenia.ghongay.R;
import com.norvenia.photolab.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: runs the launcher MainActivity with the stand-in services and prints what its first screen shows. In
 * native graphics (robolectric.graphicsMode, which the pom sets where Robolectric ships them) it also writes
 * target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        // The servers must run before the activity is created, so that its first loads reach them.
        TestServers.start();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        GridView grid = MainScreenTest.grid(activity);
        // The grid fills asynchronously; this polls until its adapter has at least one item.
        MainScreenTest.waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        // Runs the work queued on the main looper, so the grid's child views exist before layout.
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        // No real window measures the views here, so the decor view is measured and laid out at
        // the screenshot's 480×800 size.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);

        // The action bar title is a framework view, found by its id name in the system resources.
        TextView title = (TextView) root.findViewById(Resources.getSystem().getIdentifier("action_bar_title", "id", "android"));
        RadioGroup tabs = (RadioGroup) activity.findViewById(R.id.navigationTabs);
        System.out.println("title: " + title.getText());
        System.out.println("tab: " + ((RadioButton) tabs.findViewById(tabs.getCheckedRadioButtonId())).getText());
        // Only the grid's laid-out children are printed, not every item of the adapter.
        for (int i = 0; i < grid.getChildCount(); i++) {
            System.out.println("template: " + ((TextView) grid.getChildAt(i).findViewById(android.R.id.title)).getText());
        }

        // Only native graphics can render views into pixels; in other modes the screenshot is
        // skipped.
        if (ConfigurationRegistry.get(GraphicsMode.Mode.class) == GraphicsMode.Mode.NATIVE) {
            Bitmap shot = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(shot));
            // A relative path, resolved against the working directory of the run.
            File out = new File("target/start.png");
            try (FileOutputStream stream = new FileOutputStream(out)) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, stream);
            }
            System.out.println("start screenshot: " + out.getAbsolutePath());
        }
    }
}
