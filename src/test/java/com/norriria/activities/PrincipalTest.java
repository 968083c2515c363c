/*
 * Robolectric tests of TaxistaActivity, the driver's main screen: the map page, the tab routing of
 * packages from the dispatch server, the list of manual services with its status buttons, and the
 * profile page. Each test starts from a fresh Anfitrion whose "taxi" preferences hold idtaxista 7,
 * the same user id the dispatch server addresses with envia. Tests seed the services table through
 * sql(), open the activity with taxista(), and act on the views. They check results in three
 * places: the database through valor(), the packages the dispatch server receives through
 * espera(), and the started intents through the activity's shadow.
 */
package com.norriria.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.norriria.Anfitrion;
import com.norriria.R;
import com.norriria.services.TcpClientService;
import com.taxis.clases.PkgMessage;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrincipalTest {
    /**
     * Rebuilt before every test and closed after it, so no rows, preferences or server state carry
     * over from one test to the next.
     */
    private Anfitrion anfitrion;

    @Before
    public void prepara() throws Exception {
        anfitrion = new Anfitrion(true);
        // Id 7 is the driver the dispatch server sends to in envia(7, ...); the activity and its
        // service read it from the "taxi" preferences.
        anfitrion.app.getSharedPreferences("taxi", 0).edit().putInt("idtaxista", 7).commit();
    }

    @After
    public void cierra() throws Exception {
        // Runs after every test, even after a failed assertion, so the next test starts from a new
        // host.
        anfitrion.cierra();
    }

    /**
     * Inserts a complete manual service with the given id, status and ASOCIADO, phone 5551234567
     * and coordinates 0,0; the list tests below depend on these exact values.
     */
    private void manual(int idservicio, String estatus, String asociado) {
        anfitrion.sql("insert into services (IDSERVICIO,IDCLIENTE,NUMERO,NOMBRE,CALLE,COLONIA,REFERENCIA,DESTINO,ASOCIADO,"
                + "AUTORIZO,SOLICITO,ESTATUS,LATITUD,LONGITUD) values (?,77,'5551234567','Ana','Juárez 12','Centro','',"
                + "'Aeropuerto',?,'Luis','Eva',?,0,0)", idservicio, asociado, estatus);
    }

    /**
     * Page 1 of the pager is the services list; asking the adapter with a null convertView builds
     * a new row each call, so a row reflects the current data.
     */
    private static View fila(TaxistaActivity taxista, int posicion) throws Exception {
        ListView lista = ((ListFragment) Anfitrion.pagina(taxista, 1)).getListView();
        return lista.getAdapter().getView(posicion, null, lista);
    }

    private static int visible(View fila, int id) {
        return fila.findViewById(id).getVisibility();
    }

    @Test
    public void elMapaPoneAlTaxiEnSuPosicionYElBotonCentraLaCamara() throws Exception {
        TcpClientService servicio = anfitrion.servicio();
        TaxistaActivity taxista = anfitrion.taxista().get();
        MapaFragment mapa = (MapaFragment) Anfitrion.pagina(taxista, 0);
        // A one-slot array lets the anonymous callback hand the map back out; map[0] is read on
        // the next lines, so the test relies on onMapReady having run by then.
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) mapa.getChildFragmentManager().findFragmentById(R.id.my_mapa)).getMapAsync(new OnMapReadyCallback() {
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        View centrar = mapa.getView().findViewById(R.id.btnCentrar);
        // Pressing centrar before any location is known must leave the camera exactly where it
        // began.
        CameraPosition inicial = map[0].getCameraPosition();
        centrar.performClick();
        assertEquals(inicial, map[0].getCameraPosition());

        // A fix moves the marker held in the private field taxi_posicion, which is read by
        // reflection, but the camera stays put until the button is pressed.
        servicio.onNewLocationAvailable(19.43, -99.13);
        shadowOf(Looper.getMainLooper()).idle();
        Field marcador = MapaFragment.class.getDeclaredField("taxi_posicion");
        marcador.setAccessible(true);
        assertEquals(19.43, ((Marker) marcador.get(mapa)).getPosition().latitude, 0);
        assertEquals(inicial, map[0].getCameraPosition());
        centrar.performClick();
        assertEquals(-99.13, map[0].getCameraPosition().target.longitude, 0);
        // After centring, the target is the taxi's longitude and the zoom is 16.
        assertEquals(16, map[0].getCameraPosition().zoom, 0);

        // A 0,0 fix is ignored: the marker keeps latitude 19.43.
        servicio.onNewLocationAvailable(0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(19.43, ((Marker) marcador.get(mapa)).getPosition().latitude, 0);
    }

    @Test
    public void laPantallaPrincipalLlevaCadaPaqueteASuPestanaOAlNuevoServicio() throws Exception {
        TaxistaActivity taxista = anfitrion.taxista().get();
        // Three tabs: the map is page 0, the list page 1 and the profile page 2.
        assertEquals(3, ((TabLayout) taxista.findViewById(R.id.sliding_tabs)).getTabCount());
        // The first "C" package shows the link is up before anything is sent to driver 7.
        assertTrue(anfitrion.despacho.espera("C", 1, 5000) != null);

        // A "V" package is a manual service: it ends up as one row in the list page.
        anfitrion.despacho.envia(7, "V", "{idservicio: 21, numero: '555', nombre: 'Ana', calle: 'Juárez', colonia: 'Centro',"
                + " referencia: '', destino: 'Aeropuerto', asociado: '', autorizo: '', solicito: '', latitud: null,"
                + " longitud: null, idcliente: 5}");
        final ListView lista = ((ListFragment) Anfitrion.pagina(taxista, 1)).getListView();
        assertTrue(Anfitrion.espera(new Callable<Boolean>() {
            public Boolean call() {
                return lista.getAdapter().getCount() == 1;
            }
        }));

        // An "E" package does not go to a tab; the main screen starts ServicioActivity for a
        // result instead.
        anfitrion.despacho.envia(7, "E", "{idservicio: 22, latitud: 19.4, longitud: -99.1, direccion: 'Reforma 1', colonia: 'Juárez'}");
        // Final copy so the anonymous Callable can read the activity.
        final TaxistaActivity principal = taxista;
        assertTrue(Anfitrion.espera(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(principal).peekNextStartedActivityForResult() != null;
            }
        }));
        assertEquals(ServicioActivity.class.getName(),
                shadowOf(taxista).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void laListaMuestraLosServiciosManualesConSusBotonesPorEstatus() throws Exception {
        TaxistaActivity taxista = anfitrion.taxista().get();
        ListView lista = ((ListFragment) Anfitrion.pagina(taxista, 1)).getListView();
        assertEquals(0, lista.getAdapter().getCount());
        assertEquals(View.VISIBLE, lista.getEmptyView().getVisibility());
        // With no rows the list shows its empty view, with the empty_info text.
        assertEquals(taxista.getString(R.string.empty_info), ((TextView) lista.getEmptyView()).getText().toString());

        manual(11, "A", "Farmacia Sol");
        manual(12, "R", "");
        manual(13, "X", "");
        // A bare row with status A and real coordinates.
        anfitrion.sql("insert into services (IDSERVICIO,ESTATUS,LATITUD,LONGITUD) values (14,'A',19.4,-99.1)");
        // The activity is built again so the list reloads from the table.
        taxista = anfitrion.taxista().get();
        // Only two rows are listed. With row 11 first and row 1 showing the R-status buttons,
        // neither 13 (status X) nor the bare row 14 is shown.
        assertEquals(2, ((ListFragment) Anfitrion.pagina(taxista, 1)).getListView().getAdapter().getCount());

        // Status A with an ASOCIADO shows the store panel plus the 48, 49 and reassign buttons,
        // and hides 62.
        View asignado = fila(taxista, 0);
        assertEquals("11", ((TextView) asignado.findViewById(R.id.idservicio)).getText().toString());
        assertEquals(View.VISIBLE, visible(asignado, R.id.pnlTienda));
        assertTrue(((TextView) asignado.findViewById(R.id.edtTienda)).getText().toString().contains("Farmacia Sol"));
        assertEquals(View.GONE, visible(asignado, R.id.btn62));
        assertEquals(View.VISIBLE, visible(asignado, R.id.btn48));
        assertEquals(View.VISIBLE, visible(asignado, R.id.btn49));
        assertEquals(View.VISIBLE, visible(asignado, R.id.btnReasignar));

        // Status R swaps this: 62 shows, while 48 and the store panel are hidden.
        View abordo = fila(taxista, 1);
        assertEquals(View.GONE, visible(abordo, R.id.pnlTienda));
        assertEquals(View.VISIBLE, visible(abordo, R.id.btn62));
        assertEquals(View.GONE, visible(abordo, R.id.btn48));

        // Tapping the phone field dials NUMERO straight away with ACTION_CALL.
        abordo.findViewById(R.id.edtTelefono).performClick();
        Intent llamada = shadowOf(taxista).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, llamada.getAction());
        assertEquals("tel:5551234567", llamada.getDataString());
    }

    /**
     * Returns the JSON body of the nth "I" package. Asking for the same n again returns the same
     * package, which is why cambio(1) and cambio(3) are each read twice.
     */
    private JSONObject cambio(int n) throws Exception {
        PkgMessage pkg = anfitrion.despacho.espera("I", n, 5000);
        return new JSONObject(pkg.getValor());
    }

    @Test
    public void cadaAccionConfirmadaCambiaElServicioYMandaSuPaquete() throws Exception {
        manual(31, "A", "");
        manual(32, "A", "");
        manual(33, "A", "");
        TaxistaActivity taxista = anfitrion.taxista().get();

        // Button 48 on row 31, once confirmed, sets the row to R and sends estado T. The row stays
        // first and now offers 62 instead of 49.
        fila(taxista, 0).findViewById(R.id.btn48).performClick();
        Anfitrion.confirma();
        assertEquals("R", anfitrion.valor("select ESTATUS from services where IDSERVICIO = 31"));
        assertEquals("T", cambio(1).getString("estado"));
        assertEquals(31, cambio(1).getInt("idservicio"));
        assertEquals(View.VISIBLE, visible(fila(taxista, 0), R.id.btn62));
        assertEquals(View.GONE, visible(fila(taxista, 0), R.id.btn49));

        // Row 1 is 32. Button 49 sends estado G and deletes the row, so 33 moves up to row 1.
        fila(taxista, 1).findViewById(R.id.btn49).performClick();
        Anfitrion.confirma();
        assertEquals("G", cambio(2).getString("estado"));
        assertNull(anfitrion.valor("select ESTATUS from services where IDSERVICIO = 32"));

        fila(taxista, 1).findViewById(R.id.btnReasignar).performClick();
        Anfitrion.confirma();
        // Reassigning 33 sends estado X.
        assertEquals("X", cambio(3).getString("estado"));
        assertEquals(33, cambio(3).getInt("idservicio"));

        // Button 62 on row 31 (now R) sends estado U. Afterwards both the services table and the
        // paquetes queue are empty.
        fila(taxista, 0).findViewById(R.id.btn62).performClick();
        Anfitrion.confirma();
        assertEquals("U", cambio(4).getString("estado"));
        assertEquals("0", anfitrion.valor("select count(*) from services"));
        assertEquals("0", anfitrion.valor("select count(*) from paquetes"));
    }

    @Test
    public void elPerfilMuestraLosDatosDelTaxista() throws Exception {
        // Only nombre and placas are set; the unset póliza shows as an empty string.
        anfitrion.app.getSharedPreferences("taxi", 0).edit().putString("nombre", "Juan").putString("placas", "ABC-123").commit();
        TaxistaActivity taxista = anfitrion.taxista().get();
        ((TabLayout) taxista.findViewById(R.id.sliding_tabs)).getTabAt(2).select();
        // Selecting tab 2 and draining the main looper creates the profile page before its views
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        View perfil = Anfitrion.pagina(taxista, 2).getView();
        assertEquals("Juan", ((TextView) perfil.findViewById(R.id.edtNombre)).getText().toString());
        assertEquals("ABC-123", ((TextView) perfil.findViewById(R.id.edtPlacas)).getText().toString());
        assertEquals("", ((TextView) perfil.findViewById(R.id.edtPoliza)).getText().toString());
    }
}
