/*
 * Tracks which location providers are enabled and returns the device's last known position as a
 * JSON string of longitude and latitude. A lazily created singleton holds the LocationManager.
 * StartLocation records provider state, checks permission and registers one shared listener, whose
 * callbacks update that state and re-register when a provider is enabled. GetLocation retries
 * StartLocation when needed, then queries providers in GPS, network, passive order.
 * CheckPermission and onRequestPermissionsResult drive the runtime permission request and start
 * location once a permission is granted.
 */
package com.solvovan.playpinoy.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSON;
import com.solvovan.playpinoy.CustomUnityPlayerActivity;
import com.solvovan.playpinoy.common.CommonConst;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * GPS
 */
public class LocationUtil {
    /**
     * Created on the first GetInstance call.
     */
    public static LocationUtil Instance;

    private LocationManager locMgr;
    private Location loc;
    /**
     * The provider flags are set by StartLocation and cleared or changed by the listener
     * callbacks.
     */
    private boolean gps_enabled = false;
    private boolean wifi_enabled = false;
    private boolean passive_enabled = false; // 被动
    /**
     * Becomes true once the permission check in StartLocation passes, even if no provider is
     * enabled. GetLocation uses it to tell "started, nothing available" from "never started".
     */
    private boolean hasInit = false;

