/*
 * Declares the storage operations the authenticator uses: string reads and writes by key
 * (optionally per user), plus per-user lock, timeout, enrolment-count and re-enrolment-flag state.
 * It also exposes the backing SecureStorage and a type name, and most operations may throw any
 * Exception.
 */
package com.qualevik.sdk.authenticator.data;

import android.content.Context;

import com.qualevik.sdk.authenticator.Authenticator;
import com.qualevik.sdk.crypto.SecureStorage;

/**
 * Secure Storage Access.
 */
public interface Storage  {

	/**
	 * StorageUtils.updateEnrolmentStorage records this value under the enrolment key plus "-a006".
	 * getEnrolmentStorage later passes it back as "keyStoreOrder" to rebuild the same kind of
	 * storage, so it must be a value createStorage accepts.
	 */
	String getType();
	
	SecureStorage getSecureStorage();

	String read(String key) throws Exception;
	
	String read(String key, String userId) throws Exception;

	void write(String key, String value) throws Exception;
	
	boolean remove(String key) throws Exception;
	
	boolean exists(String key) throws Exception;
	
	boolean unlock(String userId, String passcode) throws Exception;
	
	void lock(String userId) throws Exception;
	
	long isLockUntil(String userId) throws Exception;
	
	void resetLock(String userId) throws Exception;

	void updateLockParams(String userId, String state, String attempts, String lockUntil)
			throws Exception;

	Authenticator.Lock updateLock(String userId) throws Exception;

	Authenticator.Lock isLocked(String userId) throws Exception;
	
	int getTempLockTime(String userId) throws Exception;
	
	void updateSignTimeout(String userId, String timeout) throws Exception;
	
	int getSignTimeout(String userId) throws Exception;
	
	void updateEnrollCount(String userId);
	
	boolean allowEnroll(String userId, String registrationRequestExtensions) throws Exception;
	
	String getEnrollCount(String userId);
	
	String getUnlockCount(String userId);
	
	void writeReenrolFlag(Context context, String userId) throws Exception;
	
	boolean isReenrolFlagPresent(Context context, String userId) throws Exception;
	
	void removeReenrolFlag(Context context, String userId) throws Exception;
	
}
