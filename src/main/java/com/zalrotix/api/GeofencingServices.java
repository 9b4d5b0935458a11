/*
 * Static factory for the geofencing clients. Each getter rejects a null Context with
 * IllegalArgumentException and returns a new implementation object, so callers get a fresh client
 * on every call and the class keeps no state. GPS and iBeacon each have a genre client and a mesh
 * client, with the iBeacon ones backed by BLE implementations. Wi-Fi has a genre client and a
 * nearby client, and the scan manager comes from the sensor package.
 */
package com.zalrotix.api;

import android.content.Context;

import com.zalrotix.api.client.GpsGenreGeofencingClient;
import com.zalrotix.api.client.GpsMeshGeofencingClient;
import com.zalrotix.api.client.IBeaconGenreGeofencingClient;
import com.zalrotix.api.client.IBeaconMeshGeofencingClient;
import com.zalrotix.api.client.ScanManagerClient;
import com.zalrotix.api.client.WifiGenreGeofencingClient;
import com.zalrotix.api.client.WifiNearbyGeofencingClient;
import com.zalrotix.core.geofencing.ble.BleGenreGeofencingImpl;
import com.zalrotix.core.geofencing.blemesh.BleMeshGeofencingImpl;
import com.zalrotix.core.geofencing.gps.GpsGenreGeofencingImpl;
import com.zalrotix.core.geofencing.gpsmesh.GpsMeshGeofencingImpl;
import com.zalrotix.core.geofencing.sensor.SensorScanManager;
import com.zalrotix.core.geofencing.wifi.WifiGenreGeofencingImpl;
import com.zalrotix.core.geofencing.wifinearby.WifiNearbyGeofencingImpl;

/**
 * ジオフェンシングの各サービスを提供するクラスです.
 *
 */
public final class GeofencingServices {

    /**
     * Private constructor keeps the class static-only.
     */
    private GeofencingServices() {
    }

    /**
     * ジャンル型ジオフェンシングのクライアントインスタンスを取得します.
     *
     * @param context コンテキスト
     * @return GPSジャンルサービスのインタフェイス
     */
    public static GpsGenreGeofencingClient getGpsGenreGeofencingClient(final Context context) {
        // Same null check as every getter here; nothing else about the Context is checked.
        if (context == null) {
            throw new IllegalArgumentException("context must not be null.");
        }

        return new GpsGenreGeofencingImpl(context);
    }

    /**
     * メッシュ型ジオフェンシングのクライアントインタフェイスを返却します.
     *
     * @param context コンテキスト
     * @return GPSサービスのインタフェイス
     */
    public static GpsMeshGeofencingClient getGpsMeshGeofencingClient(final Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context must not be null.");
        }

        return new GpsMeshGeofencingImpl(context);
    }

    /**
     * ジャンル型ジオフェンシングのクライアントインスタンスを取得します.
     *
     * @param context コンテキスト
     * @return ジャンルサービスのインタフェイス
     */
    public static IBeaconGenreGeofencingClient getIBeaconGenreGeofencingClient(
            final Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context must not be null.");
        }

        // Both iBeacon getters return BLE implementations, one genre-based and one mesh-based.
        return new BleGenreGeofencingImpl(context);
    }

    /**
     * メッシュ型ジオフェンシングのクライアントインスタンスを取得します.
     *
     * @param context コンテキスト
     * @return BLEサービスのインタフェイス
     */
    public static IBeaconMeshGeofencingClient getIBeaconMeshGeofencingClient(
            final Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context must not be null.");
        }

        return new BleMeshGeofencingImpl(context);
    }

    /**
     * スキャンマネージャのクライアントインスタンスを取得します.
     *
     * @param context コンテキスト
     * @return スキャンマネージャーのインタフェイス
     */
    public static ScanManagerClient getScanManagerClient(final Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context must not be null.");
        }

        // The scan manager is a sensor-based implementation, separate from the per-type geofencing
        // clients.
        return new SensorScanManager(context);
    }

    /**
     * ジャンル型ジオフェンシングのクライアントインスタンスを取得します.
     *
     * @param context コンテキスト
     * @return WIFIサービスのインタフェイス
     */
    public static WifiGenreGeofencingClient getWifiGenreGeofencingClient(final Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context must not be null.");
        }

        return new WifiGenreGeofencingImpl(context);
    }

    /**
     * Wi-Fi近傍型ジオフェンシングのクライアントインスタンスを取得します.
     *
     * @param context コンテキスト
     * @return WIFIサービスのインタフェイス
     */
    public static WifiNearbyGeofencingClient getWifiNearbyGeofencingClient(final Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context must not be null.");
        }

        // The nearby and genre Wi-Fi clients are separate implementations, so a caller that needs
        // both obtains each one separately.
        return new WifiNearbyGeofencingImpl(context);
    }

}
