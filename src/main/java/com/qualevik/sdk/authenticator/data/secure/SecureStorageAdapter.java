/*
 * Adapts a byte-based SecureStorage to the string-based Storage interface and builds lock, unlock
 * and enrolment bookkeeping on top of it. Counters, timestamps and settings are stored as decimal
 * strings under the caller's key ID plus fixed suffixes. Reads return null for absent keys, and
 * the defaulting read and the counter helper rely on that. A lock count is raised by updateLock or
 * set by lock, each also stamping the current time; isLocked, getTempLockTime and isLockUntil
 * derive the state from that count, the stored or default limits and the stamp. resetLock, and
 * unlock with a token that differs from the stored one, remove both the count and the stamp, while
 * re-enrolment flags live as key-store entries outside this storage.
 */
package com.qualevik.sdk.authenticator.data.secure;

import android.content.Context;

import com.qualevik.sdk.authenticator.Authenticator;
import com.qualevik.sdk.authenticator.data.Storage;
import com.qualevik.sdk.crypto.SecureStorage;
import com.qualevik.sdk.crypto.SecureStorageFactory;

public class SecureStorageAdapter implements Storage {
	
	/**
	 * Every read, write, remove and exists call here goes to this store; only the constructor
	 * assigns it.
	 */
	private SecureStorage secureStorage;
	
	public SecureStorageAdapter(SecureStorage secureStorage) {
		this.secureStorage = secureStorage;
	}

	@Override
	public SecureStorage getSecureStorage() {
		return secureStorage;
	}
	
	@Override
	public String getType() {
		return secureStorage.getType();
	}
	
	@Override
	public void write(String key, String data) throws Exception {
		// Encodes with the platform default charset, matching the new String(bytes) decoding in
		// read.
		secureStorage.write(key, data.getBytes());
	}
	
	@Override
	public String read(String key) throws Exception {
		// The existence check lets an absent key come back as null, which incrementCounter,
		// isLocked and the defaulting read treat as never set.
		if (secureStorage.exists(key)) {
			byte[] loadedBytes = secureStorage.read(key);
			return new String(loadedBytes);
		}
		return null;
	}
	
	@Override
	public String read(String key, String defaultValue) throws Exception {
		// Only a missing entry falls back to defaultValue; any stored value is returned as is.
		String value = read(key);
		if (value != null) {
			return value;
		}
		return defaultValue;
	}
	
	@Override
	public boolean remove(String key) throws Exception {
		return secureStorage.remove(key);
	}
	
	@Override
	public boolean exists(String key) throws Exception {
		return secureStorage.exists(key);
	}
	
	@Override
	public Authenticator.Lock updateLock(String keyId) throws Exception {
		// Counts this attempt and restamps the time before re-evaluating, so the returned state
		// includes it; with default settings the first three calls return TEMPORARY and the fourth
		// returns PERMANENT.
		incrementCounter(keyId + "-a001");
		recordLockTime(keyId + "-a007");
		
		return isLocked(keyId);
	}
		
	@Override
	public void updateLockParams(String keyId, String lockoutAttempts, String temporaryTimeout, String increment) throws Exception {
		// Each setting is written only when non-null, so a null keeps the stored value or the
		// readers' default (3 attempts, 30000 ms timeout, 15000 ms increment).
		if (lockoutAttempts != null) {
			write(keyId + "-a008", lockoutAttempts);
		}
	
		if (temporaryTimeout != null) {
			write(keyId + "-a009", temporaryTimeout);
		}

		if (increment != null) {
			write(keyId + "-a00a", increment);
		}
	}
	
	@Override
	public void updateSignTimeout(String keyId, String timeout) throws Exception {
		if (timeout != null) {
			write(keyId + "-a00b", timeout);
		}
	}
	
	@Override
	public String getUnlockCount(String keyId) {
		// An absent entry or any read failure reports "0", so callers always get a parseable
		// count.
		String value = "0";
				
		try {
			value = read(keyId + "-a003");
			
			if (value == null) {
				value = "0";
			}
		} catch (Exception e) {
			value = "0";
		}
		
		return value;
	}
	
