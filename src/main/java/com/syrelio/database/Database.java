/*
 * Keeps a context and opens the database through DatabaseManager with a new DataBaseHelper on each
 * construction; the handle lives in the static field shared by every instance and subclass, and
 * Finalize closes it through the manager.
 */
package com.syrelio.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class Database {
	private Context contexto;
	public static SQLiteDatabase database;

	public Database(Context ctx) {
		contexto = ctx;
		// Inicializar DBManager
		DatabaseManager.initializeInstance(new DataBaseHelper(ctx));
		database = DatabaseManager.getInstance().openDatabase();

	}

	public void Finalize() {
		// Close the database
		DatabaseManager.getInstance().closeDatabase();
	}

	public Context getContext() {
		return contexto;
	}

}
// end of Database.java
