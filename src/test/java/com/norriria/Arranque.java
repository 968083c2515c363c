/*
 * Builds each activity from the intent the previous one started: splash, then login, then the main
 * screen. It waits on the stub server instead of sleeping, and prints the visible texts and named
 * images of each screen. Between screens it clicks the buttons a driver would. anfitrion.cierra
 * runs in finally, so the service and the server are closed even when a step fails.
 */
package com.norriria;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norriria.activities.LoginActivity;
import com.norriria.activities.SplashScreen;
import com.norriria.activities.TaxistaActivity;
import com.norriria.clases.SmartViewPager;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Arranca la app bajo Robolectric desde su launcher y la recorre como un taxista: splash, inicio
 * de turno con el despacho de stubs/ y la pantalla principal con sus tres pestañas, imprimiendo lo
 * que muestra cada pantalla. No es una prueba: README dice cómo correrlo.
 */
@RunWith(RobolectricTestRunner.class)
public class Arranque {

    @Test
    public void arranca() throws Exception {
        // true starts the stub server that the login and the service talk to.
        final Anfitrion anfitrion = new Anfitrion(true);
        try {
            // Gives driver 7, the idtaxista the stub login stores, one service with estatus 'A'
            // and no coordinates.
            anfitrion.despacho.agregaServicio(7, new JSONObject("{idservicio: 501, numero: '5551234567', nombre: 'Ana Ruiz',"
                    + " calle: 'Av. Juárez 12', colonia: 'Centro', referencia: 'Frente al parque', destino: 'Aeropuerto',"
                    + " asociado: '', autorizo: '', solicito: '', estatus: 'A', latitud: null, longitud: null, idcliente: 90}"));
            // setup runs create, start and resume.
            Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
            muestra("Splash", splash);
            // Five seconds of looper time lets the splash's delayed step run; InicioTest shows
            // that nothing has started at 2 s and that login has started by 5 s.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

            // Reusing the started intent gives LoginActivity the same extras the splash sent.
            final Intent login = shadowOf(splash).getNextStartedActivity();
            final Activity sesion = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
            muestra("Inicio de sesión", sesion);
            sesion.findViewById(R.id.btnIniciarTurno).performClick();
            // The login answer arrives from another thread, so this polls until a dialog exists;
            // the result of espera is not checked.
            Anfitrion.espera(new Callable<Boolean>() {
                public Boolean call() {
                    return ShadowAlertDialog.getLatestAlertDialog() != null;
                }
            });
            AlertDialog aviso = ShadowAlertDialog.getLatestAlertDialog();
            System.out.println("== Aviso: " + shadowOf(aviso).getTitle() + "\n" + shadowOf(aviso).getMessage());
            // The positive button is what starts TaxistaActivity, picked up just below.
            aviso.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();

            Intent principal = shadowOf(sesion).getNextStartedActivity();
            // Creates the service and registers its binder before the main activity binds to it.
            anfitrion.servicio();
            final Activity taxista = Robolectric.buildActivity(TaxistaActivity.class, principal).setup().get();
            // Polls until the stub server reports an "R" package, the estado that
            // TcpSocketClient.PaqueteEntregado queues.
            Anfitrion.espera(new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return anfitrion.despacho.espera("R", 1, 0) != null;
                }
            });
            SmartViewPager pager = (SmartViewPager) taxista.findViewById(R.id.pager);
            // Hiding the pager keeps the window dump from printing the pages; muestra skips views
            // that are not visible, and each page is printed under its own tab below.
            pager.setVisibility(View.GONE);
            muestra("Pantalla principal", taxista);
            TabLayout pestanas = (TabLayout) taxista.findViewById(R.id.sliding_tabs);
            // Selecting a tab and idling lets its page fragment exist before its view is printed.
            for (int i = 0; i < pestanas.getTabCount(); i++) {
                pestanas.getTabAt(i).select();
                shadowOf(Looper.getMainLooper()).idle();
                System.out.println("-- Pestaña " + (i + 1) + " de " + pestanas.getTabCount()
                        + (pestanas.getTabAt(i).getIcon() != null ? ", con icono" : ""));
                muestra(pager.getActiveFragment(((TaxistaActivity) taxista).getSupportFragmentManager(), i).getView(), "  ");
            }
        } finally {
            // Runs even if a step throws, so the stub server's socket and the service are closed.
            anfitrion.cierra();
        }
    }

    /**
     * Prints the title, then the whole view tree starting at the decor view.
     */
    private static void muestra(String pantalla, Activity activity) {
        System.out.println("== " + pantalla + ": " + activity.getTitle());
        muestra(activity.getWindow().getDecorView(), "  ");
    }

    private static void muestra(View vista, String sangria) {
        // Returns before recursing, so a hidden view's whole subtree is skipped.
        if (vista.getVisibility() != View.VISIBLE)
            return;
        // TextViews print only when their text is not empty, and ImageViews only when they have an
        // id, shown as its resource entry name.
        if (vista instanceof TextView && ((TextView) vista).getText().length() > 0)
            System.out.println(sangria + vista.getClass().getSimpleName() + ": " + ((TextView) vista).getText());
        else if (vista instanceof ImageView && vista.getId() != View.NO_ID)
            System.out.println(sangria + "Imagen " + vista.getResources().getResourceEntryName(vista.getId()));
        // Children keep the same indent, so the output is flat beneath each heading.
        if (vista instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) vista).getChildCount(); i++)
                muestra(((ViewGroup) vista).getChildAt(i), sangria);
    }
}
