package com.prilaria.couponland;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by the main screen; nothing reads a location from it yet.
 */
public class LocationService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		// A null binder means the service can only be started, never bound.
		return null;
	}
}
