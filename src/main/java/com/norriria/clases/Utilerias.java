/*
 * Reads the phone's device id through TelephonyManager for the given Context, and offers a static
 * shortcut to String.format.
 */
package com.norriria.clases;

import android.content.Context;
import android.telephony.TelephonyManager;

public class Utilerias {
    private Context contexto;

    public Utilerias(Context _contexto) {
        this.contexto = _contexto;
    }

    /**
     * getDeviceId requires the READ_PHONE_STATE permission, which the tests grant.
     */
    public String getImei() {
        TelephonyManager telefono = (TelephonyManager) contexto.getSystemService(Context.TELEPHONY_SERVICE);
        return telefono.getDeviceId();
    }

    public static String StringFormat(String formato, Object... valores) {
        return String.format(formato, valores);
    }
}
