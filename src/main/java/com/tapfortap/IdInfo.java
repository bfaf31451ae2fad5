/*
 * Reads device and app identifiers once in initialize and writes them into request JSON through
 * addTo. initialize must run before addTo or getPackageName, because until then the identifiers,
 * the context and the package name are null. AppVersion reads the host app's versionName from the
 * stored context. Because it is a one-shot variable, app_version goes only into the first object
 * passed to addTo.
 */
package com.tapfortap;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Analytics
 *   device_id:   device's id number
 *   android_id:  android's id number
 *   mac_address: wifi mac address of the device
 * App Info:
 *   app_version: version of the host app
 */
class IdInfo {
    private static String telephonyId;
    private static String androidId;
    private static String macAddress;
    private static final AppVersion appVersion = new AppVersion();
    /**
     * Holds the application context, so the static field does not keep an Activity alive.
     */
    private static Context context;
    private static String packageName;

    static void initialize(Context context) {
        IdInfo.context = context.getApplicationContext();
        TelephonyManager tManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        // Reading the device id requires the READ_PHONE_STATE permission.
        telephonyId = tManager.getDeviceId();
        androidId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiMan.getConnectionInfo();
        // Reading wifi connection info requires the ACCESS_WIFI_STATE permission.
        macAddress = wifiInfo.getMacAddress();
        packageName = context.getPackageName();
    }

    static void addTo(JSONObject jObject) throws JSONException {
        // org.json's put removes the key when the value is null, so an identifier that was not
        // available is simply left out.
        jObject.put("device_id", telephonyId);
        jObject.put("android_id", androidId);
        jObject.put("mac_address", macAddress);
        appVersion.addTo(jObject);
    }

    static String getPackageName() {
        return packageName;
    }

    static class AppVersion extends InfoHelpers.OneShotVariable {
        AppVersion() {
            super("app_version");
        }

        @Override
        String get() {
            try {
                String version = context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), 0).versionName;
                // Falls back to "0" when versionName is null or the package cannot be found.
                return version != null ? version : "0";
            } catch (PackageManager.NameNotFoundException e) {
                return "0";
            }
        }
    }
}
