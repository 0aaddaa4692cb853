/*
 * Builds the main screen: a vertical song list plus a mini-player whose buttons, seek bar, labels,
 * cover and eight Lottie animations mirror the static player held by BtsMusicPlayService. The play
 * button either starts that service or, once it runs, stops and re-prepares the player, keeping
 * the position in pausedPosition. A static Runnable posted on a static Handler refreshes the seek
 * bar and time labels. updateProgressBar starts that loop, and seek-bar touches and onDestroyView
 * remove it. Widgets sit in static fields so the static methods can reach them, which means
 * onCreateView must bind them before those methods run.
 */
package com.valtetec.boysofflinesongs.Fragments;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.valtetec.boysofflinesongs.Adapter.BtsSongAdapter;
import com.valtetec.boysofflinesongs.AdsManager;
import com.valtetec.boysofflinesongs.AdsManagerListener;
import com.valtetec.boysofflinesongs.Models.BtsDataModel;
import com.valtetec.boysofflinesongs.R;
import com.valtetec.boysofflinesongs.Services.BtsMusicPlayService;
import com.valtetec.boysofflinesongs.Utils.BtsUtilities;
import com.mikhaellopez.circularimageview.CircularImageView;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;

import static com.valtetec.boysofflinesongs.Services.BtsMusicPlayService.RESUME_PATH;
import static com.valtetec.boysofflinesongs.Services.BtsMusicPlayService.player;

public class BtsMainFragment extends Fragment implements AdsManagerListener {

