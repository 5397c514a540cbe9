/*
 * Holds one row of the keys table as plain fields. The unlock and reenrol counters can be given as
 * text, which the getters parse to int and cache on first read, so a bad stored value surfaces as
 * a RuntimeException at that read rather than when the record is built.
 */
package com.qualevik.fido.client.sdk.keys;

import com.qualevik.fido.client.sdk.log.Logger;

import java.util.Date;

public class KeyRecord {
	
	private int rowId;
	private String keyId;
	private String appId;
	private String aaid;
	private String username;
	private Date createdDate;
	private String unlockCounterText;
	private String reenrolCounterText;
	private int unlockCounter;
	private int reenrolCounter;
	private String keyStoreType;

	
	public KeyRecord() {
		
	}
	
	
	/**
	 * Package-private, so only this package can set the row ID; the public constructor leaves it
	 * at 0.
	 */
	KeyRecord(int rowId) {
		this.rowId = rowId;
	}
	
	
	public void setKeyStoreType(String keyStoreType) {
		this.keyStoreType = keyStoreType;
	}
	public String getKeyStoreType() {
		return keyStoreType;
	}
	
	
	public int getRowId() {
		return rowId;
	}

	/**
	 * Example: text "12" becomes 12 and the text is dropped, so later calls skip parsing. Text
	 * "abc" fails to parse, is logged and rethrown as a RuntimeException, and stays set, so each
	 * later call fails again.
	 */
	public int getUnlockCounter() {
		if (unlockCounterText != null) {
			try {
				unlockCounter = Integer.parseInt(unlockCounterText);
			} catch (Exception e) {
				String message = "Failed to convert unlock counter to integer. Reason: " + e.getMessage();
				Logger.error(message);
				throw new RuntimeException(message, e);
			}
			unlockCounterText = null;
		}
		return unlockCounter;
	}

	/**
	 * Pending text is not cleared here, so counter text that was set earlier and not yet read
	 * overrides this value at the next getUnlockCounter call.
	 */
	public void setUnlockCounter(int unlockCounter) {
		this.unlockCounter = unlockCounter;
	}

	public int getReenrolCounter() {
		if (reenrolCounterText != null) {
			try {
				reenrolCounter = Integer.parseInt(reenrolCounterText);
			} catch (Exception e) {
				String message = "Failed to convert reenrol counter to integer. Reason: " + e.getMessage();
				Logger.error(message);
				throw new RuntimeException(message, e);
			}
			reenrolCounterText = null;
		}
		return reenrolCounter;
	}

	public void setReenrolCounter(int reenrolCounter) {
		this.reenrolCounter = reenrolCounter;
	}
	
	public String getKeyId() {
		return keyId;
	}
	public void setKeyId(String keyId) {
		this.keyId = keyId;
	}
	public String getAppId() {
		return appId;
	}
	public void setAppId(String appId) {
		this.appId = appId;
	}
	public String getAaid() {
		return aaid;
	}
	public void setAaid(String aaid) {
		this.aaid = aaid;
	}
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public Date getCreatedDate() {
		return createdDate;
	}
	public void setCreatedDate(Date createdDate) {
		this.createdDate = createdDate;
	}


	public void setUnlockCounterText(String unlockCounterText) {
		this.unlockCounterText = unlockCounterText;
	}


	public void setReenrolCounterText(String reenrolCounterText) {
		this.reenrolCounterText = reenrolCounterText;
	}
	
}
