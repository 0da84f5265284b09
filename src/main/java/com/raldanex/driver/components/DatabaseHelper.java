/*
 * Builds the database schema the first time it is created by reading an asset script, joining its
 * lines, cutting it at each semicolon and running each piece inside one transaction. A failure
 * rolls back the whole script. onUpgrade does nothing.
 */
package com.raldanex.driver.components;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.talnotix.conceptlib.utils.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * An internal DatabaseHelper which reads database initialization SQL statements
 * from a specified file in assets directory.
 * <em>
 * The statements must follow the rules:
 * 1) end with semicolons,
 * 2) can not contain semicolons inside them.
 * </em>
 */
class DatabaseHelper extends SQLiteOpenHelper {
	
	/**
	 * Passed to SQLiteOpenHelper; raising it only calls the empty onUpgrade, so no existing table
	 * changes.
	 */
	private static final int DATABASE_VERSION = 1;
	
	private Context mContext;
	
	public DatabaseHelper(Context context, String db_name) {
		super(context, db_name, null, DATABASE_VERSION);
		mContext = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.beginTransaction();
		try {
			String ASSETS_SCRIPT_NAME = "init_db_commands.txt";
	        InputStream is = mContext.getAssets().open(ASSETS_SCRIPT_NAME);          
	        BufferedReader br =  new BufferedReader(new InputStreamReader(is));
	        StringBuffer sb = new StringBuffer();              
	        String read = null;

	        // Lines are joined with no separator, so "CREATE TABLE t" followed by "(a INT);"
	        // becomes "CREATE TABLE t(a INT);".
	        read = br.readLine();
	        while(read != null) {            	           
	            sb.append(read);
	            read = br.readLine();
	        }
	        br.close();

	              
	        String createCommand = new String(sb);
	        
	        int encounter;
	        int lastEncounter = -1;
	        
	        // Each semicolon ends one statement, and text after the last one is never run; "A;B;x"
	        // runs "A" and then "B".
	        while ((encounter = createCommand.indexOf(';', lastEncounter + 1)) >= 0) {
	        	String subCommand = createCommand.substring(lastEncounter + 1, encounter);
	        	lastEncounter = encounter;
	        	
	        	db.execSQL(subCommand);
	        }
	        	        
	        db.setTransactionSuccessful();
		}
		catch (Exception ex) {
			// Without setTransactionSuccessful, endTransaction rolls back every statement already
			// run, and the return keeps mContext set.
			Log.printStackTrace(ex);
			return;
		}
		finally {
			db.endTransaction();
		}		
		
		mContext = null;
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				
	}

}
