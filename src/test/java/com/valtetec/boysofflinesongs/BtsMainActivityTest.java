/*
 * Robolectric tests that start the real activity over the bundled three-song catalogue and read
 * back the list rows and the player bar. The package helpers launch, coverColor and text are
 * reused by BtsPlaybackTest and BtsSetAsTest. Before each start, launch resets the static player
 * state of BtsMusicPlayService, because the screen reads that state while it builds.
 */
package com.valtetec.boysofflinesongs;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valtetec.boysofflinesongs.Activities.BtsMainActivity;
import com.valtetec.boysofflinesongs.Services.BtsMusicPlayService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The launcher opens with one row per song and the player bar. */
@RunWith(RobolectricTestRunner.class)
public class BtsMainActivityTest {
    static final String[] TITLES = {"First Song", "Second Song", "Third Song"};
    static final String[] ARTISTS = {"First Artist", "Second Artist", "Third Artist"};
    /**
     * Only the top-left pixel of each cover is compared, as the ARGB int that getPixel returns, in
     * catalogue order like the titles and artists.
     */
    static final int[] COVERS = {0xFFE53935, 0xFF43A047, 0xFF1E88E5};

    /** Launches the app with nothing playing and the player bar at resumePath. */
    static BtsMainActivity launch(int resumePath) {
        // As a device would read it from each mp3: 65 s.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(65000, 0));
        // With no player, nothing counts as playing, and RESUME_PATH alone picks which song the
        // player bar shows.
        BtsMusicPlayService.player = null;
        BtsMusicPlayService.RESUME_PATH = resumePath;
        // setup() takes the activity through create, start and resume to visible, so the fragment
        // and its list exist on return.
        return Robolectric.buildActivity(BtsMainActivity.class).setup().get();
    }

    static int coverColor(View view, int id) {
        return ((BitmapDrawable) ((ImageView) view.findViewById(id)).getDrawable()).getBitmap().getPixel(0, 0);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void startShowsEverySongAndThePlayerBar() {
        BtsMainActivity activity = launch(1);
        // Runs work posted to the main looper, such as the list's layout pass, before the rows are
        // read.
        shadowOf(getMainLooper()).idle();

        RecyclerView list = activity.findViewById(R.id.recylerview);
        assertEquals(3, list.getChildCount());
        for (int i = 0; i < 3; i++) {
            View row = list.getChildAt(i);
            assertEquals(TITLES[i], text(row, R.id.tvTitleSong));
            assertEquals(ARTISTS[i], text(row, R.id.tvSongArtist));
            // Every row shows the 65000 ms set in launch, which is 65 s and so 1:05; each duration
            // is therefore read through the media player.
            assertEquals("1:05", text(row, R.id.tvSongDuration));
            assertEquals(COVERS[i], coverColor(row, R.id.img_circle));
        }
        // The content root covers the whole screen, so the bar's views are found wherever the
        // layout puts them.
        View bar = activity.findViewById(android.R.id.content);
        assertEquals("Second Song", text(bar, R.id.tvTitleSongPlayer));
        assertEquals("Second Artist", text(bar, R.id.tvSongArtistPlayer));
        assertEquals(COVERS[1], coverColor(bar, R.id.img_circle_player));
    }

    @Test
    public void aRowBoundAgainFillsItsOwnViews() {
        RecyclerView list = launch(0).findViewById(R.id.recylerview);
        shadowOf(getMainLooper()).idle();

        // The list binds the first row's holder again, as it does for a row that comes back.
        list.getAdapter().notifyItemChanged(0, "again");
        shadowOf(getMainLooper()).idle();

        // Row 2 was bound last before row 0 was bound again, so its title, artist and cover must
        // still be its own.
        assertEquals(TITLES[0], text(list.getChildAt(0), R.id.tvTitleSong));
        assertEquals(TITLES[2], text(list.getChildAt(2), R.id.tvTitleSong));
        assertEquals(ARTISTS[2], text(list.getChildAt(2), R.id.tvSongArtist));
        assertEquals(COVERS[2], coverColor(list.getChildAt(2), R.id.img_circle));
    }
}
