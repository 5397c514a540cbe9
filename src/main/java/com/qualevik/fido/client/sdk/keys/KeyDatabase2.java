/*
 * Stores and queries KeyRecord rows in the SQLite table keys, on top of the KeyDatabase parent.
 * Each public access method takes dbLock, opens a writable database and runs one statement. Its
 * finally block then closes the cursor and the database and releases the lock, so no connection is
 * held between calls. Rows become records through cursorToKey, and records go back through
 * toContentValues, with both counters kept as text columns. needsMigration is the only path that
 * reads encrypted counters: when the parent's upgrade flag is set, it decrypts every row and
 * re-saves each record with update, then clears the flag.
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
import java.util.Date;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Implements KeyDao over the parent's database. Every access method repeats the same lock, open,
 * query, close sequence, so a change to that sequence in one method needs the same change in the
 * others.
 */
public class KeyDatabase2 extends KeyDatabase implements KeyDao {

	/**
	 * The lock belongs to this instance, so it only serializes calls made through this object.
	 */
	private ReentrantLock dbLock = new ReentrantLock();
	private Context context;
	
	public KeyDatabase2(Context context) {
		super(context);
		this.context = context;
	}
	
	/**
	 * Used by needsMigration to build the Decryptor for the stored counters.
	 */
	protected Context getContext() {
		return context;
	}

	@Override
	public boolean insert(KeyRecord key) {
		SQLiteDatabase db = null;
		ContentValues cv = toContentValues(key);
        try {
        	dbLock.lock();
        	db = getWritableDatabase();
        	long rowId = db.insert("keys", null, cv);
        	return rowId > 0;
        } finally {
        	if (db != null) db.close();
        	dbLock.unlock();
        }
	}
	
	@Override
	public boolean update(KeyRecord key) {
		SQLiteDatabase db = null;
		ContentValues cv = toContentValues(key);
		String[] args = {Integer.toString(key.getRowId())};
        try {
        	dbLock.lock();
        	db = getWritableDatabase();
        	int rows = db.update("keys", cv, "_id = ?", args);
        	return rows > 0;
        } finally {
        	if (db != null) db.close();
        	dbLock.unlock();
        }
	}
	
	@Override
	public KeyRecord[] findAll() {
		List<KeyRecord> keys = new ArrayList<KeyRecord>();
		SQLiteDatabase db = null;
    	Cursor cursor = null;
        try {
	        dbLock.lock();
	        db = getWritableDatabase();
	        cursor = db.rawQuery("SELECT * FROM keys", null);
	        if (cursor.moveToFirst()) {
	            do {
	            	keys.add(cursorToKey(cursor));
	            } while (cursor.moveToNext());
	        }
        } finally {
	        if (cursor != null) cursor.close();
	    	if (db != null) db.close();
	    	dbLock.unlock();
        }
        return keys.toArray(new KeyRecord[keys.size()]);
	}

	@Override
	public KeyRecord[] findByAaid(String appId) {
		List<KeyRecord> keys = new ArrayList<KeyRecord>();
        String query = "SELECT * FROM keys WHERE app_id = ?";
        SQLiteDatabase db = null;
    	Cursor cursor = null;

        try {
	        dbLock.lock();
	        db = getWritableDatabase();
	        cursor = db.rawQuery(query, new String[]{String.valueOf(appId)});
	        if (cursor.moveToFirst()) {
	            do {
	            	keys.add(cursorToKey(cursor));
	            } while (cursor.moveToNext());
	        }
        } finally {
        	if (cursor != null) cursor.close();
        	if (db != null) db.close();
        	dbLock.unlock();
        }
        
        return keys.toArray(new KeyRecord[keys.size()]);
	}
	
	@Override
	public KeyRecord[] findByAaidAndAppId(String aaid, String appId) {
		List<KeyRecord> keys = new ArrayList<KeyRecord>();
        String query = "SELECT * FROM keys WHERE aaid = ? AND app_id = ? ORDER BY created_dtm DESC";
        SQLiteDatabase db = null;
    	Cursor cursor = null;

        try {
	        dbLock.lock();
	        db = getWritableDatabase();
	        cursor = db.rawQuery(query, new String[]{String.valueOf(aaid), String.valueOf(appId)});
	        if (cursor.moveToFirst()) {
	            do {
	            	keys.add(cursorToKey(cursor));
	            } while (cursor.moveToNext());
	        }
        } finally {
        	if (cursor != null) cursor.close();
        	if (db != null) db.close();
        	dbLock.unlock();
        }
        
        return keys.toArray(new KeyRecord[keys.size()]);
	}
	
