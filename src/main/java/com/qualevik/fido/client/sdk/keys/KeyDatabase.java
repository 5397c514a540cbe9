/*
 * Opens the SQLite file that holds key records at schema version 4 and creates the keys table on
 * first use. On an upgrade it adds the columns the old version lacks, and upgrades from versions 2
 * and 3 also raise a static flag that later migration code reads and clears.
 */
package com.qualevik.fido.client.sdk.keys;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class KeyDatabase extends SQLiteOpenHelper {

	/**
	 * Static and shared by every instance. setUpgraded(false) clears it.
	 */
	private static boolean upgraded = false;


    public KeyDatabase(Context context) {
        super(context, "Keys.db", null, 4);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE keys " + 
        		"(" +
        		"_id" + "  INTEGER PRIMARY KEY AUTOINCREMENT," +
        		"key_id" + " TEXT," +
        		"app_id" + " TEXT," +
        		"aaid" + " TEXT," +
        		"username" + " TEXT," +
        		"created_dtm" + " INTEGER," +
        		"unlock_counter" + " TEXT," + 
        		"reenrol_counter" + " TEXT," + 
        		"key_store_type" + " TEXT" +     
        		" )"
        	);
    }

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {    
		
		// Each case ends in break, so only the step for the starting version runs. From version 1,
		// all three newer columns are added and the flag stays false; from 2, only key_store_type
		// is added; from 3, no column changes.
		switch (oldVersion) {
		
		case 1:
			db.execSQL("ALTER TABLE " + "keys" + " ADD COLUMN " + "unlock_counter" + " TEXT");
			db.execSQL("ALTER TABLE " + "keys" + " ADD COLUMN " + "reenrol_counter" + " TEXT");
			db.execSQL("ALTER TABLE " + "keys" + " ADD COLUMN " + "key_store_type" + " TEXT");       
			break;
			
		case 2:
			upgraded = true;
        	db.execSQL("ALTER TABLE " + "keys" + " ADD COLUMN " + "key_store_type" + " TEXT");
			break;
			
		case 3:
			upgraded = true;
			break;
			
		default:
			break;
		}
    }


	
	public static boolean getUpgraded() {
		return upgraded;
	}

	public static void setUpgraded(boolean upgraded) {
		KeyDatabase.upgraded = upgraded;
	}
}
