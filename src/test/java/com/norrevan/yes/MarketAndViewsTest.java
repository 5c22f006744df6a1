/*
 * Checks, under Robolectric with native graphics, how the store link picks its target, which
 * decode format Glide is set up with, that the screen's list loses its adapter when the activity
 * is destroyed, and that TextureLimits is filled by the first hardware draw only. The store link
 * falls back from the store app to the web page or a toast, and switches scheme when the
 * manufacturer changes. Results are read from started activities, the latest toast, a Glide field
 * read by reflection, and the static fields of TextureLimits.
 */
package com.norrevan.yes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RenderNode;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The store link, the Glide module and the screen's two custom views, each checked by use. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MarketAndViewsTest {
    private final AppHost host = new AppHost();

    private ActivityController<Audio398967> launch() {
        // setup() takes the activity through create, start and resume until it is visible, before
        // host.run().
        ActivityController<Audio398967> controller = Robolectric.buildActivity(Audio398967.class).setup();
        host.run();
        return controller;
    }

    private String opened() {
        Intent intent = shadowOf(host.app).getNextStartedActivity();
        // 22 is the length of "android.intent.action.", so a view intent reads as "VIEW " plus its
        // data; when nothing was started, the latest toast text is returned instead.
        return (intent == null) ? ShadowToast.getTextOfLatestToast() : intent.getAction().substring(22) + " " + intent.getDataString();
    }

    @Test
    public void storeLinkOpensTheStoreAppOrItsWebPage() {
        // Activity checking is still off, so any intent counts as resolved and the market scheme
        // is the first choice.
        new Market271058().runIntent(host.app);
        assertEquals("VIEW market://details?id=com.norrevan.yes", opened());
        shadowOf(host.app).checkActivities(true); // only what an installed app takes
        new Market271058().runIntent(host.app);
        // With checking on and nothing able to resolve either link, a toast with this message is
        // shown instead.
        assertEquals(host.app.getString(R.string.unable_to_open_market_link), opened());
        String web = "http://play.google.com/store/apps/details?id=com.norrevan.yes";
        // Only the web URL gets a resolver, so the helper must fall back to it.
        shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), new ResolveInfo());
        new Market271058().runIntent(host.app);
        assertEquals("VIEW " + web, opened());
        shadowOf(host.app).checkActivities(false);
        // Checking is off again, and with this manufacturer the amzn scheme is used in place of
        // the market one.
        ShadowBuild.setManufacturer("Amazon");
        new Market271058().runIntent(host.app);
        assertEquals("VIEW amzn://apps/android?p=com.norrevan.yes", opened());
    }

    @Test
    public void glideDecodesToArgb8888() {
        // Read by reflection from the Glide instance that the app's module configured.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.getField(Glide.get(host.app), "decodeFormat"));
    }

    @Test
    public void destroyedScreenLeavesTheListWithoutAdapter() {
        ActivityController<Audio398967> controller = launch();
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        assertNotNull(list.getAdapter());
        // Tearing the activity down through pause, stop and destroy has to leave the list without
        // an adapter.
        controller.pause().stop().destroy();
        assertNull(list.getAdapter());
    }

    @Test
    public void layoutRecordsTextureLimitsOnItsFirstHardwareDrawOnly() {
        // The static is reset so that a value left by an earlier test cannot pass the checks
        // below.
        TextureLimits.maxWidth = 0;
        View software = launch().get().getWindow().getDecorView();
        // A bitmap-backed canvas is not hardware-accelerated, so this draw must leave the limits
        // at 0.
        software.draw(new Canvas(Bitmap.createBitmap(9, 9, Bitmap.Config.ARGB_8888)));
        assertEquals(0, TextureLimits.maxWidth);
        View decor = launch().get().getWindow().getDecorView();
        RenderNode node = new RenderNode("window");
        // A RenderNode recording canvas is hardware-accelerated, so this first draw fills both
        // limits.
        decor.draw(node.beginRecording(decor.getWidth(), decor.getHeight()));
        node.endRecording();
        assertTrue(TextureLimits.maxWidth > 0 && TextureLimits.maxHeight > 0);
        TextureLimits.maxWidth = 0;
        ((View) decor.findViewById(R.id.recycler).getParent()).invalidate();
        // After the layout is invalidated and drawn again, the value stays at 0, showing that only
        // the first hardware draw records.
        decor.draw(node.beginRecording(decor.getWidth(), decor.getHeight()));
        node.endRecording();
        assertEquals(0, TextureLimits.maxWidth);
    }
}
