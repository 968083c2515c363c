/*
 * Creates and versions the SQLite file taxista.db, which holds two queue tables, pkg_in and
 * pkg_out, each with an autoincrement ID and a PACKAGE text column. onCreate runs both CREATE
 * TABLE IF NOT EXISTS statements. onUpgrade drops both tables and recreates them, so stored
 * packages do not survive a version change.
 */
package com.syrelio.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DataBaseHelper extends SQLiteOpenHelper {
	// constants
	public static final String DATABASE_NAME = "taxista.db";
	public static final boolean DEBUG = true;
	public static final String LOG_TAG = "NorriRia";

    // tables  //
    // Table for outgoing packages
    public static final String TBL_PACKAGE_OUT = "pkg_out";
    public static final String TBL_PACKAGE_OUT_CREATE =
        "CREATE TABLE IF NOT EXISTS " + TBL_PACKAGE_OUT + " (" +
            "ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "PACKAGE VARCHAR)";
    // Table for incoming packages
    public static final String TBL_PACKAGE_IN = "pkg_in";
    public static final String TBL_PACKAGE_IN_CREATE = 
        "CREATE TABLE IF NOT EXISTS " + TBL_PACKAGE_IN + " (" +
        "ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
        "PACKAGE VARCHAR)";

	private static final String[] ALL_TABLES = new String[]{TBL_PACKAGE_IN, TBL_PACKAGE_OUT};
    private static final String[] CREATE_ALL_TABLES = new String[] {TBL_PACKAGE_IN_CREATE, TBL_PACKAGE_OUT_CREATE};

	public DataBaseHelper(Context context) {
		// Schema version 1; raising this number makes onUpgrade run on existing installs.
		super(context, DATABASE_NAME, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		if (DEBUG) Log.i(LOG_TAG, "new create");
		// A failing statement stops the loop, so the tables after it are not created; the error is
		// logged only while DEBUG is true.
		try {
		    for (String table: CREATE_ALL_TABLES)
		        db.execSQL(table);
		} catch (Exception exception) {
			if (DEBUG) Log.i(LOG_TAG,
                "Exception onCreate() exception " +
                exception.getMessage());
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(LOG_TAG, "Upgrading database from version"
				+ oldVersion + "to" + newVersion + "...");
		for (String table : ALL_TABLES) {
			db.execSQL("DROP TABLE IF EXISTS " + table);
		}
		onCreate(db);
	}
}
// end of DataBaseHelper.java
