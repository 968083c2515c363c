/*
 * Robolectric tests of ServicioActivity, which shows a service offer, and of CalificarActivity,
 * where the driver rates the client once a service is concluded. Setup starts the TCP service for
 * driver 7 and waits for the "C" package, so the link is up before any test sends. An offer is an
 * "E" package: it is stored as a services row, then shown by opening ServicioActivity with the
 * taxi's coordinates as extras. Accepting or rejecting changes ESTATUS and sends an "I" package. A
 * location update sends a "K" package that names the offered service only while the offer is open.
 * Rating saves CALIFICACION and COMENTARIOS to the row, and a "2" package to the client is seen
 * once the main screen goes through resume and stop again.
 */
package com.norriria.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.support.v4.app.ListFragment;

import com.norriria.Anfitrion;
import com.norriria.R;
import com.norriria.services.TcpClientService;
import com.taxis.clases.PkgMessage;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ServicioTest {
    private Anfitrion anfitrion;
    /**
     * Kept so tests can push location updates into the running service.
     */
    private TcpClientService servicio;

    @Before
    public void prepara() throws Exception {
        anfitrion = new Anfitrion(true);
        anfitrion.app.getSharedPreferences("taxi", 0).edit().putInt("idtaxista", 7).commit();
        servicio = anfitrion.servicio();
        assertTrue(anfitrion.despacho.espera("C", 1, 5000) != null);
    }

    @After
    public void cierra() throws Exception {
        anfitrion.cierra();
    }

    /**
     * Sends offer 41 and polls until its row is stored, then opens the screen at 19.43,-99.13.
     * That is 0.01° of latitude south of the offer at the same longitude, about 1.11 km, so the
     * screen shows "1.1 km".
     */
    private ServicioActivity oferta() throws Exception {
        anfitrion.despacho.envia(7, "E", "{idservicio: 41, latitud: 19.44, longitud: -99.13, direccion: 'Reforma 1', colonia: 'Juárez'}");
        Anfitrion.espera(new Callable<Boolean>() {
            public Boolean call() {
                return anfitrion.valor("select 1 from services where IDSERVICIO = 41") != null;
            }
        });
        Intent intent = new Intent(anfitrion.app, ServicioActivity.class).putExtra("latitud", 19.43).putExtra("longitud", -99.13);
        ServicioActivity oferta = Robolectric.buildActivity(ServicioActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return oferta;
    }

    /**
     * JSON body of the first "I" package; called twice, it returns the same package both times.
     */
    private JSONObject respuesta() throws Exception {
        return new JSONObject(anfitrion.despacho.espera("I", 1, 5000).getValor());
    }

    @Test
    public void aceptarLaOfertaLaAsignaYAvisaAlDespacho() throws Exception {
        // Opened with no extras, the screen finishes at once.
        assertTrue(Robolectric.buildActivity(ServicioActivity.class).setup().get().isFinishing());

        ServicioActivity oferta = oferta();
        assertEquals("Reforma 1 Juárez", ((TextView) oferta.findViewById(R.id.txtDireccion)).getText().toString());
        assertEquals("1.1 km", ((TextView) oferta.findViewById(R.id.txtDistancia)).getText().toString());
        oferta.findViewById(R.id.btnAceptar).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("A", anfitrion.valor("select ESTATUS from services where IDSERVICIO = 41"));
        // Accepting stores status A, sends estado A for 41, and ends with RESULT_OK.
        assertEquals("A", respuesta().getString("estado"));
        assertEquals(41, respuesta().getInt("idservicio"));
        assertEquals(Activity.RESULT_OK, shadowOf(oferta).getResultCode());
        assertTrue(oferta.isFinishing());
    }

    @Test
    public void rechazarLaOfertaLaSueltaYLaPosicionYaNoLaLleva() throws Exception {
        ServicioActivity oferta = oferta();
        // While the offer is open, a location update goes out as a "K" package carrying idservicio
        // 41.
        servicio.onNewLocationAvailable(19.43, -99.13);
        assertEquals(41, new JSONObject(anfitrion.despacho.espera("K", 1, 5000).getValor()).getInt("idservicio"));

        oferta.findViewById(R.id.btnRechazar).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Rejecting stores status X and sends estado X; the second "K" package then has no
        // idservicio.
        assertEquals("X", anfitrion.valor("select ESTATUS from services where IDSERVICIO = 41"));
        assertEquals("X", respuesta().getString("estado"));
        servicio.onNewLocationAvailable(19.43, -99.13);
        assertFalse(new JSONObject(anfitrion.despacho.espera("K", 2, 5000).getValor()).has("idservicio"));
    }

    @Test
    public void alConcluirSeCalificaAlClienteYLaCalificacionLlegaAlDespacho() throws Exception {
        // A service in status R for client 77 is the one row in the list.
        anfitrion.sql("insert into services (IDSERVICIO,IDCLIENTE,NOMBRE,ESTATUS,LATITUD,LONGITUD) values (51,77,'Ana','R',0,0)");
        ActivityController<TaxistaActivity> principal = anfitrion.taxista();
        ListView lista = ((ListFragment) Anfitrion.pagina(principal.get(), 1)).getListView();
        lista.getAdapter().getView(0, null, lista).findViewById(R.id.btn62).performClick();
        Anfitrion.confirma();
        // Concluding with button 62 opens CalificarActivity with the service and client ids as
        // extras.
        Intent califica = shadowOf(principal.get()).getNextStartedActivity();
        assertEquals(CalificarActivity.class.getName(), califica.getComponent().getClassName());
        assertEquals(51, califica.getIntExtra("idservicio", 0));
        assertEquals(77, califica.getIntExtra("idcliente", 0));

        // La lista ya borró el servicio concluido; CalificarActivity lo guarda en su renglón si lo hay
        anfitrion.sql("insert into services (IDSERVICIO,IDCLIENTE,NOMBRE,ESTATUS,LATITUD,LONGITUD) values (51,77,'Ana','X',0,0)");
        // The main screen is paused and stopped, as when the rating screen covers it.
        principal.pause().stop();
        CalificarActivity calificar = Robolectric.buildActivity(CalificarActivity.class, califica).setup().get();
        // The name shown here is the client's NOMBRE from the row.
        assertEquals("Ana", ((TextView) calificar.findViewById(R.id.txtTaxista)).getText().toString());
        ((RatingBar) calificar.findViewById(R.id.calificacion)).setRating(4);
        ((EditText) calificar.findViewById(R.id.edtComentarios)).setText("Muy amable");
        calificar.findViewById(R.id.btnCalificar).performClick();
        Anfitrion.confirma();
        // The rating and comment are written to row 51.
        assertEquals(4, Double.parseDouble(anfitrion.valor("select CALIFICACION from services where IDSERVICIO = 51")), 0);
        assertEquals("Muy amable", anfitrion.valor("select COMENTARIOS from services where IDSERVICIO = 51"));
        assertTrue(calificar.isFinishing());

        // Resume, then 200 ms of main-looper time, then stop again; only after this cycle is the
        // test's "2" package seen.
        principal.restart().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        principal.pause().stop();
        shadowOf(Looper.getMainLooper()).idle();
        PkgMessage pkg = anfitrion.despacho.espera("2", 1, 5000);
        // The package is addressed to client 77 and carries calificacion 4.
        assertEquals(77, pkg.getIdusuario());
        assertEquals(4, new JSONObject(pkg.getValor()).getDouble("calificacion"), 0);
    }
}
