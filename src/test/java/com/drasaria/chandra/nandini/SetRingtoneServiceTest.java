/*
 * Drives SetRingtoneService directly, without a screen, and checks the broadcasts it sends and the
 * defaults it leaves behind. setUp installs a MediaStoreHost as the media provider and a receiver
 * that records the actions of RINGTONE_SET and ERROR broadcasts. setSound builds the service with
 * an intent carrying the item, folder and type, calls onHandleIntent on the test thread, then
 * idles the main looper so the broadcasts arrive before the assertions run.
 */
package com.drasaria.chandra.nandini;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix shared by the service's intent actions and extra keys.
     */
    private static final String P = "com.drasaria.chandra.nandini.SetRingtoneService.";

    /**
     * Received actions in delivery order; each test expects exactly one.
     */
    private final List<String> broadcasts = new ArrayList<String>();
    private MediaStoreHost mediaStore;

    @Before
    public void setUp() {
        mediaStore = Robolectric.setupContentProvider(MediaStoreHost.class, MediaStore.AUTHORITY);
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        // A broadcast whose intent carries CATEGORY_DEFAULT matches only a filter that also lists
        // it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    private void setSound(String folder, AudioItem item, int type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetRingtoneService.class);
        intent.putExtra(P + "AUDIO_ITEM", item);
        intent.putExtra(P + "AUDIO_FOLDER", folder);
        intent.putExtra(P + "RINGTONE_TYPE", type);
        // create() runs the service's onCreate. onHandleIntent is then called directly, so the
        // work is done before setSound goes on.
        SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class, intent).create().get();
        service.onHandleIntent(intent);
        // Broadcast delivery goes through the main looper, so idling it runs the receiver.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aBundledTrackIsCopiedRegisteredAndMadeTheDefaultSound() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        // bundledTrack gives the asset folder at index 0 and the file name at index 1.
        String[] track = AudioServiceTest.bundledTrack();
        setSound(track[0], new AudioItem(track[1], "Track", "", AudioItem.MediaType.ASSET), RingtoneManager.TYPE_NOTIFICATION);

        assertEquals(List.of(P + "RINGTONE_SET"), broadcasts);
        // A notification sound is expected in the public Notifications directory under the asset's
        // own file name.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), track[1]);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.getAssets().open(track[0] + "/" + track[1])) {
            in.transferTo(bytes);
        }
        assertArrayEquals(bytes.toByteArray(), Files.readAllBytes(copy.toPath()));

        // The first and only row has id 1, which is why the default URI ends in /1.
        ContentValues row = mediaStore.rows.get(0);
        assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(Boolean.TRUE, row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        assertEquals(Uri.parse("content://media/external/audio/media/1"),
                RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION));
        // Setting one type leaves the other defaults null.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void aTrackThatCannotBeReadIsAnError() {
        // The asset cannot be opened, so the service is expected to broadcast ERROR and set no
        // default.
        setSound("Audio264550", new AudioItem("missing.wav", "Missing", "", AudioItem.MediaType.ASSET), RingtoneManager.TYPE_RINGTONE);

        assertEquals(List.of(P + "ERROR"), broadcasts);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(RuntimeEnvironment.getApplication(), RingtoneManager.TYPE_RINGTONE));
    }
}
