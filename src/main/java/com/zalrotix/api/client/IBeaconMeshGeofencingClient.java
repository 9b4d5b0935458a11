package com.zalrotix.api.client;

/**
 * ジオフェンシング・クライアントです (GeofencingServices / ContinuousDetectionServices が返します).
 */
public interface IBeaconMeshGeofencingClient {
}