	@Override
	public void lock(String keyId) throws Exception {
		// Sets the count to a fixed 2 instead of incrementing, so with defaults the lock is
		// temporary and lasts 30000 + 15000 × 1 = 45000 ms from the stamp.
		write(keyId + "-a001", "2");
		recordLockTime(keyId + "-a007");
	}
	
	@Override
	public void resetLock(String keyId) throws Exception {
		// With the count gone, isLocked and isLockUntil skip all checks and report unlocked and 0.
		remove(keyId + "-a001");
		remove(keyId + "-a007");
	}
	
	@Override
	public boolean unlock(String keyId, String token) throws Exception {
		boolean unlocked = true;
		String storedValue = read(keyId + "-a002");
		
		// Returns false only when the token equals the one stored by the previous call; any other
		// token, including the first, raises the unlock counter, stores the token and clears the
		// lock count and stamp.
		if (storedValue != null && token.equals(storedValue)) {
			unlocked = false;
		} else {
			incrementCounter(keyId + "-a003");
			write(keyId + "-a002", token);
			remove(keyId + "-a001");
			remove(keyId + "-a007");
		}
			
		return unlocked;
	}
	
	@Override
	public int getTempLockTime(String keyId) throws Exception {
		int lockTime = 0;
				
		String lockCount = read(keyId + "-a001");
		
		// Same defaults as isTemporaryLockActive; e.g. count 3 gives 30000 + 15000 × 2 = 60000 ms,
		// returned as 60.
		String timeout = read(keyId + "-a009", "30000");
		String increment = read(keyId + "-a00a", "15000");
		
		if (lockCount != null) {
			// Returns 0 if no lock count is stored. Stored values are in milliseconds,
			// the result is in seconds
			int lockCountValue = Integer.valueOf(lockCount);
			int timeoutValue = Integer.valueOf(timeout);
			int incrementValue = Integer.valueOf(increment);
			lockTime = timeoutValue + incrementValue * (lockCountValue - 1);
			lockTime = lockTime / 1000;
		}
		
		return lockTime;
	}
	
	@Override
	public int getSignTimeout(String keyId) throws Exception {
		// Default in milliseconds, used until updateSignTimeout stores a value.
		int timeout = 30000;
		
		String storedValue = read(keyId + "-a00b");
		
		if (storedValue != null) {
			timeout = Integer.valueOf(storedValue);
		}
		
		return timeout;
	}
	
	@Override
	public Authenticator.Lock isLocked(String keyId) throws Exception {
		Authenticator.Lock lock = Authenticator.Lock.UNLOCKED;
		String lockCount = read(keyId + "-a001");
		
		// The lock becomes permanent only when the count exceeds the limit; with the default of 3,
		// count 4 is PERMANENT while count 3 is checked against the temporary window.
		String maxLockAttemps = read(keyId + "-a008", "3");
		
		if (lockCount != null) {
			int lockCountValue = Integer.valueOf(lockCount);
			int maxLockAttempsValue = Integer.valueOf(maxLockAttemps);
			if (lockCountValue > maxLockAttempsValue) {
				lock = Authenticator.Lock.PERMANENT;
			} else if (isTemporaryLockActive(keyId, lockCountValue)) {
				lock = Authenticator.Lock.TEMPORARY;
			}
		}
		
		return lock;
	}

	@Override
	public void updateEnrollCount(String keyId) {
		// Failures are swallowed, so the caller gets no signal when the counter could not be
		// stored.
		try {
			incrementCounter(keyId + "-a004");
		} catch (Exception e) {
		}
	}

	@Override
	public String getEnrollCount(String keyId) {
		// Same fallback as getUnlockCount, applied to the enrolment counter.
		String value = "0";
				
		try {
			value = read(keyId + "-a004");
			
			if (value == null) {
				value = "0";
			}
		} catch (Exception e) {
			value = "0";
		}
		
		return value;
	}