    RecyclerView recyclerView;
    /**
     * Public static and set in onCreateView; SetPlayerImage writes the cover bitmap into it.
     */
    public static CircularImageView img_circle_player;
    Button playerPlay, playerForward, playerBack;
    public static TextView tvTitleSongPlayer, tvSongArtistPlayer, tvTotalDuration, tvStartDuration;
    /**
     * The eight animations that PauseAnimation and PlayAnimation switch together; they stay null
     * until onCreateView binds them.
     */
    public static LottieAnimationView lot1, lot2, lot3, lot4, lot5, lot6, lot7, lot8;
    public static SeekBar seekBar;
    /**
     * One handler shared by every instance; it carries mUpdateTimeTask.
     */
    public static Handler mHandler = new Handler();
    /**
     * Replaced in each onCreateView with this fragment as listener, so the newest instance
     * receives the ad callbacks.
     */
    public static AdsManager adsManager;
    /**
     * The playback position in milliseconds where the player was stopped.
     */
    public static int pausedPosition;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.btsfragment_main, container, false);
        adsManager = new AdsManager(getContext(), getActivity(), this);
        // The interstitial is requested only while the static AdsManager.OnOff flag equals 1.
        if (AdsManager.OnOff == 1)
        {
            adsManager.LoadInt();
        }

        recyclerView = view.findViewById(R.id.recylerview);
        lot1 = view.findViewById(R.id.lot1);
        lot2 = view.findViewById(R.id.lot2);
        lot3 = view.findViewById(R.id.lot3);
        lot4 = view.findViewById(R.id.lot4);
        lot5 = view.findViewById(R.id.lot5);
        lot6 = view.findViewById(R.id.lot6);
        lot7 = view.findViewById(R.id.lot7);
        lot8 = view.findViewById(R.id.lot8);
        seekBar = view.findViewById(R.id.seekBar);
        tvTotalDuration = view.findViewById(R.id.tvTotalDuration);
        tvStartDuration = view.findViewById(R.id.tvStartDuration);

        BtsSongAdapter songAdapter = new BtsSongAdapter(getActivity());

        recyclerView.setAdapter(songAdapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        tvSongArtistPlayer = view.findViewById(R.id.tvSongArtistPlayer);
        tvTitleSongPlayer = view.findViewById(R.id.tvTitleSongPlayer);
        playerPlay = view.findViewById(R.id.playerPlay);
        playerForward = view.findViewById(R.id.playerForward);
        playerBack = view.findViewById(R.id.playerBack);
        img_circle_player = view.findViewById(R.id.img_circle_player);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Grabbing the thumb while the player is not playing prepares and starts it again,
                // so the seek made on release lands in a running track. The ic_play icon is set in
                // both cases.
                if (player != null) {
                    playerPlay.setBackground(getResources().getDrawable(R.drawable.ic_play));
                    if (!player.isPlaying()) {
                        try {
                            player.prepare();
                            playerPlay.setBackground(getResources().getDrawable(R.drawable.ic_play));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        player.start();
                    }
                }
                // The refresh loop is paused during the drag so it does not move the thumb under
                // the user's finger.
                mHandler.removeCallbacks(mUpdateTimeTask);
                Log.i("SEEKBAR","OnstartTouching");
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mHandler.removeCallbacks(mUpdateTimeTask);
                Log.i("SEEKBAR","onStopTrackingTouch");
                if (player != null) {
                    int totalDuration = player.getDuration();
                    // The seek happens only on release: BtsUtilities converts the bar's progress
                    // back into a position within totalDuration.
                    int currentPosition = BtsUtilities.progressToTimer(seekBar.getProgress(), totalDuration);
                    player.seekTo(currentPosition);
                    Log.i("SEEKBAR",""+BtsUtilities.milliSecondsToTimer(currentPosition));
                }
                // The loop is restarted even when player is null. Its first run then throws before
                // reposting, so it stops by itself.
                updateProgressBar();
            }
        });

        playerBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps 10000 ms, ten seconds, back from the current position. There is no null
                // check on player here.
                player.seekTo(player.getCurrentPosition() - 10000);
                Toast.makeText(getActivity(), getResources().getString(R.string.on_second_backward), Toast.LENGTH_SHORT).show();
            }
        });

        playerForward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps 10000 ms forward from the current position.
                player.seekTo(player.getCurrentPosition() + 10000);
                Toast.makeText(getActivity(), getResources().getString(R.string.on_second_forward), Toast.LENGTH_SHORT).show();
            }
        });

        playerPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent serviceIntent = new Intent(getActivity(), BtsMusicPlayService.class);
                // The path depends on whether isMyServiceRunning finds the service among the
                // running services.
                if (isMyServiceRunning(BtsMusicPlayService.class)) {
                    if (player != null) {
                        playerPlay.setBackground(getResources().getDrawable(R.drawable.ic_stop));
                        if (player.isPlaying()) {
                            PauseAnimation();
                            // stop leaves the MediaPlayer in its Stopped state, and it must be
                            // prepared again before start. The position is therefore saved first,
                            // for the later seek.
                            pausedPosition = player.getCurrentPosition();
                            player.stop();
                        } else {
                            try {
                                player.prepare();
                                playerPlay.setBackground(getResources().getDrawable(R.drawable.ic_play));
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            PlayAnimation();
                            player.start();
                            // The bar is moved to the saved position before the seek, so it shows
                            // the resume point straight away.
                            seekBar.setProgress(BtsUtilities.getProgressPercentage(pausedPosition, player.getDuration()));
                            player.seekTo(pausedPosition);
                        }
                    }
                } else {
                    PlayAnimation();
                    // From Android O on, a service started this way must be a foreground service,
                    // so startForegroundService is used there.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        ContextCompat.startForegroundService(getActivity(), serviceIntent);
                        playerPlay.setBackground(getResources().getDrawable(R.drawable.ic_play));
                    } else {
                        getActivity().startService(serviceIntent);
                        playerPlay.setBackground(getResources().getDrawable(R.drawable.ic_play));
                    }
                }
            }
        });
        try {
            // RESUME_PATH indexes the parallel lists in BtsDataModel, restoring the last song's
            // artist, title and cover when the view is rebuilt. Any exception here, such as an
            // index out of range, is caught and ignored, and the layout defaults remain.
            tvSongArtistPlayer.setText(BtsDataModel.songArtist.get(RESUME_PATH));
            tvTitleSongPlayer.setText(BtsDataModel.songName.get(RESUME_PATH));
            SetPlayerImage(RESUME_PATH);
            if (player != null) {
                // Starts again the refresh loop that onDestroyView removed.
                updateProgressBar();
                // The icons follow the same convention as the play button: ic_play while playing
                // and ic_stop while stopped.
                if (player.isPlaying()) {

                    PlayAnimation();
                    playerPlay.setBackground(getResources().getDrawable(R.drawable.ic_play));
                } else {
                    PauseAnimation();
                    playerPlay.setBackground(getResources().getDrawable(R.drawable.ic_stop));
                }
            }
        } catch (Exception e) {
        }
        return view;
    }
    /**
     * Walks every service that ActivityManager reports and compares full class names. It returns
     * true on the first match.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
    /**
     * Static, so the lot fields must already be bound; before onCreateView each call hits a null
     * field.
     */
    public static void PauseAnimation() {
        lot1.pauseAnimation();
        lot2.pauseAnimation();
        lot3.pauseAnimation();
        lot4.pauseAnimation();
        lot5.pauseAnimation();
        lot6.pauseAnimation();
        lot7.pauseAnimation();
        lot8.pauseAnimation();
    }
    public static void PlayAnimation() {
        lot1.playAnimation();
        lot2.playAnimation();
        lot3.playAnimation();
        lot4.playAnimation();
        lot5.playAnimation();
        lot6.playAnimation();
        lot7.playAnimation();
        lot8.playAnimation();
    }
    /**
     * Opens the asset "image/" plus the file name stored at position in songImagePathName. On an
     * IOException the trace is printed and the previous image stays.
     */
    private void SetPlayerImage(int position) {
        InputStream inputStream;
        try {
            inputStream = getContext().getAssets().open("image/" + BtsDataModel.songImagePathName.get(position));
            Bitmap image = BitmapFactory.decodeStream(inputStream);
            img_circle_player.setImageBitmap(image);
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    public static void updateProgressBar() {
        // The first refresh runs 100 ms after this call. A pending one is removed first, so each
        // song start keeps a single refresh loop.
        mHandler.removeCallbacks(mUpdateTimeTask);
        mHandler.postDelayed(mUpdateTimeTask, 100);
    }
    // Refreshes the seek bar and the time labels from the player, then reschedules itself.
    public static Runnable mUpdateTimeTask = new Runnable() {
        public void run() {
            try {
                // A null player throws here, before the repost below, which ends the loop. An
                // exception raised after the repost leaves the loop running.
                long totalDuration = player.getDuration();
                int progress = BtsUtilities.getProgressPercentage(player.getCurrentPosition(), totalDuration);
                seekBar.setProgress(progress);
                // Reposting 1 ms later keeps the task running until removeCallbacks is called.
                mHandler.postDelayed(this, 1);
                // The start label shows the time left, duration minus position. For example,
                // 180000 − 45000 = 135000 ms.
                tvStartDuration.setText(BtsUtilities.milliSecondsToTimer(player.getDuration() - player.getCurrentPosition()));
                tvTotalDuration.setText(BtsUtilities.milliSecondsToTimer(player.getDuration()));

            } catch (Exception e) {
            }
        }
    };
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The refresh loop writes into this view's widgets, so it stops with the view.
        mHandler.removeCallbacks(mUpdateTimeTask);
    }
    /**
     * The ad callbacks left empty need no action on this screen.
     */
    @Override
    public void onIntAdLoaded() {
    }
    @Override
    public void onIntInterstitialDismissed() {
        // Requests a new interstitial once the shown one is dismissed, so another is ready for
        // next time.
        adsManager.LoadInt();
    }
    @Override
    public void onBanAdLoaded() {
    }
    @Override
    public void onNatAdLoaded() {
    }
    @Override
    public void onBanAdFailed() throws JSONException {
    }
    @Override
    public void onNatAdFailed() {
    }
    @Override
    public void onIntAdFailed() {
    }
    @Override
    public void onIntInterstitialFailed() {
        // Retries loading the interstitial when showing it fails.
        adsManager.LoadInt();
    }
}
