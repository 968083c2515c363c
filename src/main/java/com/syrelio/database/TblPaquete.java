package com.syrelio.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.taxis.clases.PkgMessage;

public class TblPaquete extends Database {
	private String tabla;
  
	public TblPaquete(Context ctx, String v_tabla) {
		super(ctx);
		tabla = v_tabla;
		
	}
	
	public void Log(String data) {
		Log.d("Taxi TCP Client", data);
	}
	
	// Metodo para guardar el paquete en la BD
	public long GuardaNuevoPaquete(String pkg) {
	  // Registro a insertar por su nombre y valor.
		ContentValues nuevoRegistro = new ContentValues();
		nuevoRegistro.put("PACKAGE", pkg);
		// Insertando el registro
		Log("Se guardo un nuevo paquete ...");
		return database.insert(tabla, null, nuevoRegistro);
  }
	
	public void borraPaquetes() {
		database.execSQL("delete from " + tabla);
	}	
	
	public void deletePaquete(long id) {
		database.execSQL("delete from " + tabla + " where ID = " + id);
	}
	
	public PkgMessage getPaquete() {
	  PkgMessage paquete = null;

    // tell the Cursor to use this object's table
    Cursor c = database.rawQuery("select * from " + tabla + 
        " ORDER BY ID LIMIT 1", null);

    // tell the Cursor to look at the first row
    // that matched our query
	if (c.moveToFirst()) {
		paquete = new PkgMessage(c.getString(c
				 .getColumnIndex("PACKAGE")));
	}
    c.close();
    return paquete;
		
	}	
	
	
}
