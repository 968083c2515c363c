/*
 * Driver screen that hosts three tabbed fragments in a pager and talks to TcpClientService through
 * a pair of Messengers. The service pushes MSG_PACKAGE packets to IncomingHandler, and
 * onNewPackageReceiver sorts them by estado. Depending on the estado, it either opens
 * ServicioActivity or passes a refresh code to a tab fragment through that fragment's
 * onActivityResult. Confirmation dialogs go the other way. onMessageBox records pnl_actual and
 * idservicio, and the positive click uses them to update the local services row, store a package
 * in the paquetes table and send that package to the service. Binding happens 100 ms after onStart
 * and again whenever a child activity returns. Unbinding happens in onStop and just before
 * ServicioActivity is launched.
 */
package com.norriria.activities;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.norriria.R;
import com.norriria.clases.CustomTypefaceSpan;
import com.norriria.clases.MessageBoxFragment;
import com.norriria.clases.SmartViewPager;
import com.norriria.clases.TaxistaPagerAdapter;
import com.norriria.clases.TypefaceHelper;
import com.norriria.database.Database;
import com.norriria.services.TcpClientService;
import com.taxis.clases.PkgMessage;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class TaxistaActivity extends AppCompatActivity
		implements MessageBoxFragment.NoticeDialogListener,
				   ServiciosManualFragment.OnMessageBox {

	/**
	 * Set in onServiceConnected and cleared on disconnect; while it is null, OnUpdateService sends
	 * nothing.
	 */
	private Messenger mService=null;
	/**
	 * Set to true as soon as a bind is requested, before the connection exists, so doUnbindService
	 * may see it true while mService is still null.
	 */
	private boolean mIsBound=false;
	/**
	 * Passed as replyTo when registering, so the service's messages reach IncomingHandler on the
	 * main thread.
	 */
	final Messenger mMessenger = new Messenger(new IncomingHandler());
	/**
	 * Panel code stored by onMessageBox: values 0 to 3 take the ProcesaMensajesDeServiciosAntiguos
	 * path, while 4, 6, 7 and 8 select a case in onDialogPositiveClick.
	 */
	private int pnl_actual = 0;

	private int idservicio = 0;
	private int idtaxista = 0;
	private double my_lat = 0d;
	private double my_lon = 0d;

	/**
	 * These codes go to the tab fragments as the requestCode of onActivityResult; 4 to 8 also
	 * serve as pnl_actual values.
	 */
	public static final int NEW_GPS = 1;
	public static final int UPD_SERVICIOS = 2;
	public static final int NEW_CHAT = 3;
	public static final int UPDATE_SOMETHING = 4;
	public static final int YA_LLEGUE = 5;
	public static final int PICKUP_CLIENTE = 6;
	public static final int CANCELO_CLIENTE = 7;
	public static final int SERVICIO_TERMINADO = 8;

	SmartViewPager viewpager;
	TaxistaPagerAdapter adapter;

	/** Logo  iconos para los tabs */
	private int[] imageResId = {
			R.drawable.ic_place,
			R.drawable.ic_servicios,
			R.drawable.ic_perfil,
	};


	@Override
    protected void onCreate(Bundle savedInstanceState) {
		Log("onCreate");
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.taxista_vista);

		TypefaceHelper.typeface(this);
        Toolbar actionBar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(actionBar);

		Typeface font = Typeface.createFromAsset( getAssets(), getString(R.string.fuente) );
		SpannableString mNewTitle = new SpannableString("TEY Taxista");
		mNewTitle.setSpan( new CustomTypefaceSpan("", font), 0, mNewTitle.length(),
				Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		getSupportActionBar().setTitle(mNewTitle);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.drawable.ic_launcher);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(0);

		// Falls back to 0 when no id is stored, and that value is then written into every package
		// this screen builds.
		SharedPreferences preferencias = getSharedPreferences("taxi", MODE_MULTI_PROCESS);
		idtaxista = preferencias.getInt("idtaxista", 0);


		viewpager = (SmartViewPager) findViewById(R.id.pager);
		viewpager.setAdapter(new TaxistaPagerAdapter(getSupportFragmentManager()));
		final TabLayout tabLayout = (TabLayout) findViewById(R.id.sliding_tabs);
		tabLayout.setupWithViewPager(viewpager);

		/** Ponemos los logos en los tabs */
		for (int i = 0; i < tabLayout.getTabCount(); i++) {
			// imageResId holds three icons, so a pager with more tabs would throw
			// ArrayIndexOutOfBoundsException here.
			tabLayout.getTabAt(i).setIcon(imageResId[i]);
		}
    }


	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Restore UI state from the savedInstanceState.
		my_lat			= savedInstanceState.getDouble("my_lat");
		my_lon			= savedInstanceState.getDouble("my_lon");
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Save the current position
		savedInstanceState.putDouble("my_lat", my_lat);
		savedInstanceState.putDouble("my_lon", my_lon);

		// Always call the superclass so it can save the view hierarchy state
		super.onSaveInstanceState(savedInstanceState);
	}

	
	/**
	 * num_fragment is the pager page: 0 is the first tab and 1 is the services tab.
	 */
	private void MandaMensaje(int num_fragment, int tipo, int ResultadoOK, Intent i){
        try {
			// Looks up the live fragment for that pager page and hands it tipo as the requestCode,
			// with RESULT_OK and the optional Intent.
			viewpager.getActiveFragment(getSupportFragmentManager(), num_fragment)
                    .onActivityResult(tipo, ResultadoOK, i);
		} catch (UnsupportedEncodingException e) {
            e.printStackTrace();
		}
	}
	
	
	private void onNewPackageReceiver(Bundle bundle){
		// Each packet also carries the device position, which overwrites my_lat and my_lon before
		// the estado is examined.
		String msg = bundle.getString("package");
		my_lat = bundle.getDouble("latitud");
		my_lon = bundle.getDouble("longitud");
		
		Log("my_lat: "+my_lat);
		Log("my_lon: "+my_lon);

		PkgMessage pkg = new PkgMessage(msg);
		Log("Llego un nuevo package: "+pkg.getEstado());

		// Only "E" is compared case-sensitively; the other estados use equalsIgnoreCase. Unbinding
		// first stops packets from arriving while ServicioActivity is on top, and onActivityResult
		// binds again when it returns.
		if( pkg.getEstado().contentEquals("E") ){
			/** Arrancar ServicioActivity solicitud_servicio */
			doUnbindService();
			Intent i = new Intent(this, ServicioActivity.class);

			Bundle info= new Bundle();
            info.putDouble("latitud", my_lat);
            info.putDouble("longitud", my_lon);
			
            i.putExtras(info);

            Log("Iniciamos ServicioActivity con el mensaje SOLICITUD_SERVICIO");
			Log("Nuevo servicio UBER ["+my_lat+"]["+my_lon+"]");

            if(i!=null)
                startActivityForResult(i, 0);
		}
		else if( pkg.getEstado().equalsIgnoreCase("INT") ){
			// An "INT" packet opens ServicioActivity only if the local database has a service with
			// ESTATUS 'U'; otherwise both tabs are told to refresh.
			if(BuscaNuevoServicioUber()){
                doUnbindService();
                Intent i = new Intent(this, ServicioActivity.class);

				Bundle info= new Bundle();
				info.putDouble("latitud", my_lat);
				info.putDouble("longitud", my_lon);

				i.putExtras(info);

				Log("Iniciamos ServicioActivity con el mensaje INTERNAL_DIALOG");
				Log("Nuevo servicio UBER ["+my_lat+"]["+my_lon+"]");

				if(i!=null)
					startActivityForResult(i, 0);
            }
            else{
                // Aqui actualizamos
				MandaMensaje(0, UPDATE_SOMETHING, RESULT_OK, null);
				MandaMensaje(1, UPDATE_SOMETHING, RESULT_OK, null);
            }

		}
        else if(pkg.getEstado().equalsIgnoreCase("BB")){
            // Aqui actualizamos
            MandaMensaje(1, UPDATE_SOMETHING, RESULT_OK, null);
        }
		else if(pkg.getEstado().equalsIgnoreCase("K")){
			Log("pkg.getValor() = "+pkg.getValor());
			try {
				// valor must be JSON with numeric latitud and longitud. A missing key throws
				// JSONException, so the map tab gets no NEW_GPS.
				JSONObject obj = new JSONObject(pkg.getValor());
				my_lat = obj.getDouble("latitud");
				my_lon = obj.getDouble("longitud");

				Intent i = new Intent();
				Bundle info= new Bundle();
	            info.putDouble("latitud", my_lat);
	            info.putDouble("longitud", my_lon);
				
	            i.putExtras(info);
				MandaMensaje(0, NEW_GPS, RESULT_OK, i);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		else if( pkg.getEstado().equalsIgnoreCase("V") ){
			try {
				Log("Llego un package = UPDATE_SERVICIO");
				// The object is parsed only as a check, so a malformed valor skips notifying the
				// services tab.
				new JSONObject(pkg.getValor());

				Log("Avisamos al fragment de Servicios ...");
				MandaMensaje(1, UPD_SERVICIOS, RESULT_OK, null);
			} catch (Exception e) {
                e.printStackTrace();
			}				
		}
		else if( pkg.getEstado().equalsIgnoreCase("H") ){
		}
	}
	

    /**
     * Returns true when at least one services row has ESTATUS 'U'; LIMIT 1 keeps the query from
     * reading further.
     */
    private boolean BuscaNuevoServicioUber(){
        boolean resp = false;
		Database d_b = new Database(this);
		SQLiteDatabase db = d_b.getReadableDatabase();
		String query = " SELECT * from services WHERE ESTATUS = 'U' LIMIT 1";
		Log("HayUber: "+query);
		Cursor c = db.rawQuery(query, null);
		if (c.moveToFirst())
            resp = true;
		c.close();
		db.close();
		d_b.close();

        Log("BuscaNuevoServicioUber: "+resp);
        return resp;
    }
	

	@Override  
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
		// Any returning child activity, whatever its codes, triggers a rebind; this pairs with the
		// unbind done before startActivityForResult.
		ArrancaTcpService();
    }
	
	
	
	
	// ---inicia sesion y "bindea" al servicio---
    private ServiceConnection mConnection = new ServiceConnection() 
    {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) 
		{   
			// Wraps the binder so messages can be sent to the service.
			mService = new Messenger(service);
			
			try 
	 		{  
				// MSG_REGISTER_CLIENT carries mMessenger as replyTo, which is where IncomingHandler
				// receives the MSG_PACKAGE packets. MSG_GET_PACKAGE follows without a replyTo.
				Message msg = Message.obtain(null, TcpClientService.MSG_REGISTER_CLIENT);
	    		msg.replyTo = mMessenger;
	    		mService.send(msg);

	    		msg = Message.obtain(null, TcpClientService.MSG_GET_PACKAGE);
	    		mService.send(msg);
			}
			catch (RemoteException e) 
			{
                e.printStackTrace();
			}
		} 

		@Override
		public void onServiceDisconnected(ComponentName className) 
		{
			mService = null;  
		} 
    };  
 
  
    // ---desata al servicio---
 	void doUnbindService() 
 	{
 		// Guards against calling unbindService for a connection that is not bound, which the
 		// platform rejects with IllegalArgumentException.
 		if (mIsBound) 
		{
 			if (mService != null) 
	 		{
		 		try 
	 			{
	 				Log("UnbindService ...");
	 				// Deregisters mMessenger so the service stops addressing this activity; a
	 				// failure here is ignored and the unbind still proceeds.
	 				Message msg = Message.obtain(null, TcpClientService.MSG_UNREGISTER_CLIENT);
	 	    		msg.replyTo = mMessenger;
	 				mService.send(msg);
	 			} 
	 			catch (RemoteException e) 
	 			{   
	 			}
	 		} 
 			unbindService(mConnection); 
 			mIsBound = false;
 		}
 	}
 	
 	
 	/**
 	 * Binding gives the Messenger channel, and startService keeps the service running after this
 	 * activity unbinds in onStop.
 	 */
 	private void ArrancaTcpService(){
       	Log("Se inicia session y se activa el servicio ...");
		Intent i = new Intent(this,TcpClientService.class);
		bindService(i, mConnection, Context.BIND_AUTO_CREATE);
		startService(new Intent(this, TcpClientService.class));
 		mIsBound=true;
 	}
 	
 	
 	/**
 	 * The service is stopped only on logout; every other exit just unbinds.
 	 */
 	private void CierraSession(){
       	Log("Se cierra session y se detiene el servicio ...");
 		doUnbindService();
 		stopService(new Intent(this, TcpClientService.class));
 		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.slide2,R.anim.slide);
		finish();
 	}
 	
 	// ---hacemos el binding al servicio---
 	@Override
 	protected void onStart() 
 	{
 		super.onStart();
 		Log("onStart");
		// Binding is postponed by 100 ms on a Handler of the main looper instead of happening
		// during onStart.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				ArrancaTcpService();
			}
		}, 100);
 	} 
 	

 	// Handler de los menssajes enviados desde el servicio
 	class IncomingHandler extends Handler
 	{
  		@Override
  		public void handleMessage(Message msg)
  		{
  			// Only MSG_PACKAGE is handled; any other code goes to the default Handler.
  			switch (msg.what)
  			{
                case TcpClientService.MSG_PACKAGE:
                    onNewPackageReceiver(msg.getData());
                    break;
	  			default:
	  				super.handleMessage(msg);
  			}
  		}
 	}
 	
 	
	@Override
	protected void onStop() 
	{
		super.onStop();
		Log("onStop");
		// Unbinding while hidden means packets arrive only when the screen is visible.
		doUnbindService();
	}

	public void Log(String data){
        Log.d("Taxi TCP Driver", data);
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
			case R.id.btnSalir:
				CierraSession();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onMessageBox(String titulo, String msg_mensaje, int pnl, int idservice) {
		// Both values are stored for the later positive click, which reads them instead of getting
		// them from the dialog.
		pnl_actual = pnl;
		idservicio = idservice;

        MessageBoxFragment messagebox = new MessageBoxFragment();
        messagebox.setTitulo(titulo);
        messagebox.setMensaje(msg_mensaje);
        messagebox.show(getSupportFragmentManager(), "MessageBoxFragment");
	}

	@Override
	public void onDialogPositiveClick(DialogFragment dialog) {
		// Values below 4 go through the mapping in ProcesaMensajesDeServiciosAntiguos. YA_LLEGUE
		// (5) and any value above 8 match no case and do nothing.
		if( pnl_actual < 4 )
			ProcesaMensajesDeServiciosAntiguos();
		else {
			switch (pnl_actual) {
				case SERVICIO_TERMINADO:
					FlujoDelServicio("U", "X", SERVICIO_TERMINADO);
					break;
				case PICKUP_CLIENTE:
					FlujoDelServicio("T", "R", PICKUP_CLIENTE);
					break;
				case CANCELO_CLIENTE:		// cancelo el cliente el servicio
					FlujoDelServicio("G", "X", CANCELO_CLIENTE);
					break;
                // Here 4 means "arrived", even though 4 is also UPDATE_SOMETHING's value.
                case 4:
                    NotificaQueYaLlegue();
                    break;
			}
		}
	}

	@Override
	public void onDialogNegativeClick(DialogFragment dialog) {
		// User touched the dialog's negative button
	}

	private void FlujoDelServicio(String estado, String valor, int id_estado){
		UpdateService(estado, valor);
		// Uses the second fragment known to the manager, not getActiveFragment, so it depends on
		// fragment registration order.
		getSupportFragmentManager().getFragments().get(1).
                onActivityResult(id_estado, RESULT_OK, null);
	}

	private void ProcesaMensajesDeServiciosAntiguos(){
		// Example: pnl_actual 0 gives fase "T" and ESTATUS "R"; 1 gives "G"/"X"; 2 gives "U"/"X",
		// which also opens the rating screen; any other value gives "X"/"X".
		UpdateService(
				pnl_actual == 1 ? "G" :
				pnl_actual == 0 ? "T" :
				pnl_actual == 2 ? "U" : "X",

				pnl_actual == 0 ? "R" : "X");

		MandaMensaje(1, UPD_SERVICIOS, RESULT_OK, null);
	}

    /**
     * Sends estado "Z" with the current time and does not change the local services row.
     */
    private void NotificaQueYaLlegue(){
        try{
            JSONObject json = new JSONObject();
            json.put("idservicio",idservicio);
            json.put("idtaxista",idtaxista);
            json.put("estado","Z");
            json.put("momento",Calendar.getInstance().getTimeInMillis());
            // Built with the same arguments as in UpdateService; only the JSON body differs.
            PkgMessage pkg = new PkgMessage(idtaxista, "T", 0, "S", "I", json.toString());

            InsertaPaquete(pkg.toJSON());
            OnUpdateService(pkg.toJSON(), TcpClientService.MSG_PACKAGE);

			MandaMensaje(1, YA_LLEGUE, RESULT_OK, null);
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

	private void InsertaPaquete(String msg){
		Database db = new Database(this);
		SQLiteDatabase db_w = db.getWritableDatabase();

        Log.d("Taxi TCP Driver", "insertamos calificacion: " + msg);
        // The package text is passed as a bound argument, so its quotes and JSON do not affect the
        // SQL.
        db_w.execSQL("insert into paquetes (PAQUETE) values (?)", new Object[]{ msg });

		db_w.close();
		db.close();
	}

    /**
     * The parameters cross over: fase becomes the "estado" field of the outgoing JSON, while
     * estado becomes the local ESTATUS column.
     */
    private void UpdateService(String fase, String estado){
        try{
            JSONObject json = new JSONObject();
            json.put("idservicio",idservicio);
            json.put("idtaxista",idtaxista);
            json.put("estado",fase);
            json.put("momento",Calendar.getInstance().getTimeInMillis());
            PkgMessage pkg = new PkgMessage(idtaxista, "T", 0, "S", "I", json.toString());

            Log("updService: "+estado);
            Log("Se notifica del cambio de estado del servicio: "+pkg.toJSON());

            // Order: local row, then the stored copy in paquetes, then the send. The stored copy
            // exists even if the send is skipped because mService is null.
            updService(estado);
            InsertaPaquete(pkg.toJSON());
            OnUpdateService(pkg.toJSON(), TcpClientService.MSG_PACKAGE);

            // Concluido el servicio se califica al cliente
            if (fase.contentEquals("U"))
                CalificaCliente();
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

	/**
	 * idcliente is added only if a services row matches idservicio; otherwise the rating screen
	 * gets only idservicio.
	 */
	private void CalificaCliente(){
		Intent i = new Intent(this, CalificarActivity.class);
		i.putExtra("idservicio", idservicio);

		Database db = new Database(this);
		SQLiteDatabase r_db = db.getReadableDatabase();
		Cursor c = r_db.rawQuery("select IDCLIENTE from services where IDSERVICIO = ?",
				new String[]{ String.valueOf(idservicio) });
		if (c.moveToFirst())
			i.putExtra("idcliente", c.getInt(0));
		c.close();
		r_db.close();
		db.close();

		startActivity(i);
	}

	private void updService(String estado){
		Database db = new Database(this);
		SQLiteDatabase w_db = db.getWritableDatabase();
		// Example: estado "R" and idservicio 42 give "update services set ESTATUS = 'R' where
		// IDSERVICIO = 42".
		String query = String.format("update %s set ESTATUS = '%s' where IDSERVICIO = %d", "services", estado, idservicio);
		w_db.execSQL(query);
		
		w_db.close();
		db.close();
	}

	private void OnUpdateService(String pkg, int tipo_msg){
		// Sent with no replyTo; when not bound, the message is dropped and no error is raised.
		Message msg = new Message();
		msg.what = tipo_msg;
		Bundle bundle = new Bundle();
		bundle.putString("package", pkg);
		msg.setData(bundle);
		try{
			if (mService != null) {
				mService.send(msg);
				Log("Enviamos mensaje al servicio ...");
			}
		}
		catch(RemoteException e){
			e.printStackTrace();
		}
	}


	@Override
	public void onBackPressed() {
		// Back moves the task behind others instead of finishing, so the activity and its started
		// service stay alive.
		moveTaskToBack(true);
	}
}