	@Override
	public KeyRecord[] findByAppIdAndUsername(String appId, String username) {
		List<KeyRecord> keys = new ArrayList<KeyRecord>();
        String query = "SELECT * FROM keys WHERE app_id = ? AND username = ?";
        SQLiteDatabase db = null;
    	Cursor cursor = null;

        try {
	        dbLock.lock();
	        db = getWritableDatabase();
	        cursor = db.rawQuery(query, new String[]{String.valueOf(appId), String.valueOf(username)});
	        if (cursor.moveToFirst()) {
	            do {
	            	keys.add(cursorToKey(cursor));
	            } while (cursor.moveToNext());
	        }
        } finally {
        	if (cursor != null) cursor.close();
        	if (db != null) db.close();
        	dbLock.unlock();
        }
        
        return keys.toArray(new KeyRecord[keys.size()]);
	}
	
	@Override
	public KeyRecord[] findByAaidAppIdAndUsername(String aaid, String appId, String username) {
		List<KeyRecord> keys = new ArrayList<KeyRecord>();
        String query = "SELECT * FROM keys WHERE aaid = ? AND app_id = ? AND username = ? ORDER BY created_dtm DESC";
        SQLiteDatabase db = null;
    	Cursor cursor = null;

        try {
	        dbLock.lock();
	        db = getWritableDatabase();
	        cursor = db.rawQuery(query, new String[]{String.valueOf(aaid), String.valueOf(appId), String.valueOf(username)});
	        if (cursor.moveToFirst()) {
	            do {
	            	keys.add(cursorToKey(cursor));
	            } while (cursor.moveToNext());
	        }
        } finally {
        	if (cursor != null) cursor.close();
        	if (db != null) db.close();
        	dbLock.unlock();
        }
        
        return keys.toArray(new KeyRecord[keys.size()]);
	}
	
	@Override
	public void updateCounters(String aaid, String keyId) {
		SQLiteDatabase db = null;
        try {
        	dbLock.lock();
        	db = getWritableDatabase();
        	String selection = "aaid = ? AND key_id = ?";
        	String[] selectionArgs = { aaid, keyId };
        	int deletedRows = db.delete("keys", selection, selectionArgs);
        	Logger.debug("Rows deleted: " + deletedRows);
        } finally {
        	if (db != null) db.close();
        	dbLock.unlock();
        }
	}
	
	@Override
	public void clear() {
		SQLiteDatabase db = null;
        try {
        	dbLock.lock();
        	db = getWritableDatabase();
        	String selection = null;
        	String[] selectionArgs = { };
        	int deletedRows = db.delete("keys", selection, selectionArgs);
        	Logger.debug("Clear keys table. Rows deleted: " + deletedRows);
        } finally {
        	if (db != null) db.close();
        	dbLock.unlock();
        }
	}
	
	@Override
	public KeyRecord findByKeyIdAndAaid(String aaid, String keyId) {
		List<KeyRecord> keys = new ArrayList<KeyRecord>();
        String query = "SELECT * FROM keys WHERE aaid = ? AND key_id = ?";
        SQLiteDatabase db = null;
    	Cursor cursor = null;

        try {
	        dbLock.lock();
	        db = getWritableDatabase();
	        cursor = db.rawQuery(query, new String[]{String.valueOf(aaid), String.valueOf(keyId)});
	        if (cursor.moveToFirst()) {
	            do {
	            	keys.add(cursorToKey(cursor));
	            } while (cursor.moveToNext());
	        }
        } finally {
        	if (cursor != null) cursor.close();
        	if (db != null) db.close();
        	dbLock.unlock();
        }
        
        KeyRecord key;
        if (keys.size() == 0) {
        	key = null;
        } else if (keys.size() > 1) {
        	throw new RuntimeException("More than one key found with AAID: " + aaid + " and key ID: " + keyId);
        } else {
        	key = keys.get(0);
        }
        
        return key;
	}

	@Override
	public boolean needsMigration() {
		SQLiteDatabase db = null;
		try {
			db = getWritableDatabase();
		}  finally {
        	if (db != null) db.close();
        }
		
		boolean ret = false;
		
		// Returns true whenever the flag was set, even if decryption then fails. The flag is
		// cleared in both cases, so the re-save is tried once for each time the flag is set.
		if (KeyDatabase.getUpgraded()) {
			
			// database has been upgraded: re-save the keys with decrypted counters
			ret = true;
			
			Decryptor decryptor = DecryptorFactory.getDecryptor(getContext());
			try {
				// All rows are decrypted before any update runs, so one bad row throws before any
				// record is re-saved. Each update then takes dbLock on its own, after
				// readAllDecrypted has already closed its cursor and released the lock.
				KeyRecord[] keys = readAllDecrypted(decryptor);
				for (KeyRecord key : keys) {
					update(key);
				}
			} catch (Exception e) {
				Logger.error("Failed to decrypt database");
				Logger.error(Logger.stackTraceToString(e));
			}
			
			KeyDatabase.setUpgraded(false);
		}

		return ret;
	}

