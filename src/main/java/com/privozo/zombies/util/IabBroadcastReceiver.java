/*
 * Turns every broadcast it receives into one no-argument call on the listener given at
 * construction. It reads neither the context nor the intent, so the action it reacts to is set
 * only by the filter it is registered with.
 */
package com.privozo.zombies.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the Play Store's purchases-updated broadcast and tells the listener, so that the app
 * can query its inventory again.
 */
public class IabBroadcastReceiver extends BroadcastReceiver {

    public interface IabBroadcastListener {
        void receivedBroadcast();
    }

    private final IabBroadcastListener mListener;

    public IabBroadcastReceiver(IabBroadcastListener listener) {
        mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (mListener != null) {
            mListener.receivedBroadcast();
        }
    }
}
