/*
 * Declares the genre-based iBeacon geofencing calls; prepare and startGeofencing report completion
 * through a Task, while stopGeofencing and clearCache return nothing.
 */
package com.zalrotix.api.client;

import android.app.PendingIntent;

import com.zalrotix.api.group.Genre;
import com.zalrotix.api.task.Task;

import java.util.List;

/**
 * ジャンルに属するiBeaconのポイントでジオフェンシングを行うクライアントです.
 * {@link #prepare(List)}でポイントを取得してから{@link #startGeofencing}を呼びます.
 */
public interface IBeaconGenreGeofencingClient {

    Task<Void> prepare(List<Genre> genres);

    Task<Void> startGeofencing(IBeaconGenreGeofencingSettings settings, PendingIntent pendingIntent);

    void stopGeofencing();

    void clearCache();
}
