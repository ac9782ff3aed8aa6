/*
 * Looks up the package manager and six Android system services from a Context once, in the
 * constructor, and keeps them in package-visible final fields so other session classes share the
 * same handles. Each getSystemService result is cast to its manager type here, so callers use the
 * fields directly without further lookups or casts.
 */
package com.lanviza.session;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

class SystemServices {
	final PackageManager packageManager;
	final ActivityManager activityManager;
	final TelephonyManager telephonyManager;
	final SensorManager sensorManager;
	final LocationManager locationManager;
	final WifiManager wifiManager;
	final ConnectivityManager connectivityManager;

	SystemServices(Context context) {
		this.packageManager = context.getPackageManager();
		this.activityManager = (android.app.ActivityManager)
				context.getSystemService(Context.ACTIVITY_SERVICE);
		this.telephonyManager = (TelephonyManager)
				context.getSystemService(Context.TELEPHONY_SERVICE);
		this.sensorManager = (SensorManager)
				context.getSystemService(Context.SENSOR_SERVICE);
		this.locationManager = (LocationManager)
				context.getSystemService(Context.LOCATION_SERVICE);
		this.wifiManager = (WifiManager)
				context.getSystemService(Context.WIFI_SERVICE);
		this.connectivityManager = (ConnectivityManager)
				context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}
}
