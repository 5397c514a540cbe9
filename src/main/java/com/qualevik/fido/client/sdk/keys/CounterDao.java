package com.qualevik.fido.client.sdk.keys;

// Data access object for counter database abstraction

public interface CounterDao {
	
	public boolean insert(CounterRecord counter);
	
	public boolean update(CounterRecord counter);
	
	public void clear();
	

	/**
	 * Returns null when no entry has this AAID.
	 */
	public CounterRecord findByAaid(String aaid);

	
	// Returns true if counters from an upgraded database were migrated
	
	public boolean migrate();

}
