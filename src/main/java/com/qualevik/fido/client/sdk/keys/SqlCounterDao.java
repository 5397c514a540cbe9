/*
 * Stores counter records in the counters table and rewrites rows left by a version 1 database as
 * plain decimal text. Because it extends CounterDatabase, one object both owns the schema and runs
 * the queries. The public insert, update, clear and findByAaid calls each take the instance lock,
 * open a writable database and close it in finally, so no connection is held between calls.
 * migrate opens the database to trigger any upgrade; if the shared flag is then set, it decrypts
 * every row and writes each one back through update.
 */
package com.qualevik.fido.client.sdk.keys;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.qualevik.fido.client.sdk.log.Logger;
import com.qualevik.fido.client.sdk.uaf.UafMessageUtils;
import com.qualevik.sdk.crypto.Decryptor;
import com.qualevik.sdk.crypto.DecryptorFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class SqlCounterDao extends CounterDatabase implements CounterDao {

	/**
	 * Per instance, so it serialises calls made through one SqlCounterDao but not calls across
	 * separate instances.
	 */
	private ReentrantLock lock = new ReentrantLock();
	
	private Context context;
	
	
    
    public SqlCounterDao(Context context) {
        super(context);
        this.context = context;
    }
    
    
    protected Context getContext() {
    	return context;
    }
       
    
	@Override
	public boolean insert(CounterRecord counter) {
    	boolean result = false;
    	
    	// Built before the lock is taken. Reading the counters here parses any pending text, so a
    	// bad value throws before the database is opened.
    	ContentValues values = toContentValues(counter);

    	SQLiteDatabase db = null;
    	try {
    		lock.lock();
    	
	    	db = getWritableDatabase();
			// SQLiteDatabase.insert returns the new row ID, or -1 on error, so only a positive ID
			// counts as success.
			result = db.insert("counters", null, values) > 0;
			
    	} finally {
    		if (db != null) {
    			db.close();
    		}
    		lock.unlock();
    	}
    	return result;
	}

	
	@Override
	public boolean update(CounterRecord counter) {
    	boolean result = false;
    	
    	ContentValues values = toContentValues(counter);

        final String whereClause = "_id" + " = ?";
        // Matches on the row ID, so only records read from the database, which carry their _id,
        // can change a row. A record from the public constructor has ID 0, which AUTOINCREMENT
        // never assigns, so its update returns false.
        final String[] whereArgs = new String[] {Integer.toString(counter.getRowId())};
        
        SQLiteDatabase db = null;
    	try {
    		lock.lock();
    	
	    	db = getWritableDatabase();
	    	result = db.update("counters", values, whereClause, whereArgs) > 0;
	    	
    	} finally {
    		if (db != null) {
    			db.close();
    		}
    		lock.unlock();
    	}
        return result;
	}

	
	@Override
	public void clear() {
    	SQLiteDatabase db = null;
    	try {
    		lock.lock();
    	
	    	db = getWritableDatabase();
	    	// A null where clause deletes every row, and the number of deleted rows is returned.
	    	int rowsDeleted = db.delete("counters", null, new String[0]);
	    	Logger.debug("Clear counters table. Rows deleted: " + rowsDeleted);	    	
	    	
    	} finally {
	   		if (db != null) {
	   			db.close();
	   		}
	   		lock.unlock();
    	}
	}
	
	
	@Override
	public CounterRecord findByAaid(String aaid) {
		
		List<CounterRecord> list = new ArrayList<CounterRecord>();
		String sql = "SELECT * FROM " + "counters" + " WHERE " + "aaid" + " = ?";
		// String.valueOf turns a null AAID into the text "null", so such a call matches only rows
		// whose aaid is that text, not rows where it is SQL NULL.
		String[] selectionArgs = new String[] {String.valueOf(aaid)};

    	SQLiteDatabase db = null;
    	try {
    		lock.lock();
    	
	    	db = getWritableDatabase();
	    	
	    	Cursor cursor = null;
	    	try {
	    		cursor = db.rawQuery(sql, selectionArgs);
		        if (cursor.moveToFirst()) {
		            do {
		            	list.add(readCounter(cursor));
		            } while (cursor.moveToNext());
		        }
		        
	    	} finally {
	    		if (cursor != null) {
	    			cursor.close();
	    		}
	    	}
	        
    	} finally {
    		if (db != null) {
    			db.close();
    		}
    		lock.unlock();
    	}
    	
    	// Zero matches return null, one match returns that record, and two or more throw, so this
    	// lookup enforces one row per AAID.
    	CounterRecord result = null;
    	if (list.size() == 0) {
    	} else if (list.size() > 1) {
    		throw new RuntimeException("More than one counters entry found with AAID: " + aaid);
    	} else {
    		result = list.get(0);
    	}
    	
    	return result;
	}

	
	// Returns true if counters from an upgraded database were migrated
	
	@Override
	public boolean migrate() {

		// Opening the database runs any pending upgrade, which sets the upgraded flag
		
		SQLiteDatabase db = null;
		try {
			db = getWritableDatabase();

		} finally {
			if (db != null) {
				db.close();
			}
		}
		
		// If decryption or any write fails, false is returned and the flag stays set, so a later
		// migrate call processes the whole table again.
		if (CounterDatabase.getUpgraded()) {
			Decryptor decryptor = DecryptorFactory.getDecryptor(getContext());
			CounterRecord[] counters = null;
			try {
				counters = loadDecryptedCounters(decryptor);
				for (CounterRecord counter : counters) {
					update(counter);
				}
				
			} catch (Exception e) {
				Logger.error("Failed to decrypt database");
				Logger.error(Logger.stackTraceToString(e));
				return false;
			}
			CounterDatabase.setUpgraded(false);
			return true;
		}
		
		return false;	// No migration performed
	}

	
	/**
	 * Reads every row without taking the lock and decrypts both counters of each one; the first
	 * failure aborts the whole load, so nothing is written.
	 */
	private CounterRecord[] loadDecryptedCounters(Decryptor decryptor) throws Exception {
		
		List<CounterRecord> list = new ArrayList<CounterRecord>();
		String sql = "SELECT * FROM " + "counters";

    	SQLiteDatabase db = null;
    	try {
	    	db = getWritableDatabase();
	    	
	    	Cursor cursor = null;
	    	try {
	    		cursor = db.rawQuery(sql, null);
		        if (cursor.moveToFirst()) {
		            do {
		            	list.add(readDecryptedCounter(cursor, decryptor));
		            } while (cursor.moveToNext());
		        }
		        
	    	} finally {
	    		if (cursor != null) {
	    			cursor.close();
	    		}
	    	}
	        
    	} finally {
    		if (db != null) {
    			db.close();
    		}
    	}
    	
    	CounterRecord[] array = new CounterRecord[list.size()];
    	return list.toArray(array);    	
	}
	
	
    private ContentValues toContentValues(CounterRecord counter) {
    	ContentValues values = new ContentValues();
    	
    	values.put("aaid", counter.getAaid());
    	// Example: counter 42 is stored as the text "42", the same form readCounter later hands
    	// back for parsing.
    	values.put("registration_counter", new Integer(counter.getRegistrationCounter()).toString());
    	values.put("signature_counter", new Integer(counter.getSignatureCounter()).toString());

    	return values;
    }

    
    private CounterRecord readCounter(Cursor cursor) {
    	// Uses the package-private constructor so the record keeps its _id for update; the counter
    	// texts are stored raw and parsed only when read.
    	CounterRecord counter = new CounterRecord(cursor.getInt(cursor.getColumnIndex("_id")));    	
    	counter.setAaid(cursor.getString(cursor.getColumnIndex("aaid")));
    	counter.setRegistrationCounterText(cursor.getString(cursor.getColumnIndex("registration_counter")));
    	counter.setSignatureCounterText(cursor.getString(cursor.getColumnIndex("signature_counter")));
    	
        return counter;
    }

    
    private CounterRecord readDecryptedCounter(Cursor cursor, Decryptor decryptor) throws Exception {
    	CounterRecord counter = new CounterRecord(cursor.getInt(cursor.getColumnIndex("_id")));    	
    	counter.setAaid(cursor.getString(cursor.getColumnIndex("aaid")));

    	String encryptedBase64 = cursor.getString(cursor.getColumnIndex("registration_counter"));
    	// Each stored counter is Base64URL text of encrypted bytes. The decrypted bytes become a
    	// String in the platform default charset, which the record's getters parse later.
    	byte[] encrypted = UafMessageUtils.decodeBase64URL(encryptedBase64);
    	byte[] decrypted = decryptor.decrypt(encrypted);
    	counter.setRegistrationCounterText(new String(decrypted));

    	encryptedBase64 = cursor.getString(cursor.getColumnIndex("signature_counter"));
    	encrypted = UafMessageUtils.decodeBase64URL(encryptedBase64);
    	decrypted = decryptor.decrypt(encrypted);
    	counter.setSignatureCounterText(new String(decrypted));
    	
        return counter;
    }

}
