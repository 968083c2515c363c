package com.norriria;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.norriria.services.TcpClientService;
import com.taxis.servidor.ServidorDespacho;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * La parte del sistema en una corrida bajo Robolectric: permisos, IMEI del equipo, el servidor
 * apuntado al despacho de stubs/ en este equipo, y TcpClientService creado con su binder entregado
 * a bindService.
 */
public class Anfitrion {
    public static final String IMEI = "356938035643809";

    public final Application app = RuntimeEnvironment.getApplication();
    public ServidorDespacho despacho;
    private ServiceController<TcpClientService> servicio;

    public Anfitrion(boolean conDespacho) throws Exception {
        app.getSharedPreferences("taxi", Context.MODE_PRIVATE).edit().putString("servidor", "127.0.0.1").commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(IMEI);
        LocationManager ubicacion = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(ubicacion).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(ubicacion).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        if (conDespacho)
            despacho = new ServidorDespacho("stubs/taxistas.json");
    }

    public TcpClientService servicio() {
        servicio = Robolectric.buildService(TcpClientService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TcpClientService.class),
                servicio.get().onBind(null));
        return servicio.get();
    }

    /** Corre el hilo principal hasta que se cumple la condición (10 s a lo más). */
    public static boolean espera(Callable<Boolean> condicion) throws Exception {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condicion.call())
                return true;
            Thread.sleep(10);
        }
        return false;
    }

    public void cierra() throws Exception {
        if (servicio != null)
            servicio.destroy();
        if (despacho != null)
            despacho.cierra();
    }
}
