package com.qualevik.fido.client.sdk.extension;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.qualevik.fido.client.sdk.authenticator.UafSession;
import com.qualevik.fido.client.sdk.core.error.SdkState;
import com.qualevik.fido.client.sdk.model.Carrier;
import com.qualevik.fido.client.sdk.model.ExtendedDeviceInfo;
import com.qualevik.fido.client.sdk.model.IPAddress;
import com.qualevik.fido.client.sdk.model.WifiInfo;
import com.google.gson.Gson;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Adds carriers, IP addresses and Wi-Fi info as JSON when "com.qualevik.sdk.deviceInfo.ext" parses as
 * true. Missing permissions leave the matching parts empty or null rather than failing.
 */
public class ExtendedDeviceInfoExtension implements ExtensionProvider {

	ExtensionRegistry settings;
	
	@Override
	public Bundle provideBundle(UafSession request) {
		Bundle result = null;
		if (Boolean.parseBoolean(settings.getStringOrDefault("com.qualevik.sdk.deviceInfo.ext", "false"))) {
			result = new Bundle();
			result.putString("com.qualevik.sdk.response.deviceInfo.ext", getExtendedDeviceInfoJson());
		}
		return result;
	}

	public ExtendedDeviceInfoExtension() {
		settings = SettingsHolder.getSettings();
	}

	private String getExtendedDeviceInfoJson() {
		ExtendedDeviceInfo deviceInfo = new ExtendedDeviceInfo();
		deviceInfo.setCarriers(getCarriers());
		deviceInfo.setIPAddresses(getIpAddresses());
		deviceInfo.setWifiInfo(getWifiInfo());
		return new Gson().toJson(deviceInfo);
	}

	/**
	 * Returns wifi information
	 * 
	 * @return WifiInfo object
	 */
	private WifiInfo getWifiInfo() {
		// Stays null without ACCESS_WIFI_STATE or a WifiManager. Gson then omits the field.
		WifiInfo wifiInfo = null;
		if (hasPermission(Manifest.permission.ACCESS_WIFI_STATE)) {
			// The service is fetched from the application context, not the stored context itself.
			WifiManager wifiManager = (WifiManager)SdkState.getInstance().getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			if (wifiManager != null) {
				wifiInfo = new WifiInfo();
				android.net.wifi.WifiInfo info = wifiManager.getConnectionInfo();
				wifiInfo.setMacAddress(info.getMacAddress());
				wifiInfo.setRSSI(info.getRssi());
				wifiInfo.setSSID(info.getSSID());
			}
		}
		return wifiInfo;
	}