	/**
	 * Runs the same query as findAll but maps each row through cursorToDecryptedKey. Any decoding
	 * or decryption exception propagates after the finally block has closed the cursor and
	 * database and released the lock.
	 */
	private KeyRecord[] readAllDecrypted(Decryptor decryptor) throws Exception {
		List<KeyRecord> keys = new ArrayList<KeyRecord>();
		
		SQLiteDatabase db = null;
    	Cursor cursor = null;
        try {
	        dbLock.lock();
	        db = getWritableDatabase();
	        cursor = db.rawQuery("SELECT * FROM keys", null);
	        if (cursor.moveToFirst()) {
	            do {
	            	keys.add(cursorToDecryptedKey(cursor, decryptor));
	            } while (cursor.moveToNext());
	        }
        } finally {
        	if (cursor != null) cursor.close();
        	if (db != null) db.close();
        	dbLock.unlock();
        }
        
        return keys.toArray(new KeyRecord[keys.size()]);
	}
	
	/**
	 * Counters are written as decimal text, so a counter of 12 is stored as "12". These match the
	 * text columns that cursorToKey reads back through the counter text setters.
	 */
	private ContentValues toContentValues(KeyRecord key) {
		ContentValues cv = new ContentValues();
        cv.put("app_id", key.getAppId());
        cv.put("key_id", key.getKeyId());
        cv.put("aaid", key.getAaid());
        cv.put("username", key.getUsername());
        cv.put("created_dtm", key.getCreatedDate().getTime());
        cv.put("unlock_counter", new Integer(key.getUnlockCounter()).toString());
        cv.put("reenrol_counter", new Integer(key.getReenrolCounter()).toString());
        cv.put("key_store_type", key.getKeyStoreType());
        return cv;
	}

	private KeyRecord cursorToKey(Cursor cursor) {
		// getColumnIndex looks up every column by name on every row, so the mapping does not
		// depend on the column order of SELECT *.
		KeyRecord key = new KeyRecord(cursor.getInt(cursor.getColumnIndex("_id")));
		
        key.setAppId(cursor.getString(cursor.getColumnIndex("app_id")));
        key.setAaid(cursor.getString(cursor.getColumnIndex("aaid")));
        key.setKeyId(cursor.getString(cursor.getColumnIndex("key_id")));
        key.setUsername(cursor.getString(cursor.getColumnIndex("username")));
        key.setCreatedDate(new Date(cursor.getLong(cursor.getColumnIndex("created_dtm"))));
        key.setUnlockCounterText(cursor.getString(cursor.getColumnIndex("unlock_counter")));
        key.setReenrolCounterText(cursor.getString(cursor.getColumnIndex("reenrol_counter")));
        key.setKeyStoreType(cursor.getString(cursor.getColumnIndex("key_store_type")));
        
        return key;
	}

	private KeyRecord cursorToDecryptedKey(Cursor cursor, Decryptor decryptor) throws Exception {
		// Maps the same columns as cursorToKey, except the two counter columns, which here hold
		// base64url text of encrypted bytes.
		KeyRecord key = new KeyRecord(cursor.getInt(cursor.getColumnIndex("_id")));
		
        key.setAppId(cursor.getString(cursor.getColumnIndex("app_id")));
        key.setAaid(cursor.getString(cursor.getColumnIndex("aaid")));
        key.setKeyId(cursor.getString(cursor.getColumnIndex("key_id")));
        key.setUsername(cursor.getString(cursor.getColumnIndex("username")));
        key.setCreatedDate(new Date(cursor.getLong(cursor.getColumnIndex("created_dtm"))));
        key.setKeyStoreType(cursor.getString(cursor.getColumnIndex("key_store_type")));

        String unlockCounterText = cursor.getString(cursor.getColumnIndex("unlock_counter"));
        // Each counter is base64url-decoded, then decrypted. The plain bytes are turned into a
        // String with the platform default charset and set as the counter text.
        byte[] unlockCounter = decryptor.decrypt(UafMessageUtils.decodeBase64URL(unlockCounterText));
        key.setUnlockCounterText(new String(unlockCounter));
        
        String reenrolCounterText = cursor.getString(cursor.getColumnIndex("reenrol_counter"));
        byte[] reenrolCounter = decryptor.decrypt(UafMessageUtils.decodeBase64URL(reenrolCounterText));
        key.setReenrolCounterText(new String(reenrolCounter));
        
        return key;
	}

}
