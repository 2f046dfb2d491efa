/*
 * Creates the local SQLite database that holds an impression_log table keyed by c_id, with an
 * index on acc_at, and copies the raw database file to external storage. SQLiteOpenHelper runs
 * onCreate only when the file does not exist yet. backupDatabase is static and gets the file path
 * from the Context, so it needs no helper instance.
 */
package com.zenvitec.buzzscreen.sdk;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

class BuzzScreenDBHelper extends SQLiteOpenHelper {
	
	static final String DB_NAME = "buzzscreen.db";
	/**
	 * SQLiteOpenHelper compares this with the version stored in the file and calls onUpgrade when
	 * the number is raised.
	 */
	static final int DB_VERSION = 1;
	
	static String CREATE_TABLE_IMPRESSION_LOG = "CREATE TABLE impression_log ("
			+ "c_id INTEGER PRIMARY KEY, "
			+ "imp INTEGER, "
			+ "acc_at INTEGER);";
	
	static String CREATE_INDEX_IMPRESSION_LOG = "CREATE INDEX ix01 ON impression_log(acc_at);";
	
	
	public BuzzScreenDBHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE_IMPRESSION_LOG);
		// The index refers to the table, so it must be created after it.
		db.execSQL(CREATE_INDEX_IMPRESSION_LOG);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
	
	public static void backupDatabase(Context context) throws IOException {
		File dbFile = context.getDatabasePath(DB_NAME);
	    // The copy goes to the root of external storage under the same file name, and any earlier
	    // backup there is overwritten.
	    String outFileName = Environment.getExternalStorageDirectory() + "/" + DB_NAME;
	 
	    // Open the empty db as the output stream; both streams are closed even if read or write throws.
	    try (FileInputStream fis = new FileInputStream(dbFile);
	            OutputStream output = new FileOutputStream(outFileName)) {
	 
	        // Transfer bytes from the input file to the output file
	        byte[] buffer = new byte[1024];
	        int length;
	        while ((length = fis.read(buffer)) > 0) {
	            output.write(buffer, 0, length);
	        }
	 
	        output.flush();
	    }
	}
}
