/*
 * Plays one song from the app's assets as a foreground service. The index of the song in
 * BtsDataModel's parallel lists is held in the static RESUME_PATH, which callers set, and the
 * lists must be filled, before the service starts. Each start shows a notification with artist and
 * title, replaces the static player, plays the file and writes the song details into
 * BtsMainFragment's static views. When a song ends, the completion listener raises the index and
 * restarts the service, so onCreate and onStartCommand run again for the next song.
 */
package com.valtetec.boysofflinesongs.Services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.valtetec.boysofflinesongs.Activities.BtsMainActivity;
import com.valtetec.boysofflinesongs.Adapter.BtsSongAdapter;
import com.valtetec.boysofflinesongs.Fragments.BtsMainFragment;
import com.valtetec.boysofflinesongs.Models.BtsDataModel;
import com.valtetec.boysofflinesongs.R;
import com.valtetec.boysofflinesongs.Receivers.BtsStopServiceReceiver;

import java.io.IOException;
import java.io.InputStream;

public class BtsMusicPlayService extends Service {
    /**
     * Shared with the receivers, which stop it; startSong releases it and puts a new instance here
     * for each song.
     */
    public static MediaPlayer player;
    public static boolean firstStartService;
    /**
     * Index into the BtsDataModel lists of the song to play; the lists must hold an entry at this
     * index, or the get calls throw IndexOutOfBoundsException.
     */
    public static int RESUME_PATH;

    @Override
    public void onCreate() {
        firstStartService = true;
        // From Android O on, a service started with startForegroundService must soon call
        // startForeground, so the notification is posted here as well as in onStartCommand.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startMyOwnForeground();
        }
        // The player of the last start, if any, is released before it is replaced.
        if (player != null) {
            player.release();
        }
        player = new MediaPlayer();

        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void startMyOwnForeground() {
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        RemoteViews customNotificationLayout = new RemoteViews(
                getPackageName(), R.layout.btscustom_notify);
        customNotificationLayout.setImageViewResource(R.id.image, R.mipmap.ic_launcher_round);
        customNotificationLayout.setTextViewText(R.id.title, BtsDataModel.songArtist.get(RESUME_PATH));
        customNotificationLayout.setTextViewText(R.id.notifyMessage, BtsDataModel.songName.get(RESUME_PATH));
        // The close button sends a broadcast to BtsStopServiceReceiver; tapping the rest of the
        // notification opens BtsMainActivity through the task stack built below.
        customNotificationLayout.setOnClickPendingIntent(R.id.btnCloseNotif, PendingIntent.getBroadcast(this,
                0, new Intent(this, BtsStopServiceReceiver.class), PendingIntent.FLAG_IMMUTABLE));
        Intent intent = new Intent(this, BtsMainActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addNextIntent(intent);

        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(
                0,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        String NOTIFICATION_CHANNEL_ID = "Music Play";
        String channelName = "Music Play ";
        // Sound and vibration are switched off both on the channel and on the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_HIGH);
            chan.setLightColor(Color.BLACK);
            chan.enableLights(true);
            chan.setVibrationPattern(null);
            chan.setSound(null, null);
            notificationManager.createNotificationChannel(chan);
        }
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);

        Notification notification = notificationBuilder.setOngoing(true)
                .setSmallIcon(R.mipmap.ic_launcher_round)
                .setAutoCancel(true)
                .setCustomContentView(customNotificationLayout)
                .setVibrate(null)
                .setSound(null)
                .setDefaults(-16777216)
                .setContentIntent(resultPendingIntent)
                .build();

        // 45 is the notification id; each start posts under the same id, so the notification shows
        // the current song.
        startForeground(45, notification);
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        startMyOwnForeground();
        try {
            // Any exception here, including an index out of range or a NullPointerException from
            // startSong when openFd failed, makes it retry with BtsSongAdapter.songPath as the
            // file name.
            startSong(BtsDataModel.songPathName.get(RESUME_PATH) + ".mp3");
        } catch (Exception e) {
            startSong(BtsSongAdapter.songPath);
        }
        BtsMainFragment.tvSongArtistPlayer.setText(BtsDataModel.songArtist.get(RESUME_PATH));
        BtsMainFragment.tvTitleSongPlayer.setText(BtsDataModel.songName.get(RESUME_PATH));
        SetPlayerImage(RESUME_PATH);
        // The listener is attached after startSong because startSong swaps in a new player; a
        // listener set earlier would stay on the released instance.
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // With five songs, when index 3 ends, index 4 plays next; when index 4 ends,
                // nothing is started and playback stops.
                if (RESUME_PATH < BtsDataModel.songPathName.size() - 1) {
                    RESUME_PATH = RESUME_PATH + 1;
                    Intent serviceIntent = new Intent(getApplicationContext(), BtsMusicPlayService.class);
                    // Stopping and then starting the service sends the new index through onCreate
                    // and onStartCommand; the foreground variant is needed from Android O on.
                    stopService(serviceIntent);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        ContextCompat.startForegroundService(getApplicationContext(), serviceIntent);
                    } else {
                        startService(serviceIntent);
                    }
                }
            }
        });
        BtsMainFragment.updateProgressBar();
        // The system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    /**
     * Decodes image/<name> from assets into the fragment's round player image; on an I/O error the
     * previous image stays.
     */
    private void SetPlayerImage(int i) {
        try {
            InputStream ims = getAssets().open("image/" + BtsDataModel.songImagePathName.get(i));
            Bitmap bitmap = BitmapFactory.decodeStream(ims);
            BtsMainFragment.img_circle_player.setImageBitmap(bitmap);
            ims.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * fileName is a file name under the song/ asset folder. openFd only works for assets stored
     * uncompressed. The static player is released and replaced by a new instance, and prepare()
     * blocks until the file is ready.
     */
    private void startSong(String fileName) {
        AssetFileDescriptor afd = null;
        try {
            afd = getAssets().openFd("song/" + fileName);
        } catch (IOException e) {
            e.printStackTrace();
        }
        player.release();
        player = new MediaPlayer();
        try {
            // An asset descriptor can point inside the package file, so its start offset and
            // length select the song bytes.
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            player.prepare();
            afd.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        player.start();
    }
}
