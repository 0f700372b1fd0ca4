/*
 * Every fix from the device's network provider reaches the listener as a success, so a test never
 * sees the AMap SDK's failure path, where the listener gets an AMapLocation with a nonzero error
 * code. Of the option, only once-location and Wi-Fi scan are read.
 */
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Looper;

/**
 * Stand-in for the AMap SDK's location client (com.amap.api:location), which can't locate here:
 * it needs its native library and AMap's servers. Compiled with the tests, it comes before the
 * SDK's jar. It holds only the members the app calls and reports the network fix that the device
 * (Robolectric's location manager) gives it: a Wi-Fi fix while Wi-Fi scan results are at hand,
 * otherwise a cell fix, in the device's WGS-84.
 */
public class AMapLocationClient {
  private static boolean privacyShown;
  private static boolean privacyAgreed;
  private final Context context;
  private AMapLocationClientOption option = new AMapLocationClientOption();
  private AMapLocationListener listener;
  private LocationListener updates;

  public AMapLocationClient(Context context) throws Exception {
    if (!privacyShown || !privacyAgreed) throw new Exception("privacy agreement missing");
    this.context = context;
  }

  public static void updatePrivacyShow(Context context, boolean contains, boolean show) {
    privacyShown = contains && show;
  }

  public static void updatePrivacyAgree(Context context, boolean agree) {
    privacyAgreed = agree;
  }

  public void setLocationOption(AMapLocationClientOption option) {
    this.option = option;
  }

  public void setLocationListener(AMapLocationListener listener) {
    this.listener = listener;
  }

  public void startLocation() {
    if (updates != null) return;
    LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    updates = this::report;
    manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, updates, Looper.getMainLooper());
  }

  public void stopLocation() {
    if (updates == null) return;
    ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(updates);
    updates = null;
  }

  public void onDestroy() {
    stopLocation();
    listener = null;
  }

  private void report(Location fix) {
    if (option.isOnceLocation()) stopLocation();
    WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    boolean scanned = option.isWifiScan() && wifi.getScanResults() != null && !wifi.getScanResults().isEmpty();
    AMapLocation location = new AMapLocation(fix);
    location.setErrorCode(AMapLocation.LOCATION_SUCCESS);
    location.setLocationType(scanned ? AMapLocation.LOCATION_TYPE_WIFI : AMapLocation.LOCATION_TYPE_CELL);
    location.setCoordType(AMapLocation.COORD_TYPE_WGS84);
    location.setMock(fix.isMock());
    if (listener != null) listener.onLocationChanged(location);
  }
}
