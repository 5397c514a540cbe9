/*
 * Classifies the runtime as an emulator, a debuggable app or neither, and returns the verdict as
 * the enum constant's name; the emulator check wins when both apply.
 */
package com.qualevik.fido.client.sdk.state;

import android.content.pm.ApplicationInfo;

import com.qualevik.fido.client.sdk.core.error.SdkState;

public class EnvironmentChecker {

	private enum SecurityStatus {
		Emulator,
		Debugger,
		Passed
	}

	// Reports whether the application is running on an emulator or in debug mode
	public static String checkEnvironment() {
		if (isEmulator()) {
			return SecurityStatus.Emulator.toString();
		} else if (isDebuggable()) {
			return SecurityStatus.Debugger.toString();
		} else {
			return SecurityStatus.Passed.toString();
		}
	}

	/**
	 * Any exception while reading properties, such as a null value reaching contains or equals,
	 * makes this report false rather than throw.
	 */
	private static boolean isEmulator() {
		try {
			String architecture = getSystemProperty("ro.hardware");
			boolean goldfish = architecture.contains("goldfish");
			boolean emulator = getSystemProperty("ro.kernel.qemu").equals("1");
			boolean sdkBuild = getSystemProperty("ro.product.model").equals("sdk");
			if (emulator || goldfish || sdkBuild) {
				return true;
			}
			return false;
		} catch (Exception ex) {
			return false;
		}
	}
	
	private static String getSystemProperty(String name) throws Exception {
		Class<?> clazz = Class.forName("android.os.SystemProperties");
		// SystemProperties is reached by reflection; get is static, so the receiver passed to
		// invoke is ignored.
		return (String) clazz.getMethod("get", new Class<?>[] {String.class}).invoke(clazz, new Object[] {name});
	}
	   
	// This method provides a trivial check whether the application is running in debug mode
	private static boolean isDebuggable() {
		ApplicationInfo appinfo = SdkState.getInstance().getContext().getApplicationInfo();
		// Reads the manifest's debuggable flag only; it does not detect an attached debugger.
		return (0 != (appinfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));
	}


}
