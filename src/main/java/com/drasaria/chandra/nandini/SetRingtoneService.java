/*
 * Each request runs on the IntentService worker thread, one at a time, with the item, asset folder
 * and sound type read from extras under PREFIX. Every request ends in exactly one broadcast, so
 * the caller always gets an answer, and any IOException or RuntimeException along the way makes
 * that answer ERROR.
 */
package com.drasaria.chandra.nandini;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: copies it (a bundled
 * asset from its folder, or the remote file) into the public folder for that kind of sound,
 * registers the copy with MediaStore and sets it as the default with RingtoneManager. Answers
 * with RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Namespace for the extra keys and for the result actions, which are PREFIX plus RINGTONE_SET
     * or ERROR.
     */
    private static final String PREFIX = "com.drasaria.chandra.nandini.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type defaults to ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

        String result = "ERROR";
        try {
            // Any type other than notification or alarm keeps the ringtones folder.
            String directory = Environment.DIRECTORY_RINGTONES;
            if (type == RingtoneManager.TYPE_NOTIFICATION) {
                directory = Environment.DIRECTORY_NOTIFICATIONS;
            } else if (type == RingtoneManager.TYPE_ALARM) {
                directory = Environment.DIRECTORY_ALARMS;
            }
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // If the folder cannot be made, opening the output file throws and the result is
            // ERROR.
            dir.mkdirs();
            // The file takes the last URI segment as its name, and writing the same name again
            // replaces the earlier copy, since FileOutputStream truncates.
            String name = Uri.parse(item.uri).getLastPathSegment();
            File file = new File(dir, name);

            // An asset item's uri is a path inside the given asset folder; any other item is
            // opened as a URL and downloaded.
            InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.uri) : new URL(item.uri).openStream();
            try {
                // The nested try blocks close the output before the input, and each stream is
                // closed even if the copy throws.
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    // read returns -1 at the end of the stream and may fill less than the buffer,
                    // so only count bytes are written each round.
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }

            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/*");
            // Exactly one of these three flags is true for each of the three known types.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

            // A copy set before is registered again, as a new entry.
            Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() });
            // insert returns null if the row cannot be added; soundUri.equals then throws a
            // NullPointerException, which is caught below, so the result is ERROR.
            Uri soundUri = getContentResolver().insert(contentUri, values);

            RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
            // The default is read back and compared because the set call returns nothing; only a
            // match reports RINGTONE_SET.
            if (soundUri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type))) {
                result = "RINGTONE_SET";
            }
        } catch (IOException | RuntimeException e) {
            // result stays ERROR
        }

        Intent broadcast = new Intent(PREFIX + result);
        // With the default category added, a receiver's filter must list that category to match
        // this broadcast.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(broadcast);
    }
}
