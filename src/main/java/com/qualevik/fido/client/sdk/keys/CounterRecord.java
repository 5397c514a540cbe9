/*
 * Holds one counters row: an AAID and two counters. The counters arrive from the database as text
 * and are parsed to int on first read, then cached, so a row with unparsable text fails only when
 * that counter is first read.
 */
package com.qualevik.fido.client.sdk.keys;

import com.qualevik.fido.client.sdk.log.Logger;

public class CounterRecord {
	private int rowId;
	private String aaid;
	
	// Counter values as read from the database, parsed on first access
	
	private String registrationCounterText;
	private String signatureCounterText;
	private int registrationCounter;
	private int signatureCounter;

	
	public CounterRecord() {
		
	}
	
	/**
	 * Package-private, so only code in this package can give a record a row ID; records made with
	 * the public constructor keep row ID 0.
	 */
	CounterRecord(int rowId) {
		this.rowId = rowId;
	}
	
	
	public String getAaid() {
		return aaid;
	}
	public void setAaid(String aaid) {
		this.aaid = aaid;
	}

	/**
	 * Example: text "7" parses to 7 and the text is cleared, so later calls return the cached 7.
	 * Text "x" is logged and rethrown as a RuntimeException and stays set, so every later call
	 * fails the same way. With no text, the stored int is returned (0 by default).
	 */
	public int getRegistrationCounter() {
		if (registrationCounterText != null) {
			try {
				registrationCounter = Integer.parseInt(registrationCounterText);
			} catch (Exception e) {
				String message = "Failed to convert registration counter to integer. Reason: " + e.getMessage();
				Logger.error(message);
				throw new RuntimeException(message, e);
			}
			registrationCounterText = null;
		}
		return registrationCounter;
	}
	/**
	 * Pending text is not cleared here, so database text that has not yet been read replaces this
	 * value on the next getRegistrationCounter call.
	 */
	public void setRegistrationCounter(int registrationCounter) {
		this.registrationCounter = registrationCounter;
	}

	public int getSignatureCounter() {
		if (signatureCounterText != null) {
			try {
				signatureCounter = Integer.parseInt(signatureCounterText);
			} catch (Exception e) {
				String message = "Failed to get convert signature counter to integer. Reason: " + e.getMessage();
				Logger.error(message);
				throw new RuntimeException(message, e);
			}
			signatureCounterText = null;
		}
		return signatureCounter;
	}
	public void setSignatureCounter(int signatureCounter) {
		this.signatureCounter = signatureCounter;
	}


	public int getRowId() {
		return rowId;
	}
	
	
	// For data read from the database
	
	void setRegistrationCounterText(String registrationCounterText) {
		this.registrationCounterText = registrationCounterText;
	}
	void setSignatureCounterText(String signatureCounterText) {
		this.signatureCounterText = signatureCounterText;
	}
	
}
