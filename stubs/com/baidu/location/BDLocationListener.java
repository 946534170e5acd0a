/*
 * Stands in for Baidu location's com.baidu.location.BDLocationListener, written from the app's
 * calls: AttendanceActivity.MyLocationListener implements onReceiveLocation only.
 */
package com.baidu.location;

public interface BDLocationListener {

    void onReceiveLocation(BDLocation location);
}