	@Override
	public boolean allowEnroll(String keyId, String token) throws Exception {
		boolean enroll = false;
		
		String storedValue = read(keyId + "-a005");
		
		// Counts and accepts an enrolment only when the token differs from the last stored one, so
		// passing the same token twice in a row returns false the second time.
		if (storedValue == null || (!token.equals(storedValue))) {
			enroll = true;
			incrementCounter(keyId + "-a004");
			write(keyId + "-a005", token);
		}
		
		return enroll;
	}
	
	private void incrementCounter(String key) throws Exception {
		// An absent counter starts at 1; stored counts are parsed as decimal ints, so a
		// non-numeric value makes Integer.valueOf throw.
		String count = read(key);
		
		if (count != null) {
			int value = Integer.valueOf(count);
			write(key, String.valueOf(value + 1));
		} else {
			write(key, "1");
		}
	}
	
	private void recordLockTime(String key) throws Exception {
		// Stores wall-clock milliseconds, the same clock the lock-window checks subtract from.
		write(key, String.valueOf(System.currentTimeMillis()));
	}
	
	private boolean isTemporaryLockActive(String keyId, int lockCount) throws Exception  {
		boolean lockActive = true;
		
		String timeout = read(keyId + "-a009", "30000");
		String increment = read(keyId + "-a00a", "15000");
		
		int timeoutValue = Integer.valueOf(timeout);
		int incrementValue = Integer.valueOf(increment);
		// Needs a stored stamp; updateLock and lock write it together with the count, and
		// resetLock and unlock remove both together.
		String selectedLockTime = read(keyId + "-a007");
		long lockTime = Long.valueOf(selectedLockTime);
		// Active while the elapsed time is below timeout + increment × (count − 1); e.g. count 2
		// with defaults stays active for 45000 ms after the stamp.
		if (timeoutValue + incrementValue * (lockCount - 1) > System.currentTimeMillis() - lockTime) {
			lockActive = true;
		} else {
			lockActive = false;
		}
		
		return lockActive;
	}

	@Override
	public long isLockUntil(String keyId) throws Exception {
		long lockTime = 0;
		
		String lockCount = read(keyId + "-a001");
		String maxLockAttemps = read(keyId + "-a008", "3");
		
		if (lockCount != null) {
			int lockCountValue = Integer.valueOf(lockCount);
			int maxLockAttempsValue = Integer.valueOf(maxLockAttemps);
			if (lockCountValue > maxLockAttempsValue) {
				// -1 marks a permanent lock, 0 means no count is stored, and otherwise the result
				// is the lock's end time in epoch milliseconds.
				lockTime = -1;
			} else {
				String timeout = read(keyId + "-a009", "30000");
				String increment = read(keyId + "-a00a", "15000");
				int timeoutValue = Integer.valueOf(timeout);
				int incrementValue = Integer.valueOf(increment);
				String selectedLockTime = read(keyId + "-a007");
				lockTime = timeoutValue + incrementValue * (lockCountValue - 1);
				// E.g. stamp T with count 1 and defaults gives T + 30000.
				lockTime = Long.valueOf(selectedLockTime) + lockTime;
			}
		}
		
		return lockTime;
	}

	@Override
	public void writeReenrolFlag(Context context, String enrolmentId)
			throws Exception {
		// The flag is the presence of a key-store entry named from the enrolment ID, not a value
		// in secureStorage, so resetLock and remove leave it alone.
		SecureStorageFactory.getKeyStoreInstance(context, null).createSecretKey(enrolmentId + "-a00c", null);
	}

	@Override
	public void removeReenrolFlag(Context context, String enrolmentId)
			throws Exception {
		SecureStorageFactory.getKeyStoreInstance(context, null).removeKey(enrolmentId + "-a00c");
	}

	@Override
	public boolean isReenrolFlagPresent(Context context, String enrolmentId)
			throws Exception {
		return SecureStorageFactory.getKeyStoreInstance(context, null).hasKey(enrolmentId + "-a00c");
	}

}
