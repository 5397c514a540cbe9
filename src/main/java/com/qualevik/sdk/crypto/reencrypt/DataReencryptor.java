package com.qualevik.sdk.crypto.reencrypt;

import android.content.Context;

import com.qualevik.sdk.crypto.Reencryptor;
import com.qualevik.sdk.crypto.cryptography.DataCipher;
import com.qualevik.sdk.crypto.cipher.SecretKeyStore;

import javax.crypto.SecretKey;

/**
 * Re-encrypts data using keys provided by SecretKeyStore
 * The class assumes data is encrypted using the old key and re-encrypts using the new key
 * This class will re-encrypt once and delete the old key once re-encryption is complete
 */
public class DataReencryptor implements Reencryptor {
	private Context context;
	private DataCipher encryptor;
	private DataCipher decryptor;
	private SecretKeyStore keyProvider;
	private SecretKey oldKey;
	private SecretKey newKey;
	private boolean reencrypted;
	
	public DataReencryptor(Context context) {
		this.context = context;
		this.keyProvider = new SecretKeyStore();
		this.decryptor = new DataCipher();
		this.encryptor = new DataCipher();
		// Only the encrypting cipher is set to SHA-256; the decryptor keeps DataCipher's default
		// digest.
		encryptor.setDigestAlgorithm("SHA-256");
	}
	
	/**
	 * Check if Re-encryption is Required
	 * @return true if re-encryption of data required
	 */
	@Override
	public boolean isReencryptRequired() {
		// After finalizeReencrypt this reports false without looking for an old key.
		if(reencrypted) return false;
		// Side effect: the loaded old key is cached here for reencrypt.
		oldKey = keyProvider.loadOldKey(context);
		return (oldKey != null);
	}
	
	/**
	 * Reencrypt the data
	 * @param oldData Data encrypted using the old key
	 * @return Data re-encrypted using the new key. Will return null if re-encryption of data is not required, check with isReencryptRequired() first before calling
	 */
	@Override
	public byte[] reencrypt(byte[] oldData) throws Exception {
		// Loads the old key if isReencryptRequired was not called first; returns null when none is
		// cached and none can be loaded.
		if(oldKey == null && isReencryptRequired() == false) return null;		
		// The new key is loaded once and reused for every later item.
		if(newKey == null) newKey = keyProvider.loadNewKey(context);
		
		byte[] unencryptedData = decryptor.decrypt(oldData, oldKey);
		return encryptor.encrypt(unencryptedData, newKey);
	}
	
	/**
	 * Call after all data has been re-encrypted
	 * Will delete the old key and ensure re-encryption isnt performed again
	 */
	@Override
	public void finalizeReencrypt() {
		// The old key is deleted first; afterwards this instance reports no re-encryption needed.
		keyProvider.deleteOldKey(context);
		oldKey = null;
		reencrypted = true;
	}
}
