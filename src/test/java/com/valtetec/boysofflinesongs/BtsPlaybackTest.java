/*
 * Robolectric tests that drive playback as a user would: a tap on a list row, then the
 * BtsMusicPlayService start that the app requested, which the test runs by hand. Each test then
 * reads the MediaPlayer shadow, the foreground notification, the player bar and the fragment's
 * static seek bar and progress loop. setUp launches a fresh activity on song 0. It also names each
 * data source by its asset offset, so a test can tell which mp3 the player opened.
 */
package com.valtetec.boysofflinesongs;

import static android.os.Looper.getMainLooper;
import static com.valtetec.boysofflinesongs.BtsMainActivityTest.COVERS;
import static com.valtetec.boysofflinesongs.BtsMainActivityTest.coverColor;
import static com.valtetec.boysofflinesongs.BtsMainActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieCompositionFactory;

import com.valtetec.boysofflinesongs.Activities.BtsMainActivity;
import com.valtetec.boysofflinesongs.Fragments.BtsMainFragment;
import com.valtetec.boysofflinesongs.Services.BtsMusicPlayService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Playback started from the song list, as the app joins its classes. */
@RunWith(RobolectricTestRunner.class)
public class BtsPlaybackTest {
    private BtsMainActivity activity;
    private Application app;

    @Before
    public void setUp() {
        // A data source is named by its offset in the package, so each song's is known.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        // The animation is loaded ahead, so the bars get it while the layout inflates.
        LottieCompositionFactory.fromRawResSync(RuntimeEnvironment.getApplication(), R.raw.equalizer);
        activity = BtsMainActivityTest.launch(0);
        app = activity.getApplication();
    }

    /**
     * Opens the named asset under song/ and builds the data source the player would get for it;
     * with the offset naming from setUp, two sources compare equal only for the same file.
     */
    private DataSource song(String name) throws Exception {
        AssetFileDescriptor afd = app.getAssets().openFd("song/" + name);
        return DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
    }

    /**
     * Clicks the row view at that position; all three rows are laid out, so the child index equals
     * the list position.
     */
    private void tapRow(int position) {
        ((RecyclerView) activity.findViewById(R.id.recylerview)).getChildAt(position).performClick();
    }

    /**
     * Robolectric records service starts but does not run them. So the intent the app asked to
     * start is taken, and the service is built from it, created and given one start command with
     * flags 0 and start id 1.
     */
    private BtsMusicPlayService startRequestedService() {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(BtsMusicPlayService.class.getName(), intent.getComponent().getClassName());
        BtsMusicPlayService service = Robolectric.buildService(BtsMusicPlayService.class, intent).create().startCommand(0, 1).get();
        shadowOf(getMainLooper()).idle();
        // The stops before this start are done with.
        while (shadowOf(app).getNextStoppedService() != null) {
        }
        return service;
    }

    private View notificationView(BtsMusicPlayService service) {
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The notification must be ongoing; applying its RemoteViews to a fresh FrameLayout yields
        // a real view tree whose texts can be read and whose buttons can be clicked.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        return notification.contentView.apply(app, new FrameLayout(app));
    }

