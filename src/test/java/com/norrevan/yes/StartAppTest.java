/*
 * Launches the app the way the launcher does and checks the audio screen it opens, with its list,
 * title, playback labels, toolbar menu and mode indicators. launch resolves the activity from the
 * package's launch intent and runs it through setup, then lets host run; both tests start with it.
 * The first test also prints the title and row texts and writes a screenshot of the decor view.
 */
package com.norrevan.yes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as its launcher does: the manifest's launcher activity through its real lifecycle.
 * Run alone (README) it prints the toolbar title and the rows, and saves target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest {

    @SuppressWarnings("unchecked")
    private static ActivityController<Activity> launch(AppHost host) throws Exception {
        // The activity class is taken from the launch intent, so the test follows whatever the
        // manifest names.
        Intent intent = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        // setup takes the activity through create, start and resume, so it is laid out before its
        // views are read.
        ActivityController<Activity> controller = Robolectric.buildActivity(
                (Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
        host.run();
        return controller;
    }

    /**
     * Collects text depth-first: a TextView gives its own text, a group joins its children's
     * non-empty texts with " | ", and any other view gives an empty string, e.g. a row with title
     * "A" and description "B" gives "A | B".
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        List<String> parts = new ArrayList<>();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String text = texts(((ViewGroup) view).getChildAt(i));
                if (!text.isEmpty()) {
                    parts.add(text);
                }
            }
        }
        return String.join(" | ", parts);
    }

    @Test
    public void launcherShowsTheAudioScreenWithOneRowPerTrack() throws Exception {
        AppHost host = new AppHost();
        Activity activity = launch(host).get();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        RecyclerView list = activity.findViewById(R.id.recycler);
        System.out.println("Screen: " + activity.getClass().getSimpleName() + ", title: " + toolbar.getTitle());
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(texts(list.getChildAt(i)));
            System.out.println("Row " + i + ": " + rows.get(i));
        }
        View root = activity.getWindow().getDecorView();
        // The bitmap uses the decor view's laid-out size.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory the tests run in.
        File shot = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(shot)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + shot.getAbsolutePath());

        assertEquals(activity.getString(R.string.Audio398967_activity_title), toolbar.getTitle().toString());
        String[] titles = activity.getResources().getStringArray(R.array.Audio398967_track_titles);
        assertEquals(titles.length, rows.size());
        for (int i = 0; i < titles.length; i++) {
            // A row passes if its collected text contains its track's title, in list order.
            assertTrue(rows.get(i), rows.get(i).contains(titles[i]));
        }
        // Nothing plays right after launch, so the track label and both times are at their start
        // values.
        assertEquals(activity.getString(R.string.no_track), ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());
        assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_total)).getText().toString());
        Menu menu = toolbar.getMenu();
        for (int id : new int[]{R.id.share, R.id.refresh, R.id.stop, R.id.shuffle_mode_off, R.id.shuffle_mode_on,
                R.id.repeat_mode_off, R.id.repeat_mode_single, R.id.repeat_mode_all}) {
            assertNotNull(menu.findItem(id));
        }
    }

    @Test
    public void modeIndicatorsToggleAndSurviveRecreation() throws Exception {
        AppHost host = new AppHost();
        ActivityController<Activity> controller = launch(host);
        // Each click is checked by its toast: shuffle turns on, and repeat goes first to the
        // current song, then to all songs.
        controller.get().findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(controller.get().getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        controller.get().findViewById(R.id.indicator_repeat).performClick();
        assertEquals(controller.get().getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        controller.get().findViewById(R.id.indicator_repeat).performClick();
        assertEquals(controller.get().getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());

        // Recreating the activity checks that both modes are kept and the menu's checked items
        // match them.
        controller.recreate();
        host.run();
        Menu menu = ((Toolbar) controller.get().findViewById(R.id.toolbar)).getMenu();
        controller.get().onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        // A further shuffle click after recreation turns shuffle off, so the on state came
        // through.
        controller.get().findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(controller.get().getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
    }
}
