/*
 * Robolectric tests, on API 29 unless a test says otherwise, of the set-as icon on each song row.
 * With access, it opens a menu of three targets; the chosen one copies the song's mp3 to external
 * storage, inserts it into the media store and writes its URI into the matching system setting.
 * Without access, a dialog asks for storage or write-settings access. On newer APIs it only
 * toasts. A local content provider, registered under the media store authority, takes the inserts.
 */
package com.valtetec.boysofflinesongs;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.valtetec.boysofflinesongs.Activities.BtsMainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The row's set-as icon, on Android 10 (the feature) and on Android 11+ (only a toast). */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 29)
public class BtsSetAsTest {
    private BtsMainActivity activity;
    private Application app;

    /** The device's media store: it keeps the rows that are inserted. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Holds each inserted row in order; it is static so the tests can read it, setUp clears
         * it, and a row's list index is its id minus one.
         */
        static final List<ContentValues> rows = new ArrayList<>();
        /**
         * When set, insert refuses the row by returning null.
         */
        static boolean rejects;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            if (rejects) {
                return null;
            }
            rows.add(values);
            // The id is the row count after adding, so the first insert gets id 1 and the second
            // gets id 2.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        MediaStoreProvider.rows.clear();
        MediaStoreProvider.rejects = false;
        // Registered under the media store authority, so the app's content resolver inserts reach
        // this provider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        activity = BtsMainActivityTest.launch(0);
        app = activity.getApplication();
    }

    private void tapSetAs(int row) {
        ((RecyclerView) activity.findViewById(R.id.recylerview)).getChildAt(row).findViewById(R.id.imgSetAs).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Checks the latest dialog's message and window animation, then presses its positive button.
     */
    private void pressOk(int message) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(R.style.DialogAnimation, dialog.getWindow().getAttributes().windowAnimations);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void theMenuSetsTheSongAsAlarmNotificationSoundOrRingtone() {
        // Storage permissions are granted, so the menu opens instead of the permission dialog.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        String[] items = {"Set as alarm", "Set as notification sound", "Set as ringtone"};
        String[] settings = {Settings.System.ALARM_ALERT, Settings.System.NOTIFICATION_SOUND, Settings.System.RINGTONE};
        String[] toasts = {"First Song is set as alarm.", "First Song is set as notification sound.", "First Song is set as ringtone."};
        // Each pass opens the menu afresh and chooses item 0, then 1, then 2.
        for (int item = 0; item < 3; item++) {
            tapSetAs(0);
            DialogFragment menu = (DialogFragment) BtsMainActivity.fragmentManager.findFragmentByTag("ContextMenuDialogFragment");
            ViewGroup rows = (ViewGroup) menu.getView();
            String[] shown = new String[3];
            for (int i = 0; i < 3; i++) {
                // Rows sit at even child indices because a divider view comes before every row but
                // the first.
                shown[i] = ((TextView) rows.getChildAt(2 * i)).getText().toString();
            }
            assertArrayEquals(items, shown);

            rows.getChildAt(2 * item).performClick();
            shadowOf(getMainLooper()).idle();

            File copy = new File(Environment.getExternalStorageDirectory(), "Boys Offline Songs/song1.mp3");
            // The copy goes to a fixed folder under external storage and holds the whole file on
            // every pass.
            assertEquals(12225, copy.length());
            // Each pass makes one insert, so pass n reads row n.
            ContentValues row = MediaStoreProvider.rows.get(item);
            assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
            assertEquals("First Song", row.getAsString(MediaStore.MediaColumns.TITLE));
            Uri table = MediaStore.Audio.Media.getContentUriForPath(copy.getAbsolutePath());
            // The setting holds the audio table URI for the copy's path with id item + 1, the id
            // the provider returned on this pass.
            assertEquals(ContentUris.withAppendedId(table, item + 1).toString(),
                    Settings.System.getString(app.getContentResolver(), settings[item]));
            assertEquals(toasts[item], ShadowToast.getTextOfLatestToast());
            // Choosing an item closes the menu.
            assertEquals(null, BtsMainActivity.fragmentManager.findFragmentByTag("ContextMenuDialogFragment"));
        }
    }

    @Test
    public void aFailedCopyOrARejectedInsertLeavesTheRingtoneAsItWas() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // This is the ringtone set beforehand, which neither failure may change.
        String ringtone = "content://media/internal/audio/media/7";
        Settings.System.putString(app.getContentResolver(), Settings.System.RINGTONE, ringtone);
        // A folder stands where the copy goes, so it cannot be written.
        File copy = new File(Environment.getExternalStorageDirectory(), "Boys Offline Songs/song1.mp3");
        copy.mkdirs();
        String[] toasts = {"Oops, something went wrong.", "First Song could not be set as ringtone."};
        for (int attempt = 0; attempt < 2; attempt++) {
            tapSetAs(0);
            DialogFragment menu = (DialogFragment) BtsMainActivity.fragmentManager.findFragmentByTag("ContextMenuDialogFragment");
            ((ViewGroup) menu.getView()).getChildAt(4).performClick();
            shadowOf(getMainLooper()).idle();

            // The failed copy gives a generic toast; the refused insert gives a toast that names
            // the song.
            assertEquals(toasts[attempt], ShadowToast.getTextOfLatestToast());
            assertEquals(0, MediaStoreProvider.rows.size());
            assertEquals(ringtone, Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));
            // Then the copy is written, but the media store takes no row for it.
            copy.delete();
            MediaStoreProvider.rejects = true;
        }
    }

    @Test
    public void withoutWriteSettingsAccessTheDialogOpensTheSystemScreen() {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // Denies the app the write-settings operation, so the first dialog asks for that access.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        tapSetAs(0);

        pressOk(R.string.permission_title);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, intent.getAction());
        // The intent targets this app's own package.
        assertEquals("package:com.valtetec.boysofflinesongs", intent.getDataString());
    }

    @Test
    public void withoutStoragePermissionsTheDialogRequestsThem() {
        // No permissions are granted here, so the storage dialog opens first.
        tapSetAs(0);

        pressOk(R.string.read_write_permission);

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The request asks for both storage permissions and WRITE_SETTINGS under request code 21.
        assertEquals(21, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_SETTINGS}, request.requestedPermissions);
    }

    @Test
    @Config(sdk = 35)
    public void onAndroid11AndHigherOnlyAToastShows() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        tapSetAs(0);

        assertEquals("Unfortunately, Android 11 and higher versions do not support this feature.", ShadowToast.getTextOfLatestToast());
        // No menu is opened at all.
        assertEquals(null, BtsMainActivity.fragmentManager.findFragmentByTag("ContextMenuDialogFragment"));
    }
}
