/*
 * Receives a broadcast and only writes a debug log entry under the tag Taxi TCP Client, doing no
 * other work.
 */
package com.norriria.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class RastreosBroadcast extends BroadcastReceiver {

    @Override
    public void onReceive(Context contexto, Intent intent) {
        Log.d("Taxi TCP Client", "Se inicia el rastrea del GPS ...");
    }

}
