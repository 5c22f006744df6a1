/*
 * Drives the audio screen's long-press menu to set a ringtone, notification or alarm sound and to
 * share a track, checking dialogs, permission requests, toasts and broadcasts. Each case opens the
 * screen in setUp, then choose long-presses a row and clicks a menu entry by its text, and answer
 * and answerPermission reply to the dialog or permission request that follows. A sound that is set
 * is expected as one inserted media row whose content lands in copy, a default URI for its type,
 * and a single RINGTONE_SET broadcast. canWrite and rationale set up the settings-write mode and
 * rationale flag the screen finds when it checks.
 */
package com.norrevan.yes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/** Sets sounds and shares a track from the screen's context menu as a user would. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp") // all rows shown
public class RingtoneTest {
    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    /**
     * Writes to the first inserted media row go to copy, registered in setUp.
     */
    private static final Uri FIRST = Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1"); // first insert
    /**
     * Each broadcast from the ringtone service, as its action suffix and error message.
     */
    private final List<String> events = new ArrayList<>();
    private final ByteArrayOutputStream copy = new ByteArrayOutputStream();
    private AppHost host;
    private Audio398967 screen;

    @Before
    public void setUp() {
        host = new AppHost();
        // External storage is mounted for every case except the one that removes it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app.getContentResolver()).registerOutputStream(FIRST, copy);
        IntentFilter filter = new IntentFilter("com.norrevan.yes.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.norrevan.yes.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Dropping the 36 characters of "com.norrevan.yes.SetRingtoneService." leaves
                // RINGTONE_SET or ERROR.
                events.add(intent.getAction().substring(36) + " " + intent.getStringExtra("com.norrevan.yes.extra.ERROR_MESSAGE"));
            }
        }, filter);
        screen = Robolectric.buildActivity(Audio398967.class).setup().get();
        host.run();
    }

    /** Long-presses a row and picks the entry with that text; false when the menu lacks it. */
    private boolean choose(int row, int entry) {
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).performLongClick();
        // Matches by displayed text, so an entry hidden from this menu makes choose return false.
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getCount(); i++) {
            if (screen.getString(entry).equals(menu.getItemAtPosition(i).toString())) {
                shadowOf(menu).performItemClick(i);
                // Running the host after the click lets any dialog, request or service work
                // follow.
                host.run();
                return true;
            }
        }
        return false;
    }

    private void rationale(boolean show) {
        // Whether the screen is told to show a rationale before asking for storage access.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, show);
    }

    /** As the system's settings screen does. */
    private void canWrite(boolean allowed) {
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private void answer(int message, int button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Checks the dialog's message before clicking, so a wrong dialog fails here; button1 is
        // the positive button and button2 the negative one.
        assertEquals(screen.getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.findViewById(button).performClick();
        host.run();
    }

    private void answerPermission(boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(STORAGE, request.requestedPermissions[0]);
        // 0 is PERMISSION_GRANTED and -1 is PERMISSION_DENIED.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{grant ? 0 : -1});
        host.run();
    }

    private void assertNothingPending() {
        // The screen keeps the pending type and row while it waits for a reply; -1 for both means
        // nothing is left waiting.
        assertEquals("-1 -1", ReflectionHelpers.getField(screen, "pendingPermissionType") + " " + ReflectionHelpers.getField(screen, "pendingPermissionItem"));
    }

    private void assertSet(int type, String folder, byte[] content) {
        // Only the first insert is read, so each case expects one sound to be set.
        ContentValues values = shadowOf(host.app.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals(folder, values.get(MediaStore.MediaColumns.RELATIVE_PATH));
        assertArrayEquals(content, copy.toByteArray());
        assertEquals(FIRST, RingtoneManager.getActualDefaultRingtoneUri(host.app, type));
        // Exactly one broadcast, a success with no error message.
        assertEquals("[RINGTONE_SET null]", events.toString());
    }

    @Test
    public void ringtoneAfterWriteSettingsScreenAndStorageRationale() throws Exception {
        canWrite(false);
        rationale(true);
        choose(0, R.string.audio_context_menu_ringtone);
        // Without settings write access the screen asks first and opens the settings screen for
        // this package.
        answer(R.string.write_settings_permission_request, android.R.id.button1);
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS + " package:com.norrevan.yes", settings.getAction() + " " + settings.getData());
        canWrite(true);
        // Result -1 is RESULT_OK; access is granted before the result arrives, and the screen then
        // moves on to storage.
        shadowOf(screen).receiveResult(settings, -1, null);
        answer(R.string.file_save_permission_request, android.R.id.button1);
        answerPermission(true);
        // Row 0's sound is copied from the bundled asset into Ringtones.
        assertSet(RingtoneManager.TYPE_RINGTONE, "Ringtones", host.app.getAssets().open("morning_tone.wav").readAllBytes());
        assertNothingPending();
    }

    @Test
    public void alarmFromDownloadedRemoteTrack() throws Exception {
        String uri = "http://127.0.0.1:8765/tracks/remote_track.wav";
        AudioCacheMap map = AudioCacheService.getMap("audio_cache.dat");
        // A cached file for the remote track lets the alarm be set from its bytes instead of the
        // network.
        String path = map.generatePath(uri);
        Files.write(Paths.get(path), new byte[]{1, 2, 3});
        map.setPath(uri, path);
        map.setDownloaded(uri, true);
        choose(2, R.string.audio_context_menu_alarm_sound);
        answerPermission(true);
        assertSet(RingtoneManager.TYPE_ALARM, "Alarms", new byte[]{1, 2, 3});
        // The cache map is shared, so the downloaded flag is reset here to keep other cases
        // unaffected.
        map.setDownloaded(uri, false); // the map outlives the test
    }

    @Test
    public void refusalsAndFailures() {
        // Granting storage up front skips the permission steps so each failure is reached
        // directly.
        shadowOf(host.app).grantPermissions(STORAGE);
        choose(3, R.string.audio_context_menu_notification_sound);
        // Row 3 is a live stream, which cannot be set as a sound.
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, "notification sound"), ShadowToast.getTextOfLatestToast());
        choose(2, R.string.audio_context_menu_notification_sound); // not downloaded, or its file gone
        // Row 2 is not marked downloaded here, so the service reports an I/O exception naming its
        // file.
        assertTrue(events.toString().matches("\\[ERROR java.io.\\w+: .*remote_track.wav.*]"));
        shadowOf(host.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // A device with no phone type leaves the ringtone entry out of the menu.
        assertFalse(choose(0, R.string.audio_context_menu_ringtone));
        RoboMenuItem ringtone = new RoboMenuItem(0);
        // Group 1 is the ringtone group, so calling the handler directly still reaches the
        // ringtone path.
        ringtone.setGroupId(1); // as from a menu opened before
        screen.onContextItemSelected(ringtone);
        assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        // With storage removed, setting any sound stops at a toast before a file is written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(0, R.string.audio_context_menu_alarm_sound);
        assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, "alarm sound"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void denialsAndCancelsLeaveNothingPending() {
        canWrite(false);
        choose(0, R.string.audio_context_menu_notification_sound);
        // Cancelling the settings dialog must clear the pending request just as a refusal does.
        ShadowDialog.getLatestDialog().cancel();
        host.run();
        assertNothingPending();
        choose(0, R.string.audio_context_menu_notification_sound);
        answer(R.string.write_settings_permission_request, android.R.id.button1);
        // Result 0 is RESULT_CANCELED from the settings screen.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, 0, null);
        assertNothingPending();
        canWrite(true);
        rationale(true);
        choose(0, R.string.audio_context_menu_alarm_sound);
        // Declining the rationale dialog ends the request without asking for the permission.
        answer(R.string.file_save_permission_request, android.R.id.button2);
        assertNothingPending();
        rationale(false);
        choose(0, R.string.audio_context_menu_alarm_sound);
        answerPermission(false);
        assertNothingPending();
        // None of the refused paths reached the ringtone service.
        assertEquals("[]", events.toString());
    }

    @Test
    public void shareSendsTheNowPlayingText() {
        // Album, artist and year are set on the screen's own playlist so the share text can
        // include them.
        AudioItem item = ((Playlist) ReflectionHelpers.getField(screen, "playlist")).getItem(1);
        item.album = "Dusk";
        item.artist = "Norre";
        item.year = "2016";
        choose(1, R.string.audio_context_menu_share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND + " text/plain", share.getAction() + " " + share.getType());
        // The text is the title followed by album, artist and year in parentheses.
        assertEquals("Listening to Evening Chime (Dusk, Norre, 2016)", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
