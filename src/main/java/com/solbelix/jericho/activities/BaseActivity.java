/*
 * Gives subclasses a local-broadcast hook: register() builds an IntentFilter from the given action
 * names and attaches an inner receiver that hands every matching Intent to the abstract receive().
 * onDestroy() detaches that receiver, so a subclass only calls register() and implements
 * receive().
 */
package com.solbelix.jericho.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;

public abstract class BaseActivity extends AppCompatActivity
{
    public static final String TAG = "BaseActivity";
    protected NetworkReceiver mBroadcastReceiver;

    public void register(final String... actions)
    {
        final IntentFilter filter = new IntentFilter();
        for (final String action : actions)
        {
            filter.addAction(action);
        }
        mBroadcastReceiver = new NetworkReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, filter);
    }

    public void unregister()
    {
        // The null check lets onDestroy() call this when register() was never called, without
        // passing null to the manager.
        if (mBroadcastReceiver != null)
        {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        unregister();
    }

    public abstract void receive(Context context, Intent intent);

    /**
     * Declared as an inner, non-static class so that onReceive can reach the enclosing activity's
     * receive().
     */
    public class NetworkReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            receive(context, intent);
        }
    }
}
