/*
 * Stops music playback when a call starts ringing: each broadcast it receives registers a
 * call-state listener with the TelephonyManager, and that listener stops the player shared by
 * BtsMusicPlayService.
 */
package com.valtetec.boysofflinesongs.Receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.valtetec.boysofflinesongs.Services.BtsMusicPlayService;

public class BtsPhoneStateReceiver extends BroadcastReceiver {

    TelephonyManager telManager;

    Context context;

    /**
     * The same listener object is registered on every onReceive; any exception from stop, such as
     * one from a player that is still null, is ignored.
     */
    private final  PhoneStateListener phoneListener = new PhoneStateListener(){
        public void onCallStateChanged(int state, String incomingNumber){
            switch (state){
                case TelephonyManager.CALL_STATE_RINGING:
                    // Incoming call
                    try{
                        BtsMusicPlayService.player.stop();
                    }catch (Exception ignored){

                    }
                  break;
            }
        }
    };

    @Override
    public void onReceive(Context context, Intent intent) {
     this.context = context;
     telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
     telManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);

    }
}
