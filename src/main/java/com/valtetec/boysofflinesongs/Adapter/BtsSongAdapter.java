/*
 * Lists bundled songs in a RecyclerView, starts playback when a row is tapped, and lets a row's
 * set-as icon install the song as alarm, notification or ringtone. Each row reads the same index
 * from the parallel static lists in BtsDataModel, and its length is set by songPathName. A tap
 * stops and releases the static player in BtsMusicPlayService, records the chosen file in
 * songPath, then restarts the service and updates the player views in BtsMainFragment. The set-as
 * flow checks the Android version, then the write-settings and storage permissions, before showing
 * a context menu whose item index picks the type number passed to BtsRingtonesManager. The adapter
 * fields that point at row views are reassigned on every holder creation and bind, so they always
 * refer to the row last touched.
 */
package com.valtetec.boysofflinesongs.Adapter;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.valtetec.boysofflinesongs.Activities.BtsMainActivity;
import com.valtetec.boysofflinesongs.AdsManager;
import com.valtetec.boysofflinesongs.Fragments.BtsMainFragment;
import com.valtetec.boysofflinesongs.Models.BtsDataModel;
import com.valtetec.boysofflinesongs.R;
import com.valtetec.boysofflinesongs.Services.BtsMusicPlayService;
import com.valtetec.boysofflinesongs.Utils.BtsRingtonesManager;
import com.mikhaellopez.circularimageview.CircularImageView;
import com.yalantis.contextmenu.lib.ContextMenuDialogFragment;
import com.yalantis.contextmenu.lib.MenuObject;
import com.yalantis.contextmenu.lib.MenuParams;
import com.yalantis.contextmenu.lib.interfaces.OnMenuItemClickListener;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class BtsSongAdapter extends RecyclerView.Adapter<BtsSongAdapter.SongHolder> {
    /**
     * Shared by every row: the holder constructor and onBindViewHolder both reassign these, and
     * setdata and SetBitmapImage write through them, so they must be set for a row before setdata
     * runs for it.
     */
    TextView tvSongDuration;
    TextView tvTitleSong;
    TextView tvSongArtist;
    ImageView imgSetAs;
    CircularImageView img_circle;
    /**
     * Counts row taps between interstitials; it resets to 0 after reaching 2, so it stays far
     * below the byte range.
     */
    byte adCount;
    LayoutInflater layoutInflater;
    Context context;
    /**
     * Holds the asset name of the tapped song with its ".mp3" suffix, for example "abc" becomes
     * "abc.mp3"; it is written before the service is started so the new value is in place when the
     * service starts.
     */
    public static String songPath = "";

    /**
     * Builds the three set-as entries; the add order alarm, notification, ringtone makes them menu
     * indices 0, 1 and 2, which the click handlers map to type numbers 3, 2 and 1.
     */
    private List<MenuObject> getMenuObjects() {
        List<MenuObject> menuObjects = new ArrayList<>();
        MenuObject ringtone = new MenuObject(context.getResources().getString(R.string.set_ringtone));
        ringtone.setResource(R.drawable.vec_ring);
        ringtone.setBgColor(context.getResources().getColor(R.color.colorPrimary));
        ringtone.setDividerColor(R.color.white);
        MenuObject notification = new MenuObject(context.getResources().getString(R.string.set_as_notif));
        notification.setBgColor(context.getResources().getColor(R.color.colorPrimary));
        notification.setResource(R.drawable.vec_notify);
        notification.setDividerColor(R.color.white);
        MenuObject alarm = new MenuObject(context.getResources().getString(R.string.set_alarm));
        alarm.setBgColor(context.getResources().getColor(R.color.colorPrimary));
        alarm.setResource(R.drawable.vec_alarm);
        alarm.setDividerColor(R.color.white);
        menuObjects.add(alarm);
        menuObjects.add(notification);
        menuObjects.add(ringtone);
        return menuObjects;
    }
    /**
     * Reports whether the app may change system settings: from Marshmallow on, this is the special
     * Settings.System.canWrite grant; earlier versions use an ordinary permission check.
     */
    public static boolean WriteSettingsCheck(Activity activity) {
        boolean permission = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permission = Settings.System.canWrite(activity);
        } else {
            permission = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_SETTINGS) == PackageManager.PERMISSION_GRANTED;
        }
        return permission;
    }
    /**
     * The context is cast to Activity in the click handlers, so it must be an Activity or those
     * casts throw.
     */
    public BtsSongAdapter (Context context) {
        layoutInflater = LayoutInflater.from(context);
        this.context = context;

    }
    @NonNull
    @Override
    public SongHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = layoutInflater.inflate(R.layout.btsrecyview_design, parent, false);
        return new SongHolder(view, viewType);
    }
    @Override
    public void onBindViewHolder(@NonNull SongHolder holder, final int position) {
        // Points the adapter fields at this holder's views, so a row bound again without a new
        // holder fills its own views.
        tvTitleSong = holder.itemView.findViewById(R.id.tvTitleSong);
        tvSongArtist = holder.itemView.findViewById(R.id.tvSongArtist);
        tvSongDuration = holder.itemView.findViewById(R.id.tvSongDuration);
        img_circle = holder.itemView.findViewById(R.id.img_circle);
        // setdata writes through the fields just assigned, so these assignments must come first.
        setdata(position);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    // Example: the first tap makes adCount 1 and shows nothing; the second makes
                    // it 2, shows an interstitial if ads are on, and resets it to 0.
                    adCount++;
                    if (adCount >= 2) {
                        if (AdsManager.OnOff == 1) {
                            BtsMainFragment.adsManager.ShowInterstitial((Activity) context);
                        }
                        adCount = 0;
                    }
                    // The previous player is stopped only if it is playing, which is also the only
                    // case that pauses the animation; it is released in every case so its native
                    // resources are freed before a new song starts.
                    if (BtsMusicPlayService.player != null) {
                        if (BtsMusicPlayService.player.isPlaying()) {
                            BtsMusicPlayService.player.stop();
                            BtsMainFragment.PauseAnimation();
                        }
                        BtsMusicPlayService.player.release();
                    }


                    songPath = BtsDataModel.songPathName.get(position) + ".mp3";
                    // The index is stored on the service so it knows which entry of the data lists
                    // is current.
                    BtsMusicPlayService.RESUME_PATH = position;
                    Intent intent = new Intent(context, BtsMusicPlayService.class);
                    // Stopping first tears down any running instance so the next start creates it
                    // afresh for the new song; from Oreo on, a service that will run in the
                    // foreground has to be started with startForegroundService.
                    context.stopService(intent);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        ContextCompat.startForegroundService(context, intent);
                    } else {
                        context.startService(intent);

                    }
                    // The shared player bar in the main fragment is refreshed from the same index
                    // as the row, so it shows the tapped song's artist, title and cover.
                    BtsMainFragment.tvSongArtistPlayer.setText(BtsDataModel.songArtist.get(position));
                    BtsMainFragment.tvTitleSongPlayer.setText(BtsDataModel.songName.get(position));
                    SetPlayerImage(position);
                    BtsMainFragment.PlayAnimation();

            }
        });
    }
    @Override
    public int getItemCount() {
        // The row count comes from songPathName alone, so songName, songArtist and
        // songImagePathName need at least as many entries or binding throws.
        Log.i("TAGSIZE", String.valueOf(BtsDataModel.songPathName.size()));
        return BtsDataModel.songPathName.size();
    }

    @Override
    public long getItemId(int position) {
        // Item ids are just positions.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Giving every position its own view type means RecyclerView only reuses a holder for the
        // same position, which keeps the song index captured in the SongHolder constructor in line
        // with the row it shows.
        return position;
    }
    /**
     * Row holder that finds the row's views and wires the set-as icon; songPosition stays fixed
     * for the holder's life and is captured by the menu listeners below.
     */
    class SongHolder extends RecyclerView.ViewHolder {


        public SongHolder(View itemView, final int songPosition) {
            super(itemView);
            tvSongDuration = itemView.findViewById(R.id.tvSongDuration);
            tvSongArtist = itemView.findViewById(R.id.tvSongArtist);
            tvTitleSong = itemView.findViewById(R.id.tvTitleSong);
            imgSetAs = itemView.findViewById(R.id.imgSetAs);
            img_circle = itemView.findViewById(R.id.img_circle);
            imgSetAs.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // From Android 11 on, the feature is refused with a toast and nothing else
                    // runs.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        Toast.makeText(context, "Unfortunately, Android 11 and higher versions do not support this feature.", Toast.LENGTH_LONG).show();
                    } else {
                        // Write-settings access is checked first; storage permissions are asked
                        // only once it is granted, and without it the dialog below opens the
                        // system screen to grant it.
                        if (WriteSettingsCheck((Activity) context)) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                // From Marshmallow on, storage access is a runtime grant, so both
                                // read and write must be held before the menu is shown; otherwise
                                // CheckPermission asks for them.
                                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                                        ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                                ) {
                                    MenuParams menuParams = new MenuParams();
                                    menuParams.setActionBarSize(180);
                                    menuParams.setMenuObjects(getMenuObjects());
                                    // Tapping outside the menu dismisses it.
                                    menuParams.setClosableOutside(true);
                                    final ContextMenuDialogFragment contextMenuDialogFragment = ContextMenuDialogFragment.newInstance(menuParams);
                                    // The menu is shown through the main activity's static
                                    // fragment manager, so that manager must be set before the
                                    // icon is tapped.
                                    contextMenuDialogFragment.show(BtsMainActivity.fragmentManager, ContextMenuDialogFragment.TAG);
                                    contextMenuDialogFragment.setItemClickListener(new OnMenuItemClickListener() {
                                        @Override
                                        public void onMenuItemClick(View clickedView, int position) {
                                            // In this branch any menu choice first shows an
                                            // interstitial when ads are on.
                                            if (AdsManager.OnOff == 1) {
                                                BtsMainFragment.adsManager.ShowInterstitial((Activity) context);
                                            }
                                            switch (position) {
                                                case 0:
                                                    try {
                                                        if (AdsManager.OnOff == 1) {
                                                            BtsMainFragment.adsManager.ShowInterstitial((Activity) context);
                                                        }
                                                        // Menu index 0 is the alarm entry and passes 3 to
                                                        // the ringtone manager, along with the asset name
                                                        // and display title at this holder's position.
                                                        BtsRingtonesManager.RingtoneManager((Activity) context, BtsDataModel.songPathName.get(songPosition), BtsDataModel.songName.get(songPosition), 3);
                                                    } catch (Exception e) {
                                                        Toast.makeText(context, context.getResources().getString(R.string.oops), Toast.LENGTH_LONG).show();
                                                    }
                                                    break;
                                                case 1:
                                                    try {
                                                        // Menu index 1 is the notification entry and passes
                                                        // 2.
                                                        BtsRingtonesManager.RingtoneManager((Activity) context, BtsDataModel.songPathName.get(songPosition), BtsDataModel.songName.get(songPosition), 2);
                                                    } catch (Exception e) {
                                                        Toast.makeText(context, context.getResources().getString(R.string.oops), Toast.LENGTH_LONG).show();
                                                    }
                                                    break;
                                                case 2:
                                                    try {
                                                        // Menu index 2 is the ringtone entry and passes 1;
                                                        // any exception from the call ends in the "oops"
                                                        // toast, as in the other cases.
                                                        BtsRingtonesManager.RingtoneManager(context, BtsDataModel.songPathName.get(songPosition), BtsDataModel.songName.get(songPosition), 1);
                                                    } catch (Exception e) {
                                                        Toast.makeText(context, contextMenuDialogFragment.getResources().getString(R.string.oops), Toast.LENGTH_LONG).show();
                                                    }
                                                    break;
                                            }
                                        }
                                    });
                                } else {
                                    CheckPermission((Activity) context);
                                }
                            } else {
                                // Before Marshmallow, storage permissions are granted at install,
                                // so the menu opens straight away and no interstitial is shown on
                                // selection.
                                MenuParams menuParams = new MenuParams();
                                menuParams.setActionBarSize(180);
                                menuParams.setMenuObjects(getMenuObjects());
                                menuParams.setClosableOutside(true);
                                final ContextMenuDialogFragment contextMenuDialogFragment = ContextMenuDialogFragment.newInstance(menuParams);
                                contextMenuDialogFragment.show(BtsMainActivity.fragmentManager, ContextMenuDialogFragment.TAG);
                                contextMenuDialogFragment.setItemClickListener(new OnMenuItemClickListener() {
                                    @Override
                                    public void onMenuItemClick(View clickedView, int position) {
                                        switch (position) {
                                            case 0:
                                                try {

                                                    BtsRingtonesManager.RingtoneManager(context, BtsDataModel.songPathName.get(songPosition), BtsDataModel.songName.get(songPosition), 3);
                                                } catch (Exception e) {
                                                    Toast.makeText(context, context.getResources().getString(R.string.oops), Toast.LENGTH_LONG).show();
                                                    // The exception message is logged here as well as
                                                    // shown through the toast.
                                                    Log.i("HATAA", String.valueOf(e.getMessage()));
                                                }
                                                break;
                                            case 1:
                                                try {
                                                    BtsRingtonesManager.RingtoneManager(context, BtsDataModel.songPathName.get(songPosition), BtsDataModel.songName.get(songPosition), 2);
                                                } catch (Exception e) {
                                                    Toast.makeText(context, context.getResources().getString(R.string.oops), Toast.LENGTH_LONG).show();
                                                }
                                                break;
                                            case 2:
                                                try {
                                                    BtsRingtonesManager.RingtoneManager(context, BtsDataModel.songPathName.get(songPosition), BtsDataModel.songName.get(songPosition), 1);
                                                } catch (Exception e) {
                                                    Toast.makeText(context, context.getResources().getString(R.string.oops), Toast.LENGTH_LONG).show();
                                                }
                                                break;
                                        }


                                    }
                                });
                            }
                        } else {
                            // Without write-settings access, a dialog explains it, and OK opens
                            // the system screen for this package where the user can allow
                            // modifying system settings.
                            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AlertDialogCustom));
                            builder.setMessage(context.getResources().getString(R.string.permission_title));
                            builder.setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // FLAG_ACTIVITY_NEW_TASK is added to the intent before it is
                                    // started from the stored context.
                                    final Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS).setData(Uri.parse("package:" + context.getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    context.startActivity(intent);
                                }
                            });
                            AlertDialog alert = builder.create();
                            alert.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
                            alert.show();

                        }
                    }
                }
            });

        }

        /**
         * Called only in the Marshmallow-and-later branch, where Activity.requestPermissions
         * exists; if any of the three permissions is missing, a dialog explains why and OK sends
         * the request, with code 21 passed back to the activity's permission result callback.
         */
        public void CheckPermission(final Activity activity) {
            final String[] permissions = {

                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_SETTINGS};

            //permission control
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_SETTINGS) != PackageManager.PERMISSION_GRANTED

            ) {
                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.AlertDialogCustom));
                builder.setMessage(activity.getResources().getString(R.string.read_write_permission));
                builder.setPositiveButton(activity.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.requestPermissions(permissions, 21);
                    }
                });
                AlertDialog alert = builder.create();
                alert.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
                alert.show();
            }
        }
    }
    /**
     * Works out a song's length on the main thread on every bind by preparing a throwaway
     * MediaPlayer on the asset; openFd only works for assets stored uncompressed in the APK.
     */
    public String GetSongDuration(String directory) {
        AssetFileDescriptor afd = null;
        try {
            afd = context.getAssets().openFd("song/"+directory);
        } catch (IOException e) {
            Log.i("HATA", e.toString() + "\n" + directory);
            e.printStackTrace();
        }
        MediaPlayer mp = new MediaPlayer();
        try {
            mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            mp.prepare();
            // The descriptor is closed only after prepare, because the player reads the file
            // through it until then.
            afd.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        int duration = mp.getDuration();
        // Released straight after reading the duration so each bind does not leave a native player
        // alive.
        mp.release();
        // Splits milliseconds into whole minutes and remaining seconds: 215000 ms gives 3 minutes
        // and 215 minus 180 equals 35 seconds, shown as "3:35".
        return String.format("%d:%02d", TimeUnit.MILLISECONDS.toMinutes(duration), TimeUnit.MILLISECONDS.toSeconds(duration) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration)));

    }
    /**
     * Decodes the row's cover from the assets image folder into img_circle, which must already
     * point at this row's view; a missing file is only logged.
     */
    public void SetBitmapImage(int pos) {
        try {
            InputStream inputStream = context.getAssets().open("image/" + BtsDataModel.songImagePathName.get(pos));
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            img_circle.setImageBitmap(bitmap);
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same decoding as SetBitmapImage, but the bitmap goes to the player bar's image in the main
     * fragment instead of the row.
     */
    private void SetPlayerImage(int pos) {
        try {
            InputStream inputStream = context.getAssets().open("image/" + BtsDataModel.songImagePathName.get(pos));
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            BtsMainFragment.img_circle_player.setImageBitmap(bitmap);
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the row views the adapter fields point at, taking the title, artist, duration and
     * cover for the same index from the parallel data lists.
     */
    public void setdata(int pos) {

        tvTitleSong.setText(BtsDataModel.songName.get(pos));
        tvSongArtist.setText(BtsDataModel.songArtist.get(pos));
        tvSongDuration.setText(GetSongDuration(BtsDataModel.songPathName.get(pos) + ".mp3"));
        SetBitmapImage(pos);


    }
}
