/*
 * Keeps named byte blobs as encrypted files in the app's private files directory, using the one
 * Cryptography and SecretKey supplied at construction for every call. write streams the plaintext
 * through encrypt into the file, and read streams the file through decrypt into memory. encrypt
 * and decrypt apply the same key to byte arrays without touching storage.
 */
package com.qualevik.sdk.crypto.storage;

import android.content.Context;

import com.qualevik.sdk.crypto.Cryptography;
import com.qualevik.sdk.crypto.SecureStorage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import javax.crypto.SecretKey;

public class SoftwareSecureStorage implements SecureStorage {

	private Context context;
	private Cryptography cryptography;
	private SecretKey key;

	public SoftwareSecureStorage(Context context, Cryptography cryptography, SecretKey key) {
		this.context = context;
		this.cryptography = cryptography;
		this.key = key;

	}

	@Override
	public byte[] read(String name) throws Exception {
		// Throws FileNotFoundException when no file has this name, so callers can check exists
		// first.
		FileInputStream fin = context.openFileInput(name);
		ByteArrayOutputStream bout = new ByteArrayOutputStream();

		cryptography.decrypt(fin, bout, key);

		return bout.toByteArray();
	}

	@Override
	public void write(String name, byte[] raw) throws Exception {
		// MODE_PRIVATE replaces any earlier file of the same name rather than appending to it.
		FileOutputStream fout = context.openFileOutput(name, Context.MODE_PRIVATE);
        cryptography.encrypt(new ByteArrayInputStream(raw), fout, key);
	}

	@Override
	public boolean remove(String name) {
		return context.deleteFile(name);
	}

	@Override
	public boolean exists(String name) {
		File file = new File(context.getFilesDir(), name);
		return file.exists();
	}

	@Override
	public String getType() {
		return "Software";
	}

	@Override
	public byte[] encrypt(byte[] data) throws Exception {
		return cryptography.encrypt(data, key);
	}

	@Override
	public byte[] decrypt(byte[] data) throws Exception {
		return cryptography.decrypt(data, key);
	}

}
