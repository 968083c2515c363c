/*
 * Exercises the start of a shift under Robolectric against the stub dispatch server. It covers the
 * splash timing and how it handles a denied permission, and login success and its two failures. It
 * also checks the version button's store and web intents, and logging out. Each test gets a fresh
 * Anfitrion in prepara, closed again in cierra.
 */
package com.norriria.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;

import com.norriria.Anfitrion;
import com.norriria.R;
import com.norriria.services.TcpClientService;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Robolectric supplies the Android framework, so activities run on the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class InicioTest {
    private Anfitrion anfitrion;

    @Before
    public void prepara() throws Exception {
        // Each test gets its own server and setup, and cierra closes them.
        anfitrion = new Anfitrion(true);
    }

    @After
    public void cierra() throws Exception {
        anfitrion.cierra();
    }

    @Test
    public void splashAbreLaSesionTrasLaIntroYCierraSiSeNiegaUnPermiso() {
        // Checks the timing: nothing has started after 2 s, and after 5 s in total the login
        // screen has started and the splash is finishing.
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(LoginActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // With READ_PHONE_STATE denied, a new splash requests it; answering with a denial must
        // close the splash.
        shadowOf(anfitrion.app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        ShadowActivity.PermissionsRequest pide = shadowOf(splash).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_PHONE_STATE, pide.requestedPermissions[0]);
        splash.onRequestPermissionsResult(pide.requestCode, pide.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(splash.isFinishing());
    }

    /**
     * Remembers the previous dialog, because getLatestAlertDialog still returns dialogs from
     * earlier logins; waiting for a different one detects the new answer. The click hides pnlLogin
     * before the server replies.
     */
    private AlertDialog iniciaTurno(final LoginActivity login) throws Exception {
        final AlertDialog anterior = ShadowAlertDialog.getLatestAlertDialog();
        login.findViewById(R.id.btnIniciarTurno).performClick();
        assertEquals(View.GONE, login.findViewById(R.id.pnlLogin).getVisibility());
        Anfitrion.espera(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != anterior;
            }
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void iniciaSesionConElImeiYMuestraElFalloSegunSuCodigo() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // A successful login shows the reminder dialog and stores the driver's name and idtaxista
        // 7 from the stub data.
        AlertDialog aviso = iniciaTurno(login);
        assertEquals("Compañero recuerda:", shadowOf(aviso).getTitle());
        assertEquals("Juan", anfitrion.app.getSharedPreferences("taxi", Context.MODE_PRIVATE).getString("nombre", ""));
        assertEquals(7, anfitrion.app.getSharedPreferences("taxi", Context.MODE_PRIVATE).getInt("idtaxista", 0));
        aviso.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Accepting the reminder sets arrancando to 1 and starts TaxistaActivity.
        assertEquals(1, anfitrion.app.getSharedPreferences("taxi", Context.MODE_PRIVATE).getInt("arrancando", 0));
        assertEquals(TaxistaActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());

        // A different device id makes the server refuse the login; the panel comes back visible.
        shadowOf((TelephonyManager) anfitrion.app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("000000000000000");
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        aviso = iniciaTurno(login);
        assertTrue(shadowOf(aviso).getMessage().toString().startsWith("No es un equipo con permisos"));
        assertEquals(View.VISIBLE, login.findViewById(R.id.pnlLogin).getVisibility());

        // Nulling despacho keeps Anfitrion.cierra from closing it again; with no server, login
        // reports a communication problem.
        anfitrion.despacho.cierra();
        anfitrion.despacho = null;
        // Reuses the same LoginActivity, so the panel must be restored after each failure.
        aviso = iniciaTurno(login);
        assertTrue(shadowOf(aviso).getMessage().toString().contains("problema en la comunicación"));
        assertEquals(View.VISIBLE, login.findViewById(R.id.pnlLogin).getVisibility());
    }

    /**
     * First click: the store intent is recorded as is.
     */
    @Test
    public void elBotonDeVersionAbreLaTiendaYSinTiendaLaPaginaWeb() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        android.widget.Button version = (android.widget.Button) login.findViewById(R.id.txtVersion);
        assertEquals("Versión 1.0", version.getText().toString());
        version.performClick();
        assertEquals(Uri.parse("market://details?id=com.norriria"), shadowOf(login).getNextStartedActivity().getData());

        // checkActivities(true) makes startActivity fail for intents that nothing resolves; only
        // the web intent gets a resolver, so the second click must fall back to the web page.
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.norriria"));
        ResolveInfo navegador = new ResolveInfo();
        navegador.activityInfo = new ActivityInfo();
        navegador.activityInfo.packageName = "navegador";
        navegador.activityInfo.name = "Navegador";
        shadowOf(anfitrion.app.getPackageManager()).addResolveInfoForIntent(web, navegador);
        shadowOf(anfitrion.app).checkActivities(true);
        version.performClick();
        assertEquals(web.getData(), shadowOf(login).getNextStartedActivity().getData());
    }

    @Test
    public void cerrarSesionDetieneElServicioYVuelveAlInicio() throws Exception {
        // taxista creates the service first, then the main activity.
        TaxistaActivity taxista = anfitrion.taxista().get();
        // The exit menu item must stop TcpClientService, start LoginActivity and finish this
        // activity.
        shadowOf(taxista).clickMenuItem(R.id.btnSalir);
        assertEquals(TcpClientService.class.getName(), shadowOf(taxista).getNextStoppedService().getComponent().getClassName());
        assertEquals(LoginActivity.class.getName(), shadowOf(taxista).getNextStartedActivity().getComponent().getClassName());
        assertTrue(taxista.isFinishing());
    }
}
