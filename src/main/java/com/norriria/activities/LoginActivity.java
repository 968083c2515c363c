/*
 * Starts a driver's shift. Pressing the start button hides the form, shows a progress bar and runs
 * ValidaSesion on a background thread. That task sends the device IMEI in a PkgMessage over a
 * socket to the server named in the "taxi" preferences, reads one reply line and reduces it to a
 * code string. On "2", the driver details from the reply have already been copied into preferences
 * and a reminder dialog is shown; accepting it marks the shift as starting, prunes old services
 * and opens TaxistaActivity. Any other code shows an error dialog and brings the form back.
 */
package com.norriria.activities;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.norriria.R;
import com.norriria.clases.TypefaceHelper;
import com.norriria.clases.Utilerias;
import com.norriria.database.Database;
import com.taxis.clases.PkgMessage;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
	
	EditText un, pw;

    private void LeeUltimoCorreo() {
    	getSharedPreferences("taxi", MODE_MULTI_PROCESS); 
    }
    
    /**
     * Runs only from the reminder dialog's accept button. It sets "arrancando" to 1 in the shared
     * "taxi" preferences, deletes finished services, then replaces this screen with
     * TaxistaActivity; because finish() is called, Back does not return to login.
     */
    private void IniciaLabor() {
		// Obtenemos el arhivo preferences
    	SharedPreferences preferencias = getSharedPreferences(
                "taxi", MODE_MULTI_PROCESS); 
        SharedPreferences.Editor prefEditor = preferencias.edit();
        prefEditor.putInt("arrancando", 1); // Indicamos que estamos arrancando un nuevo servicio
        // commit() writes synchronously, so the flag is stored before TaxistaActivity starts.
        prefEditor.commit();
        
        // Limpiamos la tabla de servicios para no guardar demasiada informacion
        Database d_b = new Database(this);
        SQLiteDatabase dbw = d_b.getWritableDatabase();
        // Builds the clause ESTATUS in ('U','A','R'); rows with any other status are kept.
        dbw.execSQL("delete from services" +
        		          " where ESTATUS in ('" +
        	              "U" + "','" + "A" + "','" +
        	              "R" +"')"	);
        dbw.close();
        d_b.close();
        
    	Intent intent = new Intent(this, TaxistaActivity.class);
    	startActivity(intent);
		overridePendingTransition(R.anim.slide2,R.anim.slide);
    	finish();

	} 	
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_activity);
        TypefaceHelper.typeface(this);
        
        try {
            // The version button shows versionName; if the package lookup throws, neither the
            // label nor its click listener is set.
            PackageInfo pInfo = getPackageManager().
            		            getPackageInfo(getPackageName(), 0);
        	
            ((Button)findViewById(R.id.txtVersion)).setText("Versión " + pInfo.versionName); 
		    findViewById(R.id.txtVersion).setOnClickListener(new View.OnClickListener() {
			  @Override
			  public void onClick(View view) {
				  // Obtenemos el nombre del paquete
				  String appPackageName = getPackageName();
				  // Tries the store app's market: scheme first and falls back to the web store
				  // page when no activity can handle it.
				  try {
				      startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
				  } catch (ActivityNotFoundException anfe) {
				      startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
				  }				  
				  
			  }
		    });		     
        } catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}		

        final Button button = (Button) findViewById(R.id.btnIniciarTurno);
        
        LeeUltimoCorreo();
		
        // ValidaDatos returns true unconditionally, so each press starts a validation; the form is
        // hidden meanwhile, which keeps the button out of reach until OcultaObjetos(false) runs.
        button.setOnClickListener(new View.OnClickListener() {
        	
            @Override
            public void onClick(View v) {
            	// Verificar datos
	            if (ValidaDatos()) {
	            	OcultaObjetos(true);
	          	    // getBaseContext() becomes params[0], which the task uses to read preferences
	          	    // and the IMEI.
	          	    new ValidaSesion().execute(getBaseContext());
	            }
            }
       });   
		
	}

    /**
     * Writes under the "Taxi TCP Client" tag; the inner task calls it for each progress message.
     */
    public void Log(String data) {
  	  Log.d("Taxi TCP Client", data);
    }	
	
	/**
	 * Copies the driver profile fields from the login reply into the "taxi" preferences. All puts
	 * go to one editor, so if any key is missing, the JSONException skips commit and none of the
	 * fields are saved.
	 */
	private void CopiaValores(JSONObject pkgResp) {
		try {
	    	SharedPreferences preferencias = getSharedPreferences(
	                "taxi", MODE_MULTI_PROCESS); 
	        SharedPreferences.Editor prefEditor = preferencias.edit();
	        
	        prefEditor.putInt("idtaxista", pkgResp.getInt("idtaxista"));
	        prefEditor.putString("nombre", pkgResp.getString("nombre"));
	        prefEditor.putString("ape_paterno", pkgResp.getString("ape_paterno"));
	        prefEditor.putString("ape_materno", pkgResp.getString("ape_materno"));
	        prefEditor.putString("imagen", pkgResp.getString("imagen"));
	        prefEditor.putString("numero", pkgResp.getString("numero"));
	        prefEditor.putString("placas", pkgResp.getString("placas"));
	        prefEditor.putString("marca", pkgResp.getString("marca"));
	        prefEditor.putString("modelo", pkgResp.getString("modelo"));
	        prefEditor.putString("color", pkgResp.getString("color"));
	        prefEditor.putString("licencia", pkgResp.getString("licencia"));
	        prefEditor.putString("vig_licencia", pkgResp.getString("vig_licencia"));
	        prefEditor.putString("poliza", pkgResp.getString("poliza"));
	        prefEditor.putString("vig_poliza", pkgResp.getString("vig_poliza"));

	        prefEditor.commit();
	    	
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
    /**
     * Shows the pre-shift checklist; the dialog has only an accept button, and IniciaLabor runs
     * only when that button is pressed.
     */
    private void MuestraLabores() {
    	String msg =
		"No olvides tu revisión de:"             + "\n\n" +
		"Niveles de aceite, anticongelante, frenos, tanque de " +
		"GASOLINA lleno muy importante, llanta de refacción en "   +
		"buen estado, y aditamentos viales, VESTIMENTA adecuada "  +
		"(polo, camisa o guayaberas),así como bien peinados, "   +
		"rasurados, AUTOS en perfecto estado limpios por dentro " +
		"y por fuera, AROMATIZADOS, KLEENEX, tener siempre " +
		"CUPONERAS de cine, FOLLETOS de Turismo Social, " +
		"TABLETAS instaladas debidamente al frente, ofrecer "     +
		"WI-FI contar con megas y 42c con saldo."        + "\n\n" +
		"Nota: Las revisiones son al azar a diario y en "   +
		"cualquier parte de la ciudad."                  + "\n\n" +
		"El cambio esta en tí.";
 
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
 
        // set title
        alertDialogBuilder.setTitle("Compañero recuerda:");
 
        // set dialog message
        alertDialogBuilder
                .setMessage(msg)
                .setPositiveButton("De acuerdo",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,int id) {
                    	IniciaLabor();
                    }
                  });
 
        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
        // show it
        alertDialog.show();		
    }	
    
    /**
     * Maps the code from ValidaSesion to an error text: -2 for a communication failure, -1 for an
     * unregistered device, and 0 and 1 for access refused. Any other code leaves the message empty
     * but still shows the dialog. Nothing is shown once the activity is finishing.
     */
    private void MuestraFallo(final String tipoFallo) {
    	String msg = "";
    	
    	if (!isFinishing()) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
     
            // set title
            alertDialogBuilder.setTitle("Error en la validación");
     
            // parseInt cannot fail here, because the code always comes from String.valueOf on an
            // int.
            switch (Integer.parseInt(tipoFallo)) {
                 case -2:
          	        msg = "No se pudo validar su información debido a un problema en la comunicación, "+
          	        		  "revise si su conexión a Internet es estable.";	
          	        break;
                 case -1:
        	        msg = "No es un equipo con permisos para ser utilizado con el sistema, "+
        	        		  "valide que está registrado su IMEI en el sistema.";            	 
        	        break;
                 case 0:
         	        msg = "Usted se encuentra en 70, le pedimos que se acerque a la central "+
        	        		 "a preguntar la razón.";
        	        break;
                 case 1:
        	        msg = "Usted no tiene permisos para utilizar Big Driver, le pedimos que "+
        	        		 "se acerque a la central a preguntar la razón.";
        	        break;
            }	          
            
            // set dialog message
            alertDialogBuilder
                    .setMessage(msg)
                    .setPositiveButton("Ok",new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,int id) {
         	
                        }
                      });
     
            // create alert dialog
            AlertDialog alertDialog = alertDialogBuilder.create();
            // show it
            alertDialog.show();    		
    	}

    }
    
    /**
     * true swaps the login panel for the progress bar; false does the reverse.
     */
    private void OcultaObjetos(boolean esInicio) {
    	if (esInicio) {
    	    findViewById(R.id.pnlLogin).setVisibility(View.GONE);
        	findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);  		
    	} else {
            findViewById(R.id.progressBar1).setVisibility(View.GONE);
        	findViewById(R.id.pnlLogin).setVisibility(View.VISIBLE);
    	}
    }

    private boolean ValidaDatos() {
    	return true;
    }	
	
    /**
     * Returns the outcome as a string code: "2" on success; "-2" for any connection, I/O or parse
     * failure or an empty reply; otherwise the integer "estado" sent by the server.
     */
    private class ValidaSesion extends AsyncTask<Context, Void, String> {
        @Override
        protected String doInBackground(Context... params) {
        	String imei;
        	int respu = 0;
            
            Socket socket = null;
            PrintWriter toServer = null;
            BufferedReader fromServer = null;
              
            // Connects to the host stored under "servidor", or to a built-in default when none is
            // saved; a read that waits more than 20 s throws and ends as -2.
            try {    
                // Iniciamos la conexión con el servidor
                socket = new  Socket(params[0].getSharedPreferences("taxi", MODE_MULTI_PROCESS)
                        .getString("servidor", "203.0.113.10"), 55412);
                // Max milisegundos de espera por inactividad
                socket.setSoTimeout(20000);
                Log("Nos conectamos al servidor ...");
                // Autoflush is off, so each println below needs its own flush.
                toServer = new PrintWriter(socket.getOutputStream(), false);
                toServer.flush();
                Log("Obtenemos el PrinterWriter ...");
                fromServer = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                Log("Obtenemos el BufferedReader ...");

                // Obtenemos los datos para autenticar al taxista
                imei = new Utilerias(params[0]).getImei();
              
                // Creamos el paquete de autenticación
            	JSONObject credenciales = new JSONObject();
            	// Only the IMEI identifies the device; email and key are sent empty.
            	credenciales.put("imei", imei);
            	credenciales.put("email", "");
            	credenciales.put("clave", "");
            	PkgMessage pkg = new PkgMessage(0, "T", 0, "S", "A", credenciales.toString());
            	Log("Enviamos autenticacion: " + pkg.toJSON());
            	// Enviamos autenticacion
          	    toServer.println(pkg.toJSON());
          	    toServer.flush();
          	    
          	    // Recibimos si fue exitosa la autenticacion o no
         	    String info = fromServer.readLine();
                // Set before the reply is checked, so a closed connection (readLine returns null)
                // yields -2 rather than the initial 0, which MuestraFallo would show as the case-0
                // message.
                respu = -2;
         	    if (info != null) {
         		    Log("Respuesta de validacion: " + info);
         		    PkgMessage resp = new PkgMessage(info);
         		    if (resp != null) {
         			    JSONObject pkgResp = new JSONObject(resp.getValor());
         			    // Success needs both package estado "A" and "success" equal to "P" in the
         			    // payload; the profile is then stored here on the worker thread, before
         			    // the result is posted.
         			    if (resp.getEstado().equalsIgnoreCase("A") &&
         			    		pkgResp.getString("success").equalsIgnoreCase("P")) {
         			    	
         			    	CopiaValores(pkgResp);
                            
                            respu = 2;
                            Log("Validacion exitosa ...");
         			    } else {
         		            // A refusal reply must carry an integer "estado"; if it is missing,
         		            // the JSONException makes the result -2.
         		            respu = pkgResp.getInt("estado");
         		            Log("Validacion fallida ...");
         		            
         			    }
         		    }
         	    }          	    

            } catch (Exception e) {    
                  respu = -2;
                  e.printStackTrace();    
            } finally {    
                  // Closes the writer, reader and socket whatever the outcome; close errors are
                  // only printed and do not change the code.
                  try {
        				if (toServer != null)
        					toServer.close( );
        				if (fromServer != null)
        					fromServer.close( );
        				if (socket != null)
        					socket.close( );
        			} catch (Exception e) {
        				e.printStackTrace();
        			}
            }    

            return String.valueOf(respu);
        }
        
        @Override
        protected void onPostExecute(String result) {
        	Log("El resultado de la validacion de licencias es: " + result);
        	
            // Example: a refusal with estado 1 arrives here as "1", shows the permission message
            // and restores the form.
            if (result.contentEquals("2")) {
         	    // Si entro todo bien mostramos el aviso si entramos
            	MuestraLabores();
            } else {
         	    // Mostramos aviso de error
            	MuestraFallo(result);
            	// Ocultamos los objetos de progress
               	OcultaObjetos(false);
            }
        }	
    }

}// end of activity login
