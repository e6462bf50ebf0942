/*
 * Wraps one private SharedPreferences file so the rest of the app reads and writes a fixed set of
 * settings through static getters and setters. Each setter opens an editor and commits with
 * apply(), which updates memory at once and writes to disk in the background. Each getter supplies
 * its own default when its key is absent. Two methods do more than a plain lookup: the device ID
 * getter creates and stores an ID on first use, and the token setter removes its key when given
 * null.
 */
package com.prisafen.torolynxmap.config;

import android.app.Activity;
import android.content.SharedPreferences;

import com.prisafen.torolynxmap.AppDelegate;

import java.util.UUID;

public class AppPreferences {

    private static String userNameKey = "CurrentUserName";
    private static String useDevUrlKey = "UseDevURL";
    private static String baseApiUrlKey = "CurrentBaseAPIURL";
    private static String localDeviceIdKey = "LocalDeviceID";
    private static String tokenKey = "LynxMapToken";
    private static String hasMapKey = "HasMap";
    private static String holeSelectionModeKey = "HoleSelectionMode";
    private static String autoClearStationsKey = "AutoClearStations";

    /**
     * Every accessor goes through here, so all keys live in the same file, opened in private mode
     * through the application context.
     */
    public static SharedPreferences getPreferences() {
        return AppDelegate.getAppContext().getSharedPreferences("com.prisafen.torolynxmap", Activity.MODE_PRIVATE);
    }

    public static void setUseDevUrl(boolean useDev) {
        getPreferences().edit().putBoolean(useDevUrlKey, useDev).apply();
    }

    public static void setBaseApiUrl(String url) {
        getPreferences().edit().putString(baseApiUrlKey, url).apply();
    }

    public static String getBaseApiUrl() {
        // Returns null until setBaseApiUrl has stored a value.
        return getPreferences().getString(baseApiUrlKey, null);
    }

    public static void setLocalDeviceId(String localDeviceId) {
        getPreferences().edit().putString(localDeviceIdKey, localDeviceId).apply();
    }

    public static String getLocalDeviceId() {
        String deviceId = getPreferences().getString(localDeviceIdKey, null);
        // The first call generates a random UUID and saves it, so later calls return that same ID
        // for as long as the key stays stored.
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            setLocalDeviceId(deviceId);
        }

        return deviceId;
    }

    public static void setUserName(String userName) {
        getPreferences().edit().putString(userNameKey, userName).apply();
    }

    public static String getUserName() {
        // Defaults to a single space rather than null, so a caller such as ManualCommand's
        // constructor can lowercase the result before any name is stored.
        return getPreferences().getString(userNameKey, " ");
    }

    public static void setToken(String token) {
        // A null token removes the key, so getToken returns null again afterwards.
        if (token == null) {
            getPreferences().edit().remove(tokenKey).apply();
        } else {
            getPreferences().edit().putString(tokenKey, token).apply();
        }
    }

    public static String getToken() {
        return getPreferences().getString(tokenKey, null);
    }

    public static void setHasMap(boolean hasMap) {
        getPreferences().edit().putBoolean(hasMapKey, hasMap).apply();
    }

    /**
     * Whether the account has a map; false until setHasMap is called.
     */
    public static boolean hasMap() {
        return getPreferences().getBoolean(hasMapKey, false);
    }

    public static void setHoleSelectionMode(boolean holeSelection) {
        getPreferences().edit().putBoolean(holeSelectionModeKey, holeSelection).apply();
    }

    public static boolean isHoleSelectionMode() {
        // Hole selection mode defaults to on, while hasMap and auto-clear default to off.
        return getPreferences().getBoolean(holeSelectionModeKey, true);
    }

    public static void setAutoClearStations(boolean autoClearStations) {
        getPreferences().edit().putBoolean(autoClearStationsKey, autoClearStations).apply();
    }

    public static boolean isAutoClearStations() {
        return getPreferences().getBoolean(autoClearStationsKey, false);
    }
}
