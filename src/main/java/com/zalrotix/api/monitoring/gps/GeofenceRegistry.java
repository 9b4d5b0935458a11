/*
 * A process-wide registry mapping each geofence request id to the GoogleApiClient that added it,
 * and each client to its listeners. addGeofences records ownership and registers the fences with
 * one shared broadcast PendingIntent; Receiver turns an incoming intent into a GeofencingEvent and
 * calls only the listeners of the clients owning the triggering fences, or every listener when the
 * event names none. Both maps are guarded by the instance's monitor, while the Play services calls
 * run outside it.
 */
package com.zalrotix.api.monitoring.gps;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Adds and removes geofences with Google Play services, which report transitions by one
 * PendingIntent to {@link Receiver}; the registry hands each event to the listeners registered
 * for the client.
 */
public final class GeofenceRegistry {

    private static final GeofenceRegistry INSTANCE = new GeofenceRegistry();

    private final Map<GoogleApiClient, List<GeofenceListener>> listeners = new HashMap<>();

    /**
     * Request id to adding client; a later add of the same id by another client takes over its
     * ownership.
     */
    private final Map<String, GoogleApiClient> owners = new HashMap<>();

    private GeofenceRegistry() {
    }

    public static GeofenceRegistry getInstance() {
        return INSTANCE;
    }

    public PendingResult<Status> addGeofences(final GeofencingRequest request, final GoogleApiClient client) {
        synchronized (this) {
            for (final Geofence geofence : request.getGeofences()) {
                owners.put(geofence.getRequestId(), client);
            }
        }
        return LocationServices.GeofencingApi.addGeofences(client, request, pendingIntent(client.getContext()));
    }

    public PendingResult<Status> removeGeofences(final List<String> requestIds, final GoogleApiClient client) {
        synchronized (this) {
            for (final String id : requestIds) {
                // Compared by identity, so removing an id that another client has since re-added
                // keeps that client as owner; the fence removal itself is still sent for every id.
                if (owners.get(id) == client) {
                    owners.remove(id);
                }
            }
        }
        return LocationServices.GeofencingApi.removeGeofences(client, requestIds);
    }

    public synchronized void registerListener(final GoogleApiClient client, final GeofenceListener listener) {
        List<GeofenceListener> list = listeners.get(client);
        if (list == null) {
            list = new ArrayList<>();
            listeners.put(client, list);
        }
        // A listener is kept once per client, so registering it twice does not double its calls.
        if (!list.contains(listener)) {
            list.add(listener);
        }
    }

    public synchronized void unregisterListener(final GoogleApiClient client, final GeofenceListener listener) {
        final List<GeofenceListener> list = listeners.get(client);
        // The client's entry is dropped once its last listener goes, so the map holds no clients
        // with empty lists.
        if (list != null && list.remove(listener) && list.isEmpty()) {
            listeners.remove(client);
        }
    }

    private synchronized List<GeofenceListener> allListeners() {
        final List<GeofenceListener> all = new ArrayList<>();
        for (final List<GeofenceListener> list : listeners.values()) {
            all.addAll(list);
        }
        return all;
    }

    private synchronized List<GeofenceListener> listenersFor(final GeofencingEvent event) {
        final List<Geofence> triggering = event.getTriggeringGeofences();
        if (triggering == null) {
            return allListeners();
        }
        final List<GeofenceListener> result = new ArrayList<>();
        for (final Geofence geofence : triggering) {
            // An id with no recorded owner looks up a null client, finds no list and is skipped;
            // the contains check gives each listener one call even when several of its fences
            // trigger together.
            final List<GeofenceListener> list = listeners.get(owners.get(geofence.getRequestId()));
            if (list != null) {
                for (final GeofenceListener listener : list) {
                    if (!result.contains(listener)) {
                        result.add(listener);
                    }
                }
            }
        }
        return result;
    }

    private static PendingIntent pendingIntent(final Context context) {
        // Request code 0 and the same Intent give every client one shared PendingIntent, so the
        // intent carries no client and routing comes from the owners map; it is mutable so Play
        // services can fill in the event extras.
        return PendingIntent.getBroadcast(context, 0, new Intent(context, Receiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }

    /** Receives the transitions from Google Play services (declared in the manifest). */
    public static final class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final GeofencingEvent event = GeofencingEvent.fromIntent(intent);
            if (event == null) {
                return;
            }
            // listenersFor returns a copy, so listeners run outside the lock and may register or
            // unregister during this loop.
            for (final GeofenceListener listener : INSTANCE.listenersFor(event)) {
                listener.onGeofenceEvent(event);
            }
        }
    }
}
