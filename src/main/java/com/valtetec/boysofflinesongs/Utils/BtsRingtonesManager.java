/*
 * Turns a bundled song into a system sound. RingtoneManager copies song/<fileName>.mp3 from assets
 * to a folder named after the app on external storage, registers the copy in MediaStore, and sets
 * the resulting URI as ringtone, notification or alarm sound. RingtoneContentValues does the
 * registering and leaves the inserted URI in the static newUri, which RingtoneManager reads right
 * after each call, so the two calls must stay in that order. A toast reports success or failure
 * for each sound type.
 */
package com.valtetec.boysofflinesongs.Utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.widget.Toast;

import com.valtetec.boysofflinesongs.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

public class BtsRingtonesManager {

    /**
     * Written by each RingtoneContentValues call; null when the MediaStore insert returned no row.
     */
    public static Uri newUri;
    Activity activity;

    /**
     * fileName has no ".mp3" suffix. soundType 1 sets the ringtone, 2 the notification sound and 3
     * the alarm; any other value only copies and registers the file. Changing system sounds needs
     * the app's write-settings permission.
     */
    public static void RingtoneManager(Context cont, String fileName, String displayName, int soundType) {
        // The result of mkdirs is not checked; if the folder cannot be made, opening the output
        // stream throws, and the exception is rethrown below.
        File folder = new File(Environment.getExternalStorageDirectory(), "/" + cont.getResources().getString(R.string.app_name) + "/");
        if (!folder.exists()) {
            folder.mkdirs();
        }

        String applicationDirectory = android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + cont.getResources().getString(R.string.app_name) + "/";

        // The delete and insert below both use this File's absolute path, so they refer to the
        // same _data value.
        File outFile = new File(applicationDirectory + "/", fileName + ".mp3");

        AssetManager am = cont.getAssets();
        InputStream inputStream = null;
        try {
            // When the asset cannot be opened, inputStream stays null and the first read below
            // throws a NullPointerException, which the IOException catch does not take.
            inputStream = am.open("song/" + fileName + ".mp3");
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Used for the MediaStore insert and delete and for the Settings.System writes.
        ContentResolver mCr = cont.getContentResolver();
        try {
            // Copies in 1024-byte chunks until read returns -1. A 2500-byte file is written as
            // 1024, 1024 and 452 bytes. A failed copy is thrown to the caller and nothing is
            // registered or set.
            byte[] buff = new byte[1024];
            // An existing file of the same name is overwritten.
            FileOutputStream fileOutputStream = new FileOutputStream(outFile);

            int len = inputStream.read(buff);
            while (len != -1) {
                fileOutputStream.write(buff, 0, len);

                len = inputStream.read(buff);
            }

            fileOutputStream.close();

        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        // Inserts a new MediaStore row for the copy and sets newUri before any sound type uses it.
        RingtoneContentValues(outFile, displayName, mCr);
        // Each case sets the system default through RingtoneManager and also writes the same URI
        // string into the matching Settings.System key.
        switch (soundType) {
            case 1:
                try {

                    // requireNonNull throws when the insert gave no row, which sends control to
                    // the catch block.
                    RingtoneManager.setActualDefaultRingtoneUri(cont,
                            RingtoneManager.TYPE_RINGTONE, Objects.requireNonNull(newUri));
                    Settings.System.putString(mCr, Settings.System.RINGTONE,
                            newUri.toString());
                    Toast.makeText(cont, displayName + " " + cont.getResources().getString(R.string.succesRingTone), Toast.LENGTH_SHORT)
                            .show();

                } catch (Throwable e) {
                    // If setting the sound throws, or the insert gave no row, any MediaStore row
                    // already holding this path is deleted. The file is then inserted again and
                    // setting is retried once. If no row was deleted, only an error toast is shown.
                    int deletedRows = mCr.delete(MediaStore.Audio.Media
                            .getContentUriForPath(outFile.getAbsolutePath()), "_data=?",
                            new String[]{outFile.getAbsolutePath()});

                    if (deletedRows > 0) {

                        RingtoneContentValues(outFile, displayName, mCr);

                        // Exceptions on this retry are not caught and reach the caller.
                        RingtoneManager.setActualDefaultRingtoneUri(cont,
                                RingtoneManager.TYPE_RINGTONE, Objects.requireNonNull(newUri));
                        Settings.System.putString(mCr, Settings.System.RINGTONE,
                                newUri.toString());
                        Toast.makeText(cont, displayName + " " + cont.getResources().getString(R.string.succesRingTone), Toast.LENGTH_SHORT)
                                .show();
                    } else {
                        // Reached when no existing row matched the path, so nothing is retried.
                        Toast.makeText(cont, displayName + " " + cont.getResources().getString(R.string.errorRingTone), Toast.LENGTH_SHORT)
                                .show();
                    }
                }
                break;
            // Same steps as the ringtone case, with the notification type, the notification key
            // and the notification toasts.
            case 2:
                try {
                    RingtoneManager.setActualDefaultRingtoneUri(cont,
                            RingtoneManager.TYPE_NOTIFICATION, Objects.requireNonNull(newUri));
                    Settings.System.putString(mCr, Settings.System.NOTIFICATION_SOUND,
                            newUri.toString());
                    Toast.makeText(cont, displayName + " " + cont.getResources().getString(R.string.succesNotifyTone), Toast.LENGTH_SHORT)
                            .show();

                } catch (Throwable e) {
                    int deletedRows = mCr.delete(MediaStore.Audio.Media
                            .getContentUriForPath(outFile.getAbsolutePath()), "_data=?",
                            new String[]{outFile.getAbsolutePath()});

                    if (deletedRows > 0) {
                        RingtoneContentValues(outFile, displayName, mCr);
                        RingtoneManager.setActualDefaultRingtoneUri(cont,
                                RingtoneManager.TYPE_NOTIFICATION, Objects.requireNonNull(newUri));
                        Settings.System.putString(mCr, Settings.System.NOTIFICATION_SOUND,
                                newUri.toString());
                        Toast.makeText(cont, displayName + " " + cont.getResources().getString(R.string.succesNotifyTone), Toast.LENGTH_SHORT)
                                .show();
                    } else {
                        Toast.makeText(cont, displayName + " " + cont.getResources().getString(R.string.errorotifyTone), Toast.LENGTH_SHORT)
                                .show();
                    }
                }
                break;
            // Same steps again for the alarm type and key.
            case 3:
                try {

                    RingtoneManager.setActualDefaultRingtoneUri(cont,
                            RingtoneManager.TYPE_ALARM, Objects.requireNonNull(newUri));
                    Settings.System.putString(mCr, Settings.System.ALARM_ALERT,
                            newUri.toString());
                    Toast.makeText(cont, displayName + " " + cont.getResources().getString(R.string.succesAlarmTone), Toast.LENGTH_SHORT)
                            .show();

                } catch (Throwable e) {
                    int deletedRows = mCr.delete(MediaStore.Audio.Media
                            .getContentUriForPath(outFile.getAbsolutePath()), "_data=?",
                            new String[]{outFile.getAbsolutePath()});

                    if (deletedRows > 0) {

                        RingtoneContentValues(outFile, displayName, mCr);

                        RingtoneManager.setActualDefaultRingtoneUri(cont,
                                RingtoneManager.TYPE_ALARM, Objects.requireNonNull(newUri));
                        Settings.System.putString(mCr, Settings.System.ALARM_ALERT,
                                newUri.toString());
                        Toast.makeText(cont, displayName + " " + cont.getResources().getString(R.string.succesAlarmTone), Toast.LENGTH_SHORT)
                                .show();
                    } else {
                        Toast.makeText(cont, displayName + " " + cont.getResources().getString(R.string.errorAlarmTone), Toast.LENGTH_SHORT)
                                .show();
                    }
                }
                break;
        }

    }

    /**
     * Builds the MediaStore row for the copied file, inserts it into the audio table chosen for
     * that path, stores the URI that insert returns in newUri, and returns the values rather than
     * that URI.
     */
    public static ContentValues RingtoneContentValues(File outFile, String displayName, ContentResolver mCr) {

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, outFile.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, displayName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
        values.put(MediaStore.MediaColumns.SIZE, outFile.length());
        values.put(MediaStore.Audio.Media.ARTIST, R.string.app_name);
        // The row is flagged as ringtone, notification and alarm at once and not as music, so one
        // insert serves every sound type.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
        values.put(MediaStore.Audio.Media.IS_ALARM, true);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);

        Uri uri = MediaStore.Audio.Media.getContentUriForPath(outFile.getAbsolutePath());
        // insert can return null, which leaves newUri null.
        newUri = mCr.insert(uri, values);
        return values;
    }
}
