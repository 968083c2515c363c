/*
 * Each test or run builds one Anfitrion, uses its helpers and calls cierra at the end. servicio
 * must run before any activity binds so that bindService finds the registered binder; taxista does
 * this itself. espera and confirma let the main looper run so that posted work and dialog clicks
 * take effect. sql and valor open a fresh Database each time to read or change the app's tables
 * directly.
 */
package com.norriria;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import com.norriria.activities.TaxistaActivity;
import com.norriria.clases.SmartViewPager;
import com.norriria.database.Database;
import com.norriria.services.TcpClientService;
import com.taxis.servidor.ServidorDespacho;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/**
 * La parte del sistema en una corrida bajo Robolectric: permisos, IMEI del equipo, el servidor
 * apuntado al despacho de stubs/ en este equipo, y TcpClientService creado con su binder entregado
 * a bindService.
 */
public class Anfitrion {
    /**
     * Installed as the phone's device id; InicioTest replaces it with a different value to get a
     * rejection.
     */
    public static final String IMEI = "356938035643809";

    /**
     * Robolectric's application, shared by every helper here.
     */
    public final Application app = RuntimeEnvironment.getApplication();
    public ServidorDespacho despacho;
    /**
     * Kept so cierra can destroy the service, and so taxista creates it only once.
     */
    private ServiceController<TcpClientService> servicio;

    /**
     * With conDespacho false, despacho stays null and cierra skips it.
     */
    public Anfitrion(boolean conDespacho) throws Exception {
        // Points the app's "servidor" preference at the loopback address where the stub server
        // listens; commit writes synchronously, before any activity reads it.
        app.getSharedPreferences("taxi", Context.MODE_PRIVATE).edit().putString("servidor", "127.0.0.1").commit();
        // Granting these up front keeps permission requests from interrupting the activities under
        // test.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(IMEI);
        LocationManager ubicacion = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Both providers are enabled so location code finds one available.
        shadowOf(ubicacion).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(ubicacion).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        if (conDespacho)
            despacho = new ServidorDespacho("stubs/taxistas.json");
    }

    public TcpClientService servicio() {
        // create runs only onCreate. The binder from onBind is then registered, so every
        // bindService for this component gets this same instance.
        servicio = Robolectric.buildService(TcpClientService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TcpClientService.class),
                servicio.get().onBind(null));
        return servicio.get();
    }

    /** Corre el hilo principal hasta que se cumple la condición (10 s a lo más). */
    public static boolean espera(Callable<Boolean> condicion) throws Exception {
        // 1000 rounds with a 10 ms sleep give about 10 s. The main looper idles before each check
        // so that posted callbacks, such as those from the socket thread, can run. Returns false
        // on timeout.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condicion.call())
                return true;
            Thread.sleep(10);
        }
        return false;
    }

    public ActivityController<TaxistaActivity> taxista() throws Exception {
        // The service must exist before setup, because TaxistaActivity binds to it during startup.
        if (servicio == null)
            servicio();
        final ActivityController<TaxistaActivity> taxista = Robolectric.buildActivity(TaxistaActivity.class).setup();
        // Advances the main looper 200 ms so delayed startup posts run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        return taxista;
    }

    public static Fragment pagina(TaxistaActivity taxista, int pagina) throws Exception {
        // Looks the fragment up by the pager's tag scheme; it is null if that page has not been
        // created.
        return ((SmartViewPager) taxista.findViewById(R.id.pager)).getActiveFragment(taxista.getSupportFragmentManager(), pagina);
    }

    /** Acepta el último diálogo que se mostró. */
    public static void confirma() {
        // Idles first so a dialog posted just before is shown, then again so the click's effects
        // run; the latest dialog must be a support AlertDialog or the cast fails.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public void sql(String sql, Object... valores) {
        // Each call opens and closes its own helper, so nothing stays open between calls.
        Database db = new Database(app);
        db.getWritableDatabase().execSQL(sql, valores);
        db.close();
    }

    /** Primer valor de la consulta, o null si no hay renglón. */
    public String valor(String consulta) {
        Database db = new Database(app);
        Cursor c = db.getReadableDatabase().rawQuery(consulta, null);
        // null when the query returns no row; a SQL NULL in the first column is also returned as
        // null.
        String valor = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        db.close();
        return valor;
    }

    /**
     * Destroys the service before closing the stub server.
     */
    public void cierra() throws Exception {
        if (servicio != null)
            servicio.destroy();
        if (despacho != null)
            despacho.cierra();
    }
}
