/*
 * Robolectric tests of the background link and of the helpers around it. The tests cover the TCP
 * service that stores each incoming dispatch package and confirms it, the GPS tracker and its rule
 * for choosing between fixes, the outgoing-package table, the Registry preferences wrapper and the
 * tracking broadcast receiver. Each test uses Anfitrion(false), driver 7 and a fresh database. A
 * test that needs a server creates a ServidorDespacho itself, either before or after the service
 * starts. hay() polls until a query returns a row, because packages are handled off the test
 * thread.
 */
package com.norriria.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import com.norriria.Anfitrion;
import com.norriria.R;
import com.norriria.clases.Registry;
import com.syrelio.database.DataBaseHelper;
import com.syrelio.database.TblPaquete;
import com.taxis.clases.PkgMessage;
import com.taxis.servidor.ServidorDespacho;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class EnlaceTest {
    private Anfitrion anfitrion;

    @Before
    public void prepara() throws Exception {
        anfitrion = new Anfitrion(false);
        anfitrion.app.getSharedPreferences("taxi", 0).edit().putInt("idtaxista", 7).commit();
    }

    @After
    public void cierra() throws Exception {
        anfitrion.cierra();
    }

    /**
     * Polls through Anfitrion.espera until the query yields a value, and returns whether it did.
     */
    private boolean hay(final String consulta) throws Exception {
        return Anfitrion.espera(new Callable<Boolean>() {
            public Boolean call() {
                return anfitrion.valor(consulta) != null;
            }
        });
    }

    @Test
    public void elServicioGuardaYConfirmaCadaPaqueteYSinPantallaAvisaConNotificacion() throws Exception {
        // The server is created and given service 10 for driver 7 before the service starts, so it
        // is waiting when the link comes up.
        anfitrion.despacho = new ServidorDespacho("stubs/taxistas.json");
        anfitrion.despacho.agregaServicio(7, new JSONObject("{idservicio: 10, numero: '555', nombre: 'Ana', calle: 'Juárez',"
                + " colonia: 'Centro', referencia: '', destino: '', asociado: '', autorizo: '', solicito: '', estatus: 'A',"
                + " latitud: null, longitud: null, idcliente: 5}"));
        // The service resets "arrancando" to 0 as it starts, and the pending service 10 is stored
        // with status A.
        anfitrion.app.getSharedPreferences("taxi", 0).edit().putInt("arrancando", 1).commit();
        anfitrion.servicio();
        assertEquals(0, anfitrion.app.getSharedPreferences("taxi", 0).getInt("arrancando", 1));
        assertTrue(hay("select NOMBRE from services where IDSERVICIO = 10 and ESTATUS = 'A'"));

        // An "E" offer is stored with status U and its direccion in CALLE.
        anfitrion.despacho.envia(7, "E", "{idservicio: 11, latitud: 19.4, longitud: -99.1, direccion: 'Reforma 1', colonia: 'Juárez'}");
        assertTrue(hay("select 1 from services where IDSERVICIO = 11 and ESTATUS = 'U' and CALLE = 'Reforma 1'"));
        // A "V" service arrives with no screen open, so the user is told through notification 0,
        // titled txt_new_service.
        anfitrion.despacho.envia(7, "V", "{idservicio: 12, numero: '555', nombre: 'Eva', calle: 'Hidalgo', colonia: 'Norte',"
                + " referencia: '', destino: '', asociado: '', autorizo: '', solicito: '', latitud: null, longitud: null, idcliente: 6}");
        assertTrue(hay("select 1 from services where IDSERVICIO = 12 and ESTATUS = 'A'"));
        NotificationManager avisos = (NotificationManager) anfitrion.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(anfitrion.app.getString(R.string.txt_new_service),
                shadowOf(avisos).getNotification(0).extras.getString("android.title"));
        // "I" updates the address of 12, "G" sets 11 to X, and "H" stores an unread chat message
        // (LEIDO 'N').
        anfitrion.despacho.envia(7, "I", "{idservicio: 12, nombre: 'Eva', calle: 'Morelos', colonia: 'Sur', referencia: '', destino: ''}");
        assertTrue(hay("select 1 from services where IDSERVICIO = 12 and CALLE = 'Morelos'"));
        anfitrion.despacho.envia(7, "G", "{idservicio: 11}");
        assertTrue(hay("select 1 from services where IDSERVICIO = 11 and ESTATUS = 'X'"));
        anfitrion.despacho.envia(7, "H", "{idservicio: 12, mensaje: 'Ya salgo'}");
        assertTrue(hay("select 1 from chat where IDSERVICIO = 12 and MESSAGE = 'Ya salgo' and LEIDO = 'N'"));

        // Six "R" confirmations with ids 1 to 6 in order: one for service 10 and one each for E,
        // V, I, G and H. Exactly one "BB" from driver 7 is also present; the zero timeout only
        // checks what has already arrived.
        for (int id = 1; id <= 6; id++)
            assertEquals(id, anfitrion.despacho.espera("R", id, 5000).getId());
        assertEquals(7, anfitrion.despacho.espera("BB", 1, 0).getIdusuario());
        assertNull(anfitrion.despacho.espera("BB", 2, 0));
    }

    @Test
    public void unaPosicionDelProveedorSaleComoKAunqueElEnlaceEsteCaido() throws Exception {
        // The service starts with no server to connect to.
        anfitrion.servicio();
        Location fijo = new Location(LocationManager.GPS_PROVIDER);
        fijo.setLatitude(19.43);
        fijo.setLongitude(-99.13);
        shadowOf((LocationManager) anfitrion.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fijo);
        // Two seconds of looper time let the tracker take the simulated fix.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        // The server exists only now, so the "K" package with 19.43 was kept while there was no
        // link and sent once a connection could be made.
        anfitrion.despacho = new ServidorDespacho("stubs/taxistas.json");
        PkgMessage k = anfitrion.despacho.espera("K", 1, 10000);
        assertEquals(19.43, new JSONObject(k.getValor()).getDouble("latitud"), 0);
        assertEquals(7, k.getIdusuario());
    }

    @Test
    public void conUnProveedorApagadoPideEncenderlo() {
        shadowOf((LocationManager) anfitrion.app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // With the network provider off, Execute opens the location-source settings.
        new RastreoGPS(anfitrion.app, null).Execute();
        Intent ajustes = shadowOf(anfitrion.app).getNextStartedActivity();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, ajustes.getAction());
    }

    /**
     * Builds a fix with only the provider, time and accuracy set; these are all isBetterLocation
     * compares here.
     */
    private static Location fijo(String proveedor, long tiempo, float precision) {
        Location posicion = new Location(proveedor);
        posicion.setTime(tiempo);
        posicion.setAccuracy(precision);
        return posicion;
    }

    @Test
    public void isBetterLocationPrefiereLoMasRecienteYPreciso() {
        RastreoGPS rastreo = new RastreoGPS(anfitrion.app, null);
        // The reference fix is GPS, at 10 minutes, accurate to 20 m.
        long t = 10 * 60 * 1000;
        Location actual = fijo("gps", t, 20);
        assertTrue(rastreo.isBetterLocation(actual, null));
        assertFalse(rastreo.isBetterLocation(null, actual));
        // Three minutes newer wins even at 500 m; three minutes older loses even at 5 m.
        assertTrue(rastreo.isBetterLocation(fijo("network", t + 3 * 60 * 1000, 500), actual));
        assertFalse(rastreo.isBetterLocation(fijo("gps", t - 3 * 60 * 1000, 5), actual));
        // One minute older but more accurate (10 m against 20 m) still wins; one second newer at
        // the same accuracy wins.
        assertTrue(rastreo.isBetterLocation(fijo("network", t - 60 * 1000, 10), actual));
        assertTrue(rastreo.isBetterLocation(fijo("network", t + 1000, 20), actual));
        // Thirty seconds newer at 150 m (130 m worse) wins from the same provider but loses from
        // another; at 300 m it loses even from GPS.
        assertTrue(rastreo.isBetterLocation(fijo("gps", t + 30 * 1000, 150), actual));
        assertFalse(rastreo.isBetterLocation(fijo("network", t + 30 * 1000, 150), actual));
        assertFalse(rastreo.isBetterLocation(fijo("gps", t + 30 * 1000, 300), actual));
        // One second older at equal accuracy loses.
        assertFalse(rastreo.isBetterLocation(fijo("gps", t - 1000, 20), actual));
    }

    @Test
    public void laTablaDePaquetesGuardaDaYBorraUnPaquete() {
        TblPaquete tabla = new TblPaquete(anfitrion.app, DataBaseHelper.TBL_PACKAGE_OUT);
        // GuardaNuevoPaquete returns the row id that deletePaquete takes; while both rows are
        // stored, getPaquete returns the one with id 3.
        long id = tabla.GuardaNuevoPaquete(new PkgMessage(7, "T", 3, "S", "K", "{}").toJSON());
        tabla.GuardaNuevoPaquete(new PkgMessage(7, "T", 4, "S", "R", "").toJSON());
        assertEquals(3, tabla.getPaquete().getId());
        tabla.deletePaquete(id);
        // After that row is deleted, the second package is the one returned.
        assertEquals("R", tabla.getPaquete().getEstado());
        tabla.borraPaquetes();
        assertNull(tabla.getPaquete());
        tabla.Finalize();
    }

    @Test
    public void registryUsaElArchivoQueNombraAppName() {
        // The editor writes to the preferences file named by the app_name string.
        Registry registro = new Registry(anfitrion.app);
        registro.OpenToWrite();
        registro.getEditor().putString("ultimo", "7").commit();
        assertEquals("7", anfitrion.app.getSharedPreferences(anfitrion.app.getString(R.string.app_name), 0).getString("ultimo", ""));
    }

    @Test
    public void rastreosBroadcastRegistradoDejaSuLog() {
        // An explicit intent reaches RastreosBroadcast. Draining the looper runs onReceive, which
        // logs its start message under the "Taxi TCP Client" tag.
        anfitrion.app.sendBroadcast(new Intent(anfitrion.app, RastreosBroadcast.class));
        shadowOf(Looper.getMainLooper()).idle();
        boolean dejado = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Taxi TCP Client"))
            dejado |= item.msg.equals("Se inicia el rastrea del GPS ...");
        assertTrue(dejado);
    }
}
