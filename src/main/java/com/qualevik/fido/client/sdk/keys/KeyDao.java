/*
 * Declares the storage contract for KeyRecord objects: writes that report success as a boolean,
 * lookups that return one record or an array filtered by key ID, AAID, app ID or user name, and
 * calls for clearing, counter changes and a migration check.
 */
package com.qualevik.fido.client.sdk.keys;

public interface KeyDao {
	
	public boolean insert(KeyRecord key);
	
	public boolean update(KeyRecord key);
	
	public KeyRecord findByKeyIdAndAaid(String keyId, String aaid);
	
	public KeyRecord[] findByAaidAppIdAndUsername(String aaid, String appId, String username);
	
	public KeyRecord[] findByAppIdAndUsername(String appId, String username);
	
	public KeyRecord[] findByAaid(String aaid);
	
	public KeyRecord[] findByAaidAndAppId(String aaid, String appId);
	
	public KeyRecord[] findAll();
	
	public void updateCounters(String currentAaid, String newAaid);
	
	public void clear();
	
	public boolean needsMigration();

}