	/**
	 * Returns collection of the device IP addresses for all network interfaces.
	 * 
	 * @return array of {@link IPAddress} objects, each representing an IP address.
	 */
	private IPAddress[] getIpAddresses() {
		List<IPAddress> ipAddressesList = new ArrayList<>();
		// Any exception stops the enumeration. Addresses collected before it are still returned,
		// so the list may be partial, and it is never null.
		try {
			for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address :  Collections.list(networkInterface.getInetAddresses())) {
					if (!address.isLoopbackAddress()) {
						String sAddr = address.getHostAddress();
						boolean isIPv4 = false;
						// Only IPv6 text contains a colon; dotted IPv4 never does.
						if (sAddr.indexOf(':')<0){
							isIPv4=true;
						}
						if (!isIPv4) {
							int delim = sAddr.indexOf('%'); // drop ip6 zone suffix
							// Example: "fe80::1%wlan0" on wlan0 becomes "FE80::1" with id
							// "wlan0_ipv6". An IPv4 address on wlan0 gets id "wlan0_ip4".
							sAddr = delim<0 ? sAddr : sAddr.substring(0, delim);
							sAddr = sAddr.toUpperCase();
						}
						IPAddress addr = new IPAddress(); 
						addr.setId(networkInterface.getName()+(isIPv4 ? "_ip4" : "_ipv6"));
						addr.setAddress(sAddr);
						ipAddressesList.add(addr);
					}
				}
			}
		} catch (Exception e) {
			// do nothing
		}
		return ipAddressesList.toArray(new IPAddress[ipAddressesList.size()]);
	}

	/**
	 * Returns information about all carriers assigned to the device.
	 * <p>
	 * For versions below Android 7 there is only one network carrier supported. It is based on default subscription id.
	 * <p>
	 * For Android 7 and up, cellular network info is looked up for all active subscriptions.
	 * <p>
	 * On a dual sim phone it will contain information about subscriptions for both sim cards.
	 * 
	 * @return An array of carriers, where {@link Carrier} object represents single carrier.
	 */
	@SuppressWarnings("MissingPermission") // Permissions are checked before the protected calls.
	private Carrier[] getCarriers() {
		List<Carrier> carriers = new ArrayList<>();
        // Always returns an array, empty when there is no telephony service, no READ_PHONE_STATE
        // or no subscriber id.
        TelephonyManager manager = (TelephonyManager)SdkState.getInstance().getContext().getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null && hasPermission(Manifest.permission.READ_PHONE_STATE)) {
        	String subscriberId = manager.getSubscriberId();
	        // With no subscriber id, no carriers are reported on any API level.
	        if (subscriberId==null || subscriberId.isEmpty()) {
	        	return carriers.toArray(new Carrier[carriers.size()]);
	        }
        	// Location permission only decides whether cell info is read; carriers are built
        	// either way.
        	boolean locationPermitted = hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
	        int version = Build.VERSION.SDK_INT;
	        // From API 24, each active subscription gets its own TelephonyManager, so a dual-SIM
	        // device yields two carriers. Below that, the default manager gives exactly one.
	        if (version >= Build.VERSION_CODES.N) {
		        SubscriptionManager sManager = SubscriptionManager.from(SdkState.getInstance().getContext());
		        if (sManager!=null) {
			        List<SubscriptionInfo> list = sManager.getActiveSubscriptionInfoList();
			        if (list != null) {
			        	for ( SubscriptionInfo sInfo : list ) {
				        	carriers.add(getCarrier(manager.createForSubscriptionId(sInfo.getSubscriptionId()), locationPermitted));
				        }
			        }
		        }
	        } else {
	        	carriers.add(getCarrier(manager, locationPermitted));
	        }
        }
		return carriers.toArray(new Carrier[carriers.size()]);
	}

	/**
	 * Returns carrier information based on TelephonyManager.
	 * <p>
	 * Required permission is {@link Manifest.permission#READ_PHONE_STATE}.
	 * <p>
	 * On Android 7 and higher the {@link TelephonyManager} instance MUST be the one for the active subscription.
	 * <p>
	 * Resulting object may not contain cell info. That happens when:
	 * <ul>
	 * <li> Permission {@link Manifest.permission#ACCESS_COARSE_LOCATION} is not granted </li>
	 * </ul>
	 * 
	 * @param manager {@link TelephonyManager} instrance for specific subscription
	 * @param locationPermitted is permission {@link Manifest.permission#ACCESS_COARSE_LOCATION} granted
	 * @return constructed carrier object
	 */
	@SuppressWarnings("MissingPermission") // Permissions are checked prior to this method calling.
	@SuppressLint("MissingPermission")
	private Carrier getCarrier(TelephonyManager manager, boolean locationPermitted) {
		// The caller must already hold READ_PHONE_STATE. On API 24+ the manager must be the
		// per-subscription one.
		Carrier carrier = new Carrier();
		carrier.setName(manager.getNetworkOperatorName());
		// IMEI and MEID are read only on version 26 and higher.
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
			String imei = manager.getImei();
			String meid = manager.getMeid();
			// IMEI wins. MEID is used only when IMEI is null or empty. If both are missing, the
			// device id stays unset.
			if (imei!=null && !imei.isEmpty()) {
				carrier.setDeviceId(imei);
			} else {
				if (meid!=null && !meid.isEmpty()) {
					carrier.setDeviceId(meid);
				}
			}
		} else {
			carrier.setDeviceId(manager.getDeviceId());
		}
		String number = manager.getLine1Number();
		if (number!=null && !number.isEmpty()) {
			carrier.setPhoneNumber(manager.getLine1Number());
		}
		carrier.setCC(manager.getNetworkCountryIso());
		String operatorNumeric = manager.getNetworkOperator();
		if (operatorNumeric!=null && !operatorNumeric.isEmpty()) {
			// The network operator string is MCC followed by MNC, e.g. "310260" gives MCC "310"
			// and MNC "260".
			carrier.setMCC(operatorNumeric.substring(0,3));
			carrier.setMNC(operatorNumeric.substring(3));
		}
		if (locationPermitted) {
			List<CellInfo> cells = manager.getAllCellInfo();
			// Stays null when getAllCellInfo returns null or an empty list, so cellInfos is left
			// unset. If cells exist but none are mapped, an empty array is set.
			List<com.qualevik.fido.client.sdk.model.CellInfo> sdkCells = null;
			if (cells != null) {
				for (CellInfo cell : cells) {
					if (sdkCells==null) {
						sdkCells = new ArrayList<>();
					}
					com.qualevik.fido.client.sdk.model.CellInfo sdkCell = null;
					// The platform cell types are sibling classes, so at most one instanceof
					// branch matches. ARFCN, BSIC, EARFCN and UARFCN getters exist only from API
					// 24.
					if (cell instanceof CellInfoGsm) {
						sdkCell = new com.qualevik.fido.client.sdk.model.CellInfoGsm();
						sdkCell.setType("GSM");
						CellInfoGsm cellGsm = (CellInfoGsm)cell;
						sdkCell.setdBm(cellGsm.getCellSignalStrength().getDbm());
						com.qualevik.fido.client.sdk.model.CellInfoGsm sdkCellGsm = (com.qualevik.fido.client.sdk.model.CellInfoGsm)sdkCell;
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
							sdkCellGsm.setARFCN(cellGsm.getCellIdentity().getArfcn());
							sdkCellGsm.setBSIC(cellGsm.getCellIdentity().getBsic());
						}
						sdkCellGsm.setCID(cellGsm.getCellIdentity().getCid());
						sdkCellGsm.setLAC(cellGsm.getCellIdentity().getLac());
					}
					if (cell instanceof CellInfoLte) {
						sdkCell = new com.qualevik.fido.client.sdk.model.CellInfoLte();
						sdkCell.setType("LTE");
						CellInfoLte cellLte = (CellInfoLte)cell;
						sdkCell.setdBm(cellLte.getCellSignalStrength().getDbm());
						com.qualevik.fido.client.sdk.model.CellInfoLte sdkCellLte = (com.qualevik.fido.client.sdk.model.CellInfoLte)sdkCell;
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
							sdkCellLte.setEARFCN(cellLte.getCellIdentity().getEarfcn());
						}
						sdkCellLte.setCI(cellLte.getCellIdentity().getCi());
						sdkCellLte.setPCI(cellLte.getCellIdentity().getPci());
						sdkCellLte.setTAC(cellLte.getCellIdentity().getTac());
					}
					if (cell instanceof CellInfoWcdma) {
						sdkCell = new com.qualevik.fido.client.sdk.model.CellInfoWcdma();
						sdkCell.setType("WCDMA");
						CellInfoWcdma cellWcdma = (CellInfoWcdma)cell;
						sdkCell.setdBm(cellWcdma.getCellSignalStrength().getDbm());
						com.qualevik.fido.client.sdk.model.CellInfoWcdma sdkCellWcdma = (com.qualevik.fido.client.sdk.model.CellInfoWcdma)sdkCell;
						sdkCellWcdma.setCID(cellWcdma.getCellIdentity().getCid());
						sdkCellWcdma.setLAC(cellWcdma.getCellIdentity().getLac());
						sdkCellWcdma.setPSC(cellWcdma.getCellIdentity().getPsc());
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
							sdkCellWcdma.setUARFCN(cellWcdma.getCellIdentity().getUarfcn());
						}
					}
					if (cell instanceof CellInfoCdma) {
						sdkCell = new com.qualevik.fido.client.sdk.model.CellInfoCdma();
						sdkCell.setType("CDMA");
						CellInfoCdma cellCdma = (CellInfoCdma)cell;
						sdkCell.setdBm(cellCdma.getCellSignalStrength().getDbm());
						com.qualevik.fido.client.sdk.model.CellInfoCdma sdkCellCdma = (com.qualevik.fido.client.sdk.model.CellInfoCdma)sdkCell;
						sdkCellCdma.setBasestationId(cellCdma.getCellIdentity().getBasestationId());
						sdkCellCdma.setLatitude(cellCdma.getCellIdentity().getLatitude());
						sdkCellCdma.setLongitude(cellCdma.getCellIdentity().getLongitude());
						sdkCellCdma.setNetworkId(cellCdma.getCellIdentity().getNetworkId());
						sdkCellCdma.setSystemId(cellCdma.getCellIdentity().getSystemId());
					}
					// skip cell types that are not mapped
					if (sdkCell == null) {
						continue;
					}
					sdkCell.setRegistered(cell.isRegistered());
					sdkCells.add(sdkCell);
				}
			}
			if (sdkCells != null) {
				carrier.setCellInfos(sdkCells.toArray(new com.qualevik.fido.client.sdk.model.CellInfo[sdkCells.size()]));
			}
		}
		return carrier;
	}
	
    /**
     * Simple method for permission check.
     * <p>
     * Supports android versions prior to Android M.
     * 
     * @param permission permission name
     * @return true if the permission is granted
     */
    private boolean hasPermission(String permission) {
	    int version = Build.VERSION.SDK_INT;
	    // Before API 23, permissions are granted at install time, so every permission counts as
	    // granted.
	    if (version >= Build.VERSION_CODES.M) {
			return SdkState.getInstance().getContext().checkSelfPermission(permission)
			        == PackageManager.PERMISSION_GRANTED;
	    } else {
	    	return true;
	    }
    }
}
