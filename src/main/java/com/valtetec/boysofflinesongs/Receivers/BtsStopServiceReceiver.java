/*
 * Handles the close button of the playback notification: it stops and resets the shared player,
 * removes the fragment's pending progress-update task so it no longer runs, and then stops
 * BtsMusicPlayService.
 */
package com.valtetec.boysofflinesongs.Receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valtetec.boysofflinesongs.Fragments.BtsMainFragment;
import com.valtetec.boysofflinesongs.Services.BtsMusicPlayService;

public class BtsStopServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        BtsMusicPlayService.player.stop();
        BtsMusicPlayService.player.reset();
        BtsMainFragment.mHandler.removeCallbacks(BtsMainFragment.mUpdateTimeTask);
        Intent stopIntent = new Intent(context.getApplicationContext(), BtsMusicPlayService.class);
        context.stopService(stopIntent);


    }
}
