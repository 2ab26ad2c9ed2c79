package com.solbelix.jericho.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Base class for fragments with a broadcast receiver
 */
public abstract class BaseFragment extends Fragment {
    public static final String TAG = "BaseFragment";

    protected NetworkReceiver mBroadcastReceiver;

    /**
     * Register a broadcast receiver for given intents
     *
     * @param filters Intents to register
     */
    public void register(String... filters) {
        // Each call replaces mBroadcastReceiver. Only the last receiver is unregistered, so call
        // this once.
        IntentFilter filter = new IntentFilter();

        for (String string : filters) {
            filter.addAction(string);
        }
        mBroadcastReceiver = new NetworkReceiver();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBroadcastReceiver, filter);
    }

    /**
     * unregister an already registered broadcast receiver
     */
    public void unregister() {
        // Does nothing if register was never called.
        if (mBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBroadcastReceiver);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // After destruction, receive is no longer called for local broadcasts.
        unregister();
    }

    /**
     * Abstract method which will be called when a broadcast is received
     * @param context
     * @param intent
     */
    public abstract void receive(Context context, Intent intent);


    /**
     * Passes every matching local broadcast to the subclass's receive.
     */
    public class NetworkReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            receive(context, intent);
        }
    }
}
