package com.quavarex.e_shop;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receives the ".RestartFeroregroundService" broadcast that ForegroundService sends when it is
 * destroyed, and starts the service again.
 */
public class RestartFeroregroundService extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(RestartFeroregroundService.class.getSimpleName(), "onReceive");
        context.startService(new Intent(context, ForegroundService.class));
    }
}
