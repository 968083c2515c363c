/*
 * Creates and versions the local SQLite file taxis.db with three tables: chat messages keyed by
 * service id, service records, and packages. When the stored schema version is lower than the
 * number passed to SQLiteOpenHelper, onUpgrade drops and recreates all three tables, so stored
 * rows are discarded, not migrated.
 */
package com.norriria.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class Database extends SQLiteOpenHelper{
    public static final String DATABASE_NAME = "taxis.db";
    public static final String SERVICES_TABLE_NAME = "services";
    public static final String PAQUETES_TABLE_NAME = "paquetes";
    public static final String CHAT_TABLE_NAME = "chat";


    public Database(Context contexto){
        // Passing null selects the default cursor factory; raising the version from 11 makes
        // onUpgrade run on devices that hold an older file.
        super(contexto, DATABASE_NAME , null, 11);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS "+CHAT_TABLE_NAME+" (IDSERVICIO BIGINT, MESSAGE VARCHAR, MOMENTO BIGINT,LEIDO VARCHAR,USUARIO VARCHAR);");
        // IDSERVICIO is UNIQUE, so a second row with the same service id fails unless the insert
        // resolves the conflict; ID is a separate local autoincrement key.
        db.execSQL("CREATE TABLE IF NOT EXISTS "+SERVICES_TABLE_NAME+" (ID INTEGER PRIMARY KEY AUTOINCREMENT, IDSERVICIO INTEGER UNIQUE, IDCLIENTE INT, NUMERO VARCHAR, NOMBRE VARCHAR,CALLE VARCHAR,COLONIA VARCHAR,REFERENCIA VARCHAR,DESTINO VARCHAR,ASOCIADO VARCHAR,AUTORIZO VARCHAR,SOLICITO VARCHAR, ESTATUS VARCHAR,LATITUD DOUBLE, LONGITUD DOUBLE, MOMENTO BIGINT,CALIFICACION DOUBLE,COMENTARIOS VARCHAR );");
        db.execSQL("CREATE TABLE IF NOT EXISTS "+PAQUETES_TABLE_NAME+" (ID INTEGER PRIMARY KEY AUTOINCREMENT, PAQUETE VARCHAR);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int versionAnterior, int versionNueva) {
        // Each table is dropped before it is recreated, which deletes its data; these statements
        // mirror onCreate and must change with it when columns change.
        db.execSQL("DROP TABLE IF EXISTS "+CHAT_TABLE_NAME);
        db.execSQL("CREATE TABLE IF NOT EXISTS "+CHAT_TABLE_NAME+"(IDSERVICIO BIGINT, MESSAGE VARCHAR, MOMENTO BIGINT,LEIDO VARCHAR,USUARIO VARCHAR);");
        db.execSQL("DROP TABLE IF EXISTS "+SERVICES_TABLE_NAME);
        db.execSQL("CREATE TABLE IF NOT EXISTS "+SERVICES_TABLE_NAME+" (ID INTEGER PRIMARY KEY AUTOINCREMENT, IDSERVICIO INTEGER UNIQUE, IDCLIENTE INT, NUMERO VARCHAR, NOMBRE VARCHAR,CALLE VARCHAR,COLONIA VARCHAR,REFERENCIA VARCHAR,DESTINO VARCHAR,ASOCIADO VARCHAR,AUTORIZO VARCHAR,SOLICITO VARCHAR, ESTATUS VARCHAR,LATITUD DOUBLE, LONGITUD DOUBLE, MOMENTO BIGINT,CALIFICACION DOUBLE,COMENTARIOS VARCHAR );");
        db.execSQL("DROP TABLE IF EXISTS "+PAQUETES_TABLE_NAME);
        db.execSQL("CREATE TABLE IF NOT EXISTS "+PAQUETES_TABLE_NAME+" (ID INTEGER PRIMARY KEY AUTOINCREMENT, PAQUETE VARCHAR);");
    }
}
