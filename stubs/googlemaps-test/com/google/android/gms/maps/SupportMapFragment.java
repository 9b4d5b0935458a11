// Test-time stand-in for Google Maps' SupportMapFragment (play-services-maps), whose renderer doesn't run
// under Robolectric: a fragment whose view, a plain View taking the room it is given as the map's surface
// does, shows one GoogleMap (camera and markers kept in memory, no tiles drawn), handed to each
// getMapAsync callback on the main thread once the view exists.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {

    private final List<OnMapReadyCallback> waiting = new ArrayList<>();
    private GoogleMap map;

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new View(inflater.getContext());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        map = new GoogleMap(view);
        deliver();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        map = null;
    }

    /** The map comes on the main thread once this fragment's view exists, as the real fragment hands it out. */
    public void getMapAsync(OnMapReadyCallback callback) {
        waiting.add(callback);
        if (map != null) {
            deliver();
        }
    }

    private void deliver() {
        final GoogleMap ready = map;
        for (final OnMapReadyCallback callback : new ArrayList<>(waiting)) {
            waiting.remove(callback);
            new Handler(Looper.getMainLooper()).post(() -> {
                if (map == ready) {
                    callback.onMapReady(ready);
                }
            });
        }
    }
}