    private void assertPlayerBarShows(int song) {
        // The search runs under the fragment container, so the bar must belong to the fragment's
        // views.
        View bar = activity.findViewById(R.id.fragmentContainer);
        assertEquals(BtsMainActivityTest.TITLES[song], text(bar, R.id.tvTitleSongPlayer));
        assertEquals(BtsMainActivityTest.ARTISTS[song], text(bar, R.id.tvSongArtistPlayer));
        assertEquals(COVERS[song], coverColor(bar, R.id.img_circle_player));
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** Playback goes on while the looper runs, so a position is right within 0.1 s. */
    private static void assertPosition(int expected, MediaPlayer player) {
        assertEquals(expected, player.getCurrentPosition(), 100);
    }

    private void assertPlayIcon(int drawable) {
        // Drawables do not compare by identity, so the test checks the resource that a background
        // was created from.
        assertEquals(drawable, shadowOf(activity.findViewById(R.id.playerPlay).getBackground()).getCreatedFromResId());
    }

    @Test
    public void tapOnARowPlaysItsSongInTheForeground() throws Exception {
        // Robolectric never shows the window; the bars are shown as a device's window shows them.
        for (LottieAnimationView bar : Arrays.asList(BtsMainFragment.lot1, BtsMainFragment.lot8)) {
            bar.getDrawable().setVisible(true, false);
        }
        // Row 1 is the second song, whose file is song2.mp3.
        tapRow(1);
        // Robolectric plays a looping animation only twice, so it is checked right away.
        assertTrue(BtsMainFragment.lot1.isAnimating() && BtsMainFragment.lot8.isAnimating());
        BtsMusicPlayService service = startRequestedService();

        assertTrue(BtsMusicPlayService.player.isPlaying());
        assertEquals(song("song2.mp3"), shadowOf(BtsMusicPlayService.player).getDataSource());
        View notification = notificationView(service);
        // The notification puts the artist in its title view and the song name in its message
        // view.
        assertEquals("Second Artist", text(notification, R.id.title));
        assertEquals("Second Song", text(notification, R.id.notifyMessage));
        Notification posted = shadowOf(service).getLastForegroundNotification();
        // Tapping the notification opens BtsMainActivity.
        assertEquals(BtsMainActivity.class.getName(), shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
        assertPlayerBarShows(1);

        // The progress loop is scheduled; one turn of it 12.5 s into the 65 s song. (Robolectric's
        // looper, idled, would run its 1 ms repeats without end.)
        assertTrue(BtsMainFragment.mHandler.hasCallbacks(BtsMainFragment.mUpdateTimeTask));
        shadowOf(BtsMusicPlayService.player).setCurrentPosition(12500);
        BtsMainFragment.mUpdateTimeTask.run();
        // Position 12500 counts as 12 whole seconds, and 12 of 65 is 18.46 %, so the bar shows 18.
        // The start label counts down: 65000 − 12500 = 52500 ms, shown as 0:52.
        assertEquals(18, BtsMainFragment.seekBar.getProgress());
        assertEquals("0:52", BtsMainFragment.tvStartDuration.getText().toString());
        assertEquals("1:05", BtsMainFragment.tvTotalDuration.getText().toString());
    }

    @Test
    public void everySecondTapShowsAnInterstitialAndTheNextOneIsLoaded() {
        final List<String> calls = new ArrayList<>();
        BtsMainFragment fragment = (BtsMainFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        // The fragment's static AdsManager is replaced by one that logs each LoadInt and
        // ShowInterstitial before doing its usual work, with the fragment as listener, so the
        // order of calls can be asserted.
        BtsMainFragment.adsManager = new AdsManager(activity, activity, fragment) {
            @Override
            public void LoadInt() {
                calls.add("load");
                super.LoadInt();
            }

            @Override
            public void ShowInterstitial(Activity activity) {
                calls.add("show");
                super.ShowInterstitial(activity);
            }
        };
        tapRow(0);
        // The first tap shows nothing; the fragment asks for an interstitial only on every second
        // tap.
        assertEquals(Collections.emptyList(), calls);
        // None is loaded yet: the show fails and the fragment loads one.
        tapRow(1);
        assertEquals(Arrays.asList("show", "load"), calls);
        // The third tap is odd again, so the list of calls stays the same.
        tapRow(2);
        // The loaded one is shown and dismissed, and the fragment loads the next.
        tapRow(0);
        // On tap four, ShowInterstitial finds the ad loaded after tap two and reports it
        // dismissed, and the fragment loads the next one.
        assertEquals(Arrays.asList("show", "load", "show", "load"), calls);
    }

    @Test
    public void playerBarControlsStopPlaySkipAndSeek() {
        tapRow(0);
        startRequestedService();
        MediaPlayer player = BtsMusicPlayService.player;
        View playerPlay = activity.findViewById(R.id.playerPlay);

        // Each seek completes before the next tap.
        click(R.id.playerForward);
        click(R.id.playerForward);
        assertEquals("10 seconds forward", ShadowToast.getTextOfLatestToast());
        click(R.id.playerBack);
        assertEquals("10 seconds back", ShadowToast.getTextOfLatestToast());
        // From 0 s, forward, forward, back gives 0 + 10 + 10 − 10 = 10 s.
        assertPosition(10000, player);

        // The service runs: the button stops, keeping the position, and plays from there again.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, BtsMusicPlayService.class);
        ActivityManager activityManager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // Listing the service among the running ones makes the play button take its
        // stop-and-resume branch.
        shadowOf(activityManager).setServices(Collections.singletonList(running));
        playerPlay.performClick();
        assertFalse(player.isPlaying());
        assertPlayIcon(R.drawable.ic_stop);
        playerPlay.performClick();
        assertTrue(player.isPlaying());
        assertPosition(10000, player);
        assertPlayIcon(R.drawable.ic_play);

        // Dragging the seek bar to the middle seeks the player there.
        SeekBar seekBar = activity.findViewById(R.id.seekBar);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seekBar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(seekBar);
        seekBar.setProgress(50);
        drag.onStopTrackingTouch(seekBar);
        shadowOf(getMainLooper()).idle();
        // Progress 50 of 65 s is 32.5 s, cut to whole seconds, so the player seeks to 32000 ms.
        assertPosition(32000, player);

        // The service does not run: the button starts it.
        shadowOf(activityManager).setServices(Collections.emptyList());
        playerPlay.performClick();
        // With no running service listed, the play button asks to start the service instead of
        // toggling the player.
        assertEquals(BtsMusicPlayService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    /** The runs of the progress loop that wait in the main looper's queue. */
    private static int pendingProgressLoops() {
        int count = 0;
        // Walks the queue's private linked list of pending messages by reflection, through
        // mMessages and each message's next field, and counts those whose callback is the progress
        // task.
        Message message = ReflectionHelpers.getField(getMainLooper().getQueue(), "mMessages");
        for (; message != null; message = ReflectionHelpers.getField(message, "next")) {
            if (message.getCallback() == BtsMainFragment.mUpdateTimeTask) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void oneProgressLoopRunsWhileTheScreenShowsAndNoneAfterItCloses() {
        tapRow(0);
        startRequestedService();
        tapRow(1);
        startRequestedService();
        // Two starts of playback leave one pending loop, so starting again does not add a second.
        assertEquals(1, pendingProgressLoops());

        ActivityController<BtsMainActivity> screen = Robolectric.buildActivity(BtsMainActivity.class).setup();
        // A second screen alongside the first still leaves a single loop.
        assertEquals(1, pendingProgressLoops());
        screen.pause().stop().destroy();
        // Destroying that screen removes the pending loop.
        assertEquals(0, pendingProgressLoops());
        // Back on the screen, the loop runs again.
        Robolectric.buildActivity(BtsMainActivity.class).setup();
        assertEquals(1, pendingProgressLoops());
    }

    @Test
    public void theNextSongPlaysOnCompletionUntilTheLast() throws Exception {
        List<MediaPlayer> created = new ArrayList<>();
        // Records every MediaPlayer made from here on, so the test can check below which ones were
        // released.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> created.add(player));
        tapRow(1);
        startRequestedService();
        // Completion of the song at index 1 moves RESUME_PATH to 2 and makes the app stop the
        // service and request a new start.
        shadowOf(BtsMusicPlayService.player).invokeCompletionListener();

        assertEquals(2, BtsMusicPlayService.RESUME_PATH);
        assertEquals(BtsMusicPlayService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        BtsMusicPlayService service = startRequestedService();
        assertTrue(BtsMusicPlayService.player.isPlaying());
        assertEquals(song("song3.mp3"), shadowOf(BtsMusicPlayService.player).getDataSource());
        assertEquals("Third Song", text(notificationView(service), R.id.notifyMessage));
        assertPlayerBarShows(2);
        // Each player that the service replaced is released.
        for (MediaPlayer player : created) {
            // Only the current player may still be STARTED; every earlier one must have reached
            // END, the state after release.
            assertEquals(player == BtsMusicPlayService.player ? ShadowMediaPlayer.State.STARTED : ShadowMediaPlayer.State.END,
                    shadowOf(player).getState());
        }

        // After the last song, playback ends.
        shadowOf(BtsMusicPlayService.player).invokeCompletionListener();
        // Index 2 is the last song, so its completion neither advances RESUME_PATH nor requests
        // another start.
        assertEquals(2, BtsMusicPlayService.RESUME_PATH);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void theNotificationsCloseButtonStopsPlaybackAndTheService() {
        tapRow(0);
        BtsMusicPlayService service = startRequestedService();

        // The close button is clicked on the applied notification view, as a user would press it
        // in the notification shade.
        notificationView(service).findViewById(R.id.btnCloseNotif).performClick();
        shadowOf(getMainLooper()).idle();

        // The player ends in IDLE rather than released, the service is stopped and the progress
        // loop is cancelled.
        assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(BtsMusicPlayService.player).getState());
        assertEquals(BtsMusicPlayService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(BtsMainFragment.mHandler.hasCallbacks(BtsMainFragment.mUpdateTimeTask));
    }

    @Test
    public void anIncomingCallStopsPlayback() {
        tapRow(0);
        startRequestedService();
        // Granting READ_PHONE_STATE lets the app watch the call state.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);

        // The broadcast is sent and the looper idled before the ringing state is set, so whatever
        // the app sets up on that broadcast is in place to hear the call.
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        shadowOf(getMainLooper()).idle();
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");

        assertFalse(BtsMusicPlayService.player.isPlaying());
    }
}