    public LocationUtil() {
        try {
            // On failure locMgr stays null, so the provider checks in StartLocation throw and are
            // swallowed, leaving all flags false.
            locMgr = (LocationManager) CustomUnityPlayerActivity.instance.getSystemService(Context.LOCATION_SERVICE);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static LocationUtil GetInstance() {
        if(Instance == null) {
            Instance = new LocationUtil();
        }
        return Instance;
    }

    public boolean StartLocation() {
        try {
            // An exception here keeps whatever flag values were set before.
            gps_enabled = locMgr.isProviderEnabled(LocationManager.GPS_PROVIDER);
            wifi_enabled = locMgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            passive_enabled = locMgr.isProviderEnabled(LocationManager.PASSIVE_PROVIDER);
        } catch(Exception ex) {

        }
        // Either fine or coarse permission is enough to continue.
        if (ActivityCompat.checkSelfPermission(CustomUnityPlayerActivity.instance, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(CustomUnityPlayerActivity.instance, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            SdkLog("StartLocation CheckPermission Fail");
            return false;
        }

        // This is set before the provider check, so a device with permission but no enabled
        // provider still counts as initialised.
        hasInit = true;
        if(!gps_enabled && !wifi_enabled && !passive_enabled){
            SdkLog("StartLocation Gps, wifi, passive not enabled");
            return false;
        }
        if (gps_enabled) {
            // GPS uses no time limit and a 10 m distance filter; network and passive get both
            // limits at zero. The same listener is used for all three, so one removeUpdates stops
            // every provider.
            locMgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 10, locationListener);
        }
        if(wifi_enabled) {
            locMgr.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
        }
        if(passive_enabled) {
            locMgr.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0, 0, locationListener);
        }
        return true;
    }

    public void StopLocation() {
        locMgr.removeUpdates(locationListener);
    }

    public String GetLocation() {
        // If no flag is set and start already ran, the method gives ""; otherwise it retries once
        // and gives "" if that also fails.
        if(!gps_enabled && !wifi_enabled && !passive_enabled){ // 没有成功初始化获取
			SdkLog("GetLocation failed for gps, wifi, passive not enabled");
            if(hasInit) { // 初始化成功,但是没有GPS与WIFI无法成功获取
                return "";
            } else { // 没有初始化,尝试再次初始化一次
                if(!StartLocation()) { // 再次初始化失败,没有GPS与WIFI无法成功获取
                    return "";
                }
            }
        }

        if(locMgr == null) {
            SdkLog("GetLocation locMgr is null");
            return "";
        }

        // This is reached when a flag is set but the permission check has never passed.
        if(!hasInit){ // 再次初始化一次
            StartLocation();
        }

        if (ActivityCompat.checkSelfPermission(CustomUnityPlayerActivity.instance, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(CustomUnityPlayerActivity.instance, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            SdkLog("GetLocation CheckPermission Fail");
            return "";
        }

        ArrayList<String> providerList = new ArrayList<String>();
        if (gps_enabled) {
            providerList.add(LocationManager.GPS_PROVIDER);
        }
        if (wifi_enabled){
            providerList.add(LocationManager.NETWORK_PROVIDER);
        }
        if(passive_enabled){
            providerList.add(LocationManager.PASSIVE_PROVIDER);
        }

        // The first provider with a cached fix wins; if GPS has none but network does, the network
        // coordinates are returned.
        for (String provider : providerList ) {
            Location location = locMgr.getLastKnownLocation(provider);
            if(location != null){
                Map<String,Object> map = new HashMap<String, Object>();
                map.put("longitude",location.getLongitude());
                map.put("latitude", location.getLatitude());
                // The result is a JSON object with "longitude" and "latitude" keys holding
                // doubles.
                String str = JSON.toJSONString(map);
                SdkLog("GetLocation str is " + str);
                return str;
            }
        }
		// "getnull" means at least one provider is enabled but none has a cached fix; "" means no
		// provider is enabled.
		if(providerList.size() > 0){
			return "getnull";
		}
        return "";
    }

    LocationListener locationListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            SdkLog("onLocationChanged" + location.toString());
            if (location != null) {
                loc = location;
            }
        }
        public void onStatusChanged(String provider, int status, Bundle extras) {
            switch (provider) {
                case LocationManager.GPS_PROVIDER:
                    // Only GPS status changes a flag: AVAILABLE sets it true, and any other status
                    // sets it false.
                    gps_enabled = (status == LocationProvider.AVAILABLE);
                    break;
                case LocationManager.NETWORK_PROVIDER:
                    break;
                case LocationManager.PASSIVE_PROVIDER:
                    break;
            }
        }
        public void onProviderEnabled(String provider) {
            switch (provider) {
                case LocationManager.GPS_PROVIDER:
                case LocationManager.NETWORK_PROVIDER:
                case LocationManager.PASSIVE_PROVIDER:
                    // This re-reads all three flags and registers again for each enabled provider.
                    StartLocation(); // 尝试重新获取GPS信息
                    break;
            }
        }
        public void onProviderDisabled(String provider) {
            switch (provider) {
                case LocationManager.GPS_PROVIDER:
                    // Disabling clears the flag but leaves the listener registered.
                    gps_enabled = false;
                    break;
                case LocationManager.NETWORK_PROVIDER:
                    wifi_enabled = false;
                    break;
                case LocationManager.PASSIVE_PROVIDER:
                    passive_enabled = false;
                    break;
            }
        }
    };


    /**
     * Has an empty body, so every SdkLog message in this class is discarded.
     */
    private void SdkLog(String s) {
    }

    /**
     * 检查定位权限,未授权时发起权限申请
     *
     * @return 是否已获得定位权限
     */
    public boolean CheckPermission() {
        // Below API 21 permission is treated as granted without any check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (ContextCompat.checkSelfPermission(CustomUnityPlayerActivity.instance, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(CustomUnityPlayerActivity.instance, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            {
                SdkLog("CheckPermission not granted, start request");
                // Returns false at once; the user's answer arrives later through the activity's
                // permission callback with this request code.
                ActivityCompat.requestPermissions(CustomUnityPlayerActivity.instance, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, CommonConst.REQUEST_PERMISSION_LOCATION);
                return false;
            }
            else{
                SdkLog("CheckPermission granted");
                return true;
            }
        } else {
            SdkLog("CheckPermission SDK_INT < android 21");
            return true;
        }
    }

    public void onRequestPermissionsResult(String[] permissions, int[] grantResults)
    {
        SdkLog("onRequestPermissionsResult");
        // StartLocation runs once per granted entry, so granting both permissions runs it twice,
        // each time registering again.
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                // 判断用户是否 拒绝了权限申请,并不是点击了不在提示
                if (ActivityCompat.shouldShowRequestPermissionRationale(CustomUnityPlayerActivity.instance, permissions[i])) {
                    Log.v("Location", "not permission");
                }
            } else {
                SdkLog("onRequestPermissionsResult begin StartLocation");
                StartLocation();
            }
        }
    }
}
