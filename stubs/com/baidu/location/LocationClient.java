/*
 * Stands in for Baidu location's com.baidu.location.LocationClient (location service, not served
 * here), written from the app's calls in AttendanceActivity: new LocationClient(context),
 * registerLocationListener, setLocOption, start, stop, isStarted.
 * On start it reports, on the main thread, the freshest last known location of Android's
 * LocationManager (GPS and/or network provider, as the option's mode and openGps allow) to the
 * registered listeners, or TypeCriteriaException when there is none.
 */
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

    private final Context mContext;
    private final List<BDLocationListener> mListeners = new ArrayList<BDLocationListener>();
    private final Handler mMain = new Handler(Looper.getMainLooper());
    private LocationClientOption mOption = new LocationClientOption();
    private boolean mStarted;

    private final Runnable mReport = new Runnable() {
        @Override
        public void run() {
            if (!mStarted) {
                return;
            }
            BDLocation location = locate();
            for (BDLocationListener listener : new ArrayList<BDLocationListener>(mListeners)) {
                listener.onReceiveLocation(location);
            }
        }
    };

    public LocationClient(Context context) {
        mContext = context;
    }

    public void registerLocationListener(BDLocationListener listener) {
        mListeners.add(listener);
    }

    public void setLocOption(LocationClientOption option) {
        mOption = option;
    }

    public void start() {
        if (!mStarted) {
            mStarted = true;
            mMain.post(mReport);
        }
    }

    public void stop() {
        mStarted = false;
        mMain.removeCallbacks(mReport);
    }

    public boolean isStarted() {
        return mStarted;
    }

    private BDLocation locate() {
        LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        Location gps = null;
        Location network = null;
        if (manager != null) {
            if (mOption.openGps && mOption.mode != LocationClientOption.LocationMode.Battery_Saving) {
                gps = lastKnown(manager, LocationManager.GPS_PROVIDER);
            }
            if (mOption.mode != LocationClientOption.LocationMode.Device_Sensors) {
                network = lastKnown(manager, LocationManager.NETWORK_PROVIDER);
            }
        }
        if (gps != null && (network == null || gps.getTime() >= network.getTime())) {
            return new BDLocation(BDLocation.TypeGpsLocation, gps.getLatitude(), gps.getLongitude());
        }
        if (network != null) {
            return new BDLocation(BDLocation.TypeNetWorkLocation, network.getLatitude(), network.getLongitude());
        }
        return new BDLocation(BDLocation.TypeCriteriaException, Double.MIN_VALUE, Double.MIN_VALUE);
    }

    private Location lastKnown(LocationManager manager, String provider) {
        Location location;
        try {
            location = manager.getLastKnownLocation(provider);
        } catch (SecurityException e) {
            return null;    // no location permission: no basis for a fix
        }
        if (location != null && location.isMock() && !mOption.enableSimulateGps) {
            return null;
        }
        return location;
    }
}
