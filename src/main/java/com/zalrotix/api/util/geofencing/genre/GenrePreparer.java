/*
 * Chains two requests. GenreRequest returns pages for each genre, limited to the targetTypes mask.
 * The pages of all genres are merged, and a PageRequest fetches their points. save then overwrites
 * everything the store held, unlike a replace limited to one point type. If there are no pages, an
 * empty list is saved. Errors reach the callback through toError and leave the store as it was.
 */
package com.zalrotix.api.util.geofencing.genre;

import com.zalrotix.api.GeoPoint;
import com.zalrotix.api.group.Genre;
import com.zalrotix.api.group.Page;
import com.zalrotix.api.request.Callback;
import com.zalrotix.api.request.GenreRequest;
import com.zalrotix.api.request.PageRequest;
import com.zalrotix.api.request.RequestError;
import com.zalrotix.api.util.geofencing.Error;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Fetches the points of the genres' pages of the target kinds (GenreRequest.TARGET_* bits) and
 * saves them in the store; the callback runs on the main thread.
 */
final class GenrePreparer {

    private GenrePreparer() {
    }

    static void prepare(final List<Genre> genres, final int targetTypes, final GenreFileStore store, final PrepareCallback callback) {
        // Checked before any request, so a bad argument throws at once on the caller's thread.
        if (genres == null || genres.isEmpty()) {
            throw new IllegalArgumentException("genres must not be null or empty.");
        }
        final GenreRequest.Builder builder = new GenreRequest.Builder();
        for (final Genre genre : genres) {
            // Every genre is requested with the same targetTypes mask.
            builder.addGenre(genre, targetTypes);
        }
        builder.build().execute(new Callback<Map<Genre, List<Page>>>() {
            @Override
            public void onComplete(final Map<Genre, List<Page>> result) {
                final List<Page> pages = new ArrayList<>();
                // Pages of all genres are appended into one list; a page returned for two genres
                // appears twice here.
                for (final List<Page> list : result.values()) {
                    pages.addAll(list);
                }
                if (pages.isEmpty()) {
                    // Saving an empty list wipes any earlier points, so the store then holds none.
                    store.save(new ArrayList<GeoPoint>());
                    callback.onPrepared();
                    return;
                }
                // All gathered pages are fetched in one PageRequest.
                new PageRequest.Builder().addPages(pages).build().execute(new Callback<Map<Page, List<GeoPoint>>>() {
                    @Override
                    public void onComplete(final Map<Page, List<GeoPoint>> points) {
                        final List<GeoPoint> all = new ArrayList<>();
                        for (final List<GeoPoint> list : points.values()) {
                            all.addAll(list);
                        }
                        // This overwrites every stored point, including points of kinds outside
                        // targetTypes.
                        store.save(all);
                        callback.onPrepared();
                    }

                    @Override
                    public void onError(final RequestError error) {
                        // A failed page fetch reports the error and leaves the earlier saved
                        // points untouched.
                        callback.onError(toError(error));
                    }
                });
            }

            @Override
            public void onError(final RequestError error) {
                callback.onError(toError(error));
            }
        });
    }

    private static Error toError(final RequestError error) {
        // Only NETWORK_ERROR is kept; any other RequestError becomes INTERNAL_ERROR.
        return error == RequestError.NETWORK_ERROR ? Error.NETWORK_ERROR : Error.INTERNAL_ERROR;
    }
}
