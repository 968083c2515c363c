package com.syrelio.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Una sola base de datos compartida: la abre el primero que la pide y la cierra el último que la
 * suelta.
 */
public class DatabaseManager {
	private static DatabaseManager instance;
	private SQLiteOpenHelper mDatabaseHelper;
	private SQLiteDatabase mDatabase;
	private int mOpenCounter = 0;

	public static synchronized void initializeInstance(SQLiteOpenHelper helper) {
		if (instance == null)
			instance = new DatabaseManager();
		// Mientras nadie la tiene abierta se toma el helper más reciente
		if (instance.mOpenCounter == 0)
			instance.mDatabaseHelper = helper;
	}

	public static synchronized DatabaseManager getInstance() {
		if (instance == null)
			throw new IllegalStateException("Falta llamar a initializeInstance");
		return instance;
	}

	public synchronized SQLiteDatabase openDatabase() {
		mOpenCounter++;
		if (mOpenCounter == 1)
			mDatabase = mDatabaseHelper.getWritableDatabase();
		return mDatabase;
	}

	public synchronized void closeDatabase() {
		mOpenCounter--;
		if (mOpenCounter == 0)
			mDatabase.close();
	}
}
// end of DatabaseManager.java
