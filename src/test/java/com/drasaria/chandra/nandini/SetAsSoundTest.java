/*
 * Tests the row menu's set-as-sound entries on each screen against the media store and the
 * RingtoneManager defaults. Each test chooses an entry and steps through the prompts the screen
 * raises: write-settings through the system settings page, then the storage permission, with or
 * without a rationale. It then checks that the default sound URI points at a media store row whose
 * file has the same bytes as the bundled asset. External storage is reported as mounted before
 * each test body.
 */
package com.drasaria.chandra.nandini;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ContentProviderClient;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

/** Set as ringtone / notification / alarm sound from the row menu, through the screens' permission flow. */
public class SetAsSoundTest extends ScreenMenuTest {
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    public SetAsSoundTest(String screen) {
        super(screen);
    }

    @Before
    public void deviceWithStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private Uri defaultSound(int type) {
        return RingtoneManager.getActualDefaultRingtoneUri(activity, type);
    }

    /** The default sound of that type is a registered copy of the bundled track. */
    private void assertSoundIs(int type, AudioItem track) throws Exception {
        Uri sound = defaultSound(type);
        assertNotNull("default sound " + type, sound);
        // The MediaStoreHost registered under the media authority is reached through a client so
        // its rows can be read directly. The client is closed once the provider object is in hand.
        ContentProviderClient client = host.app.getContentResolver().acquireContentProviderClient(MediaStore.AUTHORITY);
        MediaStoreHost mediaStore = (MediaStoreHost) client.getLocalContentProvider();
        client.close();
        File copy = new File(mediaStore.rows.get((int) ContentUris.parseId(sound) - 1).getAsString(MediaStore.MediaColumns.DATA));
        // The asset lives under the screen's folder, so the track's uri is resolved relative to
        // screen.
        try (InputStream in = activity.getAssets().open(screen + "/" + track.uri)) {
            assertArrayEquals(in.readAllBytes(), Files.readAllBytes(copy.toPath()));
        }
    }

    /** The system's storage permission request: the user allows it. */
    private void allowStorage() {
        // Asserts the last request asked for storage alone, then grants it in the shadow package
        // manager and delivers the grant through the activity's result callback.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {STORAGE}, request.requestedPermissions);
        shadowOf(host.app).grantPermissions(STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        host.settle();
    }

    /** The screen's confirm dialog shows that message; the user agrees. */
    private void confirm(String message) {
        Dialog dialog = shownDialog();
        assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The dialog may be a support or a framework AlertDialog, so the positive button is
        // fetched through the matching type.
        Button ok = dialog instanceof android.support.v7.app.AlertDialog
                ? ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE)
                : ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
        ok.performClick();
        host.settle();
    }

    private void setWriteSettings(int mode) {
        // Sets the WRITE_SETTINGS app-op for this process and package; MODE_ERRORED denies it and
        // MODE_ALLOWED grants it.
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), mode);
    }

    @Test
    public void eachEntrySetsTheDefaultSoundOfItsType() throws Exception {
        int row = rowOf(AudioItem.MediaType.ASSET);
        AudioItem track = item(row);
        chooseFromRowMenu(row, string("audio_context_menu_ringtone"));
        host.settle();
        // The first choice only raises the storage request, so no default is set yet.
        assertNull("waits for storage", defaultSound(RingtoneManager.TYPE_RINGTONE));
        allowStorage();
        assertSoundIs(RingtoneManager.TYPE_RINGTONE, track);
        // Each entry sets only its own type; the other types stay null.
        assertNull(defaultSound(RingtoneManager.TYPE_NOTIFICATION));
        assertNull(defaultSound(RingtoneManager.TYPE_ALARM));

        // Storage is granted by now, so the next two entries set their sounds with no further
        // prompt.
        chooseFromRowMenu(row, string("audio_context_menu_notification_sound"));
        host.settle();
        assertSoundIs(RingtoneManager.TYPE_NOTIFICATION, track);
        assertNull(defaultSound(RingtoneManager.TYPE_ALARM));

        chooseFromRowMenu(row, string("audio_context_menu_alarm_sound"));
        host.settle();
        assertSoundIs(RingtoneManager.TYPE_ALARM, track);
    }

    @Test
    public void withoutWriteSettingsTheScreenAsksForItThenExplainsStorage() throws Exception {
        // With write-settings denied and a storage rationale due, the screen is expected to show
        // two confirm dialogs in turn.
        setWriteSettings(AppOpsManager.MODE_ERRORED);
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        int row = rowOf(AudioItem.MediaType.ASSET);
        chooseFromRowMenu(row, string("audio_context_menu_notification_sound"));
        host.settle();

        confirm(string("write_settings_permission_request"));
        // Agreeing must open the system's write-settings page for this package.
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + host.app.getPackageName(), settings.intent.getDataString());
        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        // The permission is granted before the cancelled result arrives, and the test expects the
        // flow to continue to the storage rationale.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        host.settle();

        confirm(string("file_save_permission_request"));
        allowStorage();
        assertSoundIs(RingtoneManager.TYPE_NOTIFICATION, item(row));
    }

    @Test
    public void aLiveStreamIsRefusedAndAPhonelessDeviceOffersNoRingtone() {
        // PHONE_TYPE_NONE makes the device phoneless, and granting storage up front means no
        // prompt intervenes.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        shadowOf(host.app).grantPermissions(STORAGE);
        int row = rowOf(AudioItem.MediaType.STREAM);
        assertFalse(rowMenuEntries(row).contains(string("audio_context_menu_ringtone")));
        chooseFromRowMenu(row, string("audio_context_menu_alarm_sound"));
        host.settle();
        // The toast names the sound type by formatting unable_to_set_live_stream with the
        // alarm_sound string.
        assertEquals(string("unable_to_set_live_stream", string("alarm_sound")), ShadowToast.getTextOfLatestToast());
        assertNull(defaultSound(RingtoneManager.TYPE_ALARM));
    }
}
