/*
 * Holds process-wide SDK settings in one eagerly created singleton that the public SDK class and
 * other components read and write through plain getters and setters. It keeps the Android context,
 * app identity, data-access objects, version data, configuration bundle, current selector, user
 * name, choice-UI mode and capture factory. Values stay until overwritten and are shared by every
 * caller in the process.
 */
package com.qualevik.fido.client.sdk.core.error;

import android.content.Context;
import android.os.Bundle;

import com.qualevik.fido.client.sdk.core.IFidoSdk;
import com.qualevik.fido.client.sdk.init.InitConfig;
import com.qualevik.fido.client.sdk.keys.CounterDao;
import com.qualevik.fido.client.sdk.keys.KeyDao;
import com.qualevik.fido.client.sdk.matching.AuthenticatorSelector;
import com.qualevik.fido.client.sdk.model.Version;
import com.qualevik.sdk.authenticator.CaptureFragmentFactory;

public class SdkState {
	
	/**
	 * Created when the class loads, so getInstance never returns null and needs no locking.
	 */
	private static SdkState instance = new SdkState();

	/**
	 * Volatile so a change to the active flag is visible to other threads at once; the other
	 * fields have no such guarantee.
	 */
	private volatile boolean active;
	private String appId;
	private KeyDao settings;
	private CounterDao listener;
	private Context context;
	private String sdkName;
	private Version version;
	private Version[] versions;
	private Bundle bundle;
	private AuthenticatorSelector session;
	private String userName;
	private IFidoSdk.AuthenticatorChoiceUI authenticatorChoiceUi;
	private CaptureFragmentFactory captureFactory;
	private InitConfig initConfig;

	/**
	 * Private so only the static instance exists; choice UI starts as Standard and the SDK name is
	 * fixed here.
	 */
	private SdkState() {
		this.active = false;
		this.sdkName = "DaonSdk";
		this.authenticatorChoiceUi = IFidoSdk.AuthenticatorChoiceUI.Standard;
	}
	
	public static SdkState getInstance() {
		return instance;
	}

	public IFidoSdk.AuthenticatorChoiceUI getAuthenticatorChoiceUi() {
		return authenticatorChoiceUi;
	}

	public InitConfig getInitConfig() {
		return initConfig;
	}

	public void setInitConfig(InitConfig initConfig) {
		this.initConfig = initConfig;
	}

	public Context getContext() {
		return context;
	}
	public void setContext(Context context) {
		this.context = context;
	}
	public String getAppId() {
		return appId;
	}
	public void setAppId(String appId) {
		this.appId = appId;
	}
	public KeyDao getSettings() {
		return settings;
	}
	public void setSettings(KeyDao settings) {
		this.settings = settings;
	}
	public CounterDao getListener() {
		return listener;
	}
	public void setListener(CounterDao listener) {
		this.listener = listener;
	}
	public boolean isActive() {
		return active;
	}
	public void setActive(boolean active) {
		this.active = active;
	}
	/**
	 * Has no setter, so it always returns the constructor's value.
	 */
	public String getSdkName() {
		return sdkName;
	}

	public Version getVersion() {
		return version;
	}

	public void setVersion(Version version) {
		this.version = version;
	}

	public Version[] getVersions() {
		return versions;
	}

	public void setVersions(Version[] versions) {
		this.versions = versions;
	}

	public Bundle getBundle() {
		return bundle;
	}

	/**
	 * A null argument is replaced with an empty Bundle, so after any call getBundle is non-null,
	 * though it stays null until the first call.
	 */
	public void setBundle(Bundle bundle) {
		
		if (bundle == null) {
			
			this.bundle = new Bundle();
		}
		else {
			this.bundle = bundle;
		}
	}

	public AuthenticatorSelector getSession() {
		return session;
	}

	public void setSession(AuthenticatorSelector session) {
		this.session = session;
	}
	
	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserName() {
		return userName;
	}

	public void setAuthenticatorChoiceUi(IFidoSdk.AuthenticatorChoiceUI authenticatorChoiceUi) {
		this.authenticatorChoiceUi = authenticatorChoiceUi;
	}


	public void setCaptureFragmentFactory(CaptureFragmentFactory captureFactory) {
		this.captureFactory = captureFactory;
	}

	public CaptureFragmentFactory getCaptureFragmentFactory() {
		return captureFactory;
	}
}
