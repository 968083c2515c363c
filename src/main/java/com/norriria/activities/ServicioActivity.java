/*
 * Shows the newest pending offer in the local services table and lets the driver accept or reject
 * it. It reads the row whose ESTATUS is 'U', then shows its address and its straight-line distance
 * from the position passed in the intent extras. Either button goes through Responde, which writes
 * the answer into services, stores an "I" package in paquetes and then sends a Message to
 * TcpClientService. It reaches the service through a Messenger from bindService. If no pending row
 * exists, the activity finishes before binding, so onDestroy has nothing to unbind.
 */
package com.norriria.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.norriria.R;
import com.norriria.clases.TypefaceHelper;
import com.norriria.database.Database;
import com.norriria.services.TcpClientService;
import com.taxis.clases.PkgMessage;

import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Muestra la oferta de un nuevo servicio (el ultimo con ESTATUS 'U') para aceptarla o rechazarla.
 */
public class ServicioActivity extends AppCompatActivity {

    /**
     * Set in onServiceConnected and cleared on disconnect; it stays null until the bind completes,
     * which is why Responde checks it before sending.
     */
    private Messenger mService = null;
    /**
     * Becomes true only once bindService has been called; the early finish path leaves it false,
     * so onDestroy skips unbindService there.
     */
    private boolean mIsBound = false;

    /**
     * Stays 0 when no pending offer is found, and onCreate uses that 0 to finish at once.
     */
    private int idservicio = 0;
    private int idtaxista = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pnl_servicio);
        TypefaceHelper.typeface(this);
        setTitle(R.string.txt_new_service);

        // Missing preference gives 0; the value goes into the package both as the sender and as
        // the idtaxista field.
        idtaxista = getSharedPreferences("taxi", MODE_MULTI_PROCESS).getInt("idtaxista", 0);

        // Posicion del taxista
        double my_lat = 0d, my_lon = 0d;
        // Without extras the position stays at 0,0, so the distance is measured from that point.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            my_lat = extras.getDouble("latitud");
            my_lon = extras.getDouble("longitud");
        }

        Database d_b = new Database(this);
        SQLiteDatabase db = d_b.getReadableDatabase();
        // Picks only the row with the highest ID among those with ESTATUS 'U'; older pending
        // offers stay hidden until this one is answered.
        Cursor c = db.rawQuery("select IDSERVICIO, CALLE, COLONIA, LATITUD, LONGITUD from services" +
                " where ESTATUS = 'U' ORDER BY ID DESC LIMIT 1", null);
        if (c.moveToFirst()) {
            idservicio = c.getInt(0);
            float[] distancia = new float[1];
            // Columns 3 and 4 are LATITUD and LONGITUD; distanceBetween writes metres into
            // distancia[0], so for example 1500 m is shown as "1.5 km", and Locale.US keeps the
            // point as the decimal separator.
            Location.distanceBetween(my_lat, my_lon, c.getDouble(3), c.getDouble(4), distancia);
            ((TextView) findViewById(R.id.txtDireccion)).setText(c.getString(1) + " " + c.getString(2));
            ((TextView) findViewById(R.id.txtDistancia)).setText(String.format(Locale.US, "%.1f km", distancia[0] / 1000));
        }
        // The cursor and database are closed before the idservicio check, so the early-finish path
        // leaves nothing open.
        c.close();
        db.close();
        d_b.close();

        // Sin oferta pendiente (ya se contestó o se canceló) no hay nada que mostrar
        if (idservicio == 0) {
            Log("No hay servicio por contestar ...");
            finish();
            return;
        }

        // Accept sends status "A" with MSG_PACKAGE and returns RESULT_OK to the caller.
        findViewById(R.id.btnAceptar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Responde("A", TcpClientService.MSG_PACKAGE);
                setResult(RESULT_OK);
                finish();
            }
        });
        // Reject sends status "X" with MSG_LIBERA_SERVICIO; no result is set, so the caller gets
        // the default RESULT_CANCELED.
        findViewById(R.id.btnRechazar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Responde("X", TcpClientService.MSG_LIBERA_SERVICIO);
                finish();
            }
        });

        // Solo para mandarle mensajes: los paquetes que lleguen mientras tanto los recibe
        // TaxistaActivity al volver a registrarse (MSG_GET_PACKAGE)
        bindService(new Intent(this, TcpClientService.class), mConnection, Context.BIND_AUTO_CREATE);
        // Marks the bind so onDestroy releases it.
        mIsBound = true;
    }

    /**
     * Guarda el estado en services, encola el paquete "I" en paquetes y avisa al servicio.
     */
    private void Responde(String estado, int tipo_msg) {
        // Any JSON, SQL or send failure is only printed; the click handlers still finish the
        // activity afterwards.
        try {
            JSONObject json = new JSONObject();
            json.put("idservicio", idservicio);
            json.put("idtaxista", idtaxista);
            json.put("estado", estado);
            // momento is the answer time in epoch milliseconds.
            json.put("momento", Calendar.getInstance().getTimeInMillis());
            // The answer JSON becomes the valor text of a package from this driver: tipo "T", id
            // 0, destino "S", estado "I"; toJSON embeds it as an escaped string.
            PkgMessage pkg = new PkgMessage(idtaxista, "T", 0, "S", "I", json.toString());
            Log("Respuesta a la oferta: " + pkg.toJSON());

            Database d_b = new Database(this);
            SQLiteDatabase w_db = d_b.getWritableDatabase();
            // Changing ESTATUS away from 'U' keeps the onCreate query from offering this service
            // again.
            w_db.execSQL("update services set ESTATUS = ? where IDSERVICIO = ?", new Object[]{estado, idservicio});
            // The package is stored before the service is told, so it is already in the table when
            // the message arrives.
            w_db.execSQL("insert into paquetes (PAQUETE) values (?)", new Object[]{pkg.toJSON()});
            w_db.close();
            d_b.close();

            // When the service is not yet connected, no message is sent and the row simply stays
            // in paquetes.
            if (mService != null)
                mService.send(Message.obtain(null, tipo_msg));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns the service's binder into a Messenger; this activity only sends through it and never
     * receives.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            mService = new Messenger(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mService = null;
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinds only when bindService ran, so it matches the early finish in onCreate.
        if (mIsBound) {
            unbindService(mConnection);
            mIsBound = false;
        }
    }

    /**
     * All log lines from this activity share one tag.
     */
    public void Log(String data) {
        Log.d("Taxi TCP Driver", data);
    }
}
