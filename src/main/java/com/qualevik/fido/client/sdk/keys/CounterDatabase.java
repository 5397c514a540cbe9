/*
 * Opens the SQLite file that holds the per-AAID counters and creates the counters table, with
 * every counter stored as text. On an upgrade from version 1 it makes no schema change and only
 * raises a process-wide flag, which SqlCounterDao.migrate() reads and clears.
 */
package com.qualevik.fido.client.sdk.keys;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class CounterDatabase extends SQLiteOpenHelper {
	
	/**
	 * Static, so every instance in the process shares this flag, and it stays set until
	 * setUpgraded(false) is called.
	 */
	private static boolean upgraded = false;
	
	
    public CounterDatabase(Context context) {
        super(context, "Counters.db", null, 2);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE counters " + 
        		"(" +
        		"_id" + "  INTEGER PRIMARY KEY AUTOINCREMENT," +
        		"aaid" + " TEXT," +
        		"registration_counter" + " TEXT," +
        		"signature_counter" + " TEXT" +
        		" )"
        	);
    }

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {    
		
		// Counters stored by version 1 are converted later by SqlCounterDao.migrate()
		if (oldVersion == 1) {
			upgraded = true;
		}
    }
    
    
    public static boolean getUpgraded() {
		return upgraded;
	}

	public static void setUpgraded(boolean upgraded) {
		CounterDatabase.upgraded = upgraded;
	}
}
