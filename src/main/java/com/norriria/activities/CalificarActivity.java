/*
 * Lets the user rate a finished service. onCreate reads idservicio and idcliente from the
 * launching intent, shows the name stored for that service, and opens a confirmation dialog when
 * the rate button is pressed. The dialog calls back onDialogPositiveClick, which writes the rating
 * and comment into the services row, stores a serialized PkgMessage with the same data in the
 * paquetes table, and closes with RESULT_OK. The rating bar and comment field are read at the
 * moment of confirmation, so whatever they hold then is what gets saved.
 */
package com.norriria.activities;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.NavUtils;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.norriria.R;
import com.norriria.clases.CustomTypefaceSpan;
import com.norriria.clases.MessageBoxFragment;
import com.norriria.clases.TypefaceHelper;
import com.norriria.database.Database;
import com.taxis.clases.PkgMessage;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class CalificarActivity extends AppCompatActivity
	implements MessageBoxFragment.NoticeDialogListener {

  /**
   * Service being rated; stays 0 when the intent has no extras, so the lookup and the update then
   * both target IDSERVICIO 0.
   */
  private int idservicio;
  private int idcliente;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pnl_calificar);

        TypefaceHelper.typeface(this);

        Toolbar actionBar = (Toolbar) findViewById(R.id.toolbar);

        TypefaceHelper.typeface(actionBar);

        setSupportActionBar(actionBar);

        // Generamos la letra para el titulo
        Typeface font = Typeface.createFromAsset( getAssets(), getString(R.string.fuente));
        SpannableString mNewTitle = new SpannableString("Califica tu servicio");
        mNewTitle.setSpan(new CustomTypefaceSpan("" , font), 0 , mNewTitle.length(),  Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        getSupportActionBar().setTitle(mNewTitle);

        RatingBar ratingBar = (RatingBar)findViewById(R.id.calificacion);
        // Tints only the progress layer of the rating bar's layered drawable, so filled stars turn
        // red while empty stars keep their default look.
        DrawableCompat.setTint(((LayerDrawable) ratingBar.getProgressDrawable()).findDrawableByLayerId(android.R.id.progress), Color.parseColor("#FF0000"));

        // Leemos los parametros enviado a esta actividad
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            idservicio = extras.getInt("idservicio");
            idcliente = extras.getInt("idcliente");
  	     	Log.d("Taxi TCP Driver", "Calificar el servicio: " + idservicio);


        }

  	    // Mostramos la informacion de ese servicio
        CargaInformacion();
		
		
		Button btnCalificar = (Button)findViewById(R.id.btnCalificar);
		// Nothing is saved here; the dialog reports back through NoticeDialogListener, which this
		// activity implements, and saving happens in onDialogPositiveClick.
		btnCalificar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		  	    MessageBoxFragment messagebox = new MessageBoxFragment();
		  	    messagebox.setTitulo("Confirmar calificación");
		  	    messagebox.setMensaje("¿Seguro que desea enviar su calificación?");
		  	    messagebox.show(getSupportFragmentManager(), "MessageBoxFragment");
			}
		});
		
	}

    /**
     * Fills the driver-name field from the NOMBRE column of the services row for idservicio; with
     * no matching row the field keeps its layout text and only a log line is written.
     */
    private void CargaInformacion() {
        Database d_b = new Database(this);
        SQLiteDatabase db = d_b.getReadableDatabase();
     	Cursor c = db.rawQuery(" select NOMBRE from services" +
     			" WHERE IDSERVICIO = " + idservicio, null);
     	if (c.moveToFirst()) {
     	    ((TextView)findViewById(R.id.txtTaxista)).setText(c.getString(c.
     	    		            getColumnIndex("NOMBRE")));
     		
     	} else {
     		Log.d("Taxi TCP Driver", "No se pudo carga la informacion del cliente: " + idservicio);
     	}
        // Cursor, database and helper are all closed on each call, so every lookup reopens the
        // database.
        c.close();
        db.close();
        d_b.close();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean cerrar = false;
	    switch(item.getItemId()){
	    // Respond to the action bar's Up/Home button
	    case android.R.id.home:
	      NavUtils.navigateUpFromSameTask(this);
	      overridePendingTransition(R.anim.slide2, R.anim.slide);
	      cerrar =true;
	      break;
	    default:
	    	cerrar = super.onOptionsItemSelected(item);
	    }

      return cerrar;
	}

	@Override
	public void onDialogPositiveClick(DialogFragment dialog) {
		
    	Database d_b = new Database(this);
        SQLiteDatabase db = d_b.getWritableDatabase();
        RatingBar ratingBar = (RatingBar)findViewById(R.id.calificacion);
     	// The rating float is written into the SQL text itself (3.5 gives "CALIFICACION = 3.5"),
     	// while the comment is bound through the ? parameter.
     	db.execSQL("update services" + 
     			           " set CALIFICACION = " + ratingBar.getRating() + ", " +
     			                     "COMENTARIOS = ?" +
     			           " WHERE IDSERVICIO = " + idservicio,
     			           new Object[] {((EditText)findViewById(R.id.edtComentarios)).getText().toString()});
        db.close();
        d_b.close();
     	
     	// Instanciamos el JSON Object
     	JSONObject json = new JSONObject();
     	try {
     		json.put("idservicio", idservicio);
     		json.put("calificacion", ratingBar.getRating());
     		json.put("comentarios", ((EditText)findViewById(R.id.edtComentarios)).getText().toString());
     		json.put("momento", Calendar.getInstance().getTimeInMillis());
     		PkgMessage pkg = new PkgMessage
     				(idcliente, "T", 0, "S", "2", json.toString());
     		
			// If any put throws, the stack trace is printed and no package is stored, but the
			// activity still finishes below with RESULT_OK.
			InsertaPaquete(pkg.toJSON());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
     	// Return to the previous Activity
        Intent intent = getIntent();
        setResult(RESULT_OK, intent);        
        finish();		
	}
	
	/**
	 * Stores the serialized message as a new paquetes row with ID 0; nothing is transmitted from
	 * this activity.
	 */
	private void InsertaPaquete(String msg) {
		Database db = new Database(this);
		SQLiteDatabase db_w = db.getWritableDatabase();
		
		  Log.d("Taxi TCP Driver", "insertamos calificacion: " + msg);
		  db_w.execSQL("insert into paquetes" + 
		      " (ID,PAQUETE) values (0,?)", new Object[] {msg});					
		db_w.close();
		db.close();
	}	

	/**
	 * Cancelling leaves the screen open with the rating and comment as they were.
	 */
	@Override
	public void onDialogNegativeClick(DialogFragment dialog) {
		
	}
	
    @Override
    public void onBackPressed() {
        // Back sends the whole task to the background instead of finishing, so this screen stays
        // until the rating is confirmed or the user leaves through Up.
        moveTaskToBack(true);
    }	
}
