/*
 * Wraps a Mapbox MapView and centres it on the stored MyArea. The host forwards its lifecycle
 * calls to this class, and onCreate requests the map asynchronously. When the map is ready, init
 * configures it and places the camera, then the style loads. A successful load creates the symbol
 * manager, activates the location component and fires onInitEnded. A failed load fires
 * onDidFailedMapLoad, after which retryInit loads the style again. The camera and location members
 * read mMap, so they need init to have run first.
 */
package com.welterel.shufoo.android.viewparts

import android.app.Activity
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import com.mapbox.mapboxsdk.Mapbox
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.plugins.annotation.SymbolManager
import com.welterel.shufoo.android.constants.Constants
import com.welterel.shufoo.android.entities.MyArea
import com.welterel.shufoo.android.helper.MapboxHelper
import com.welterel.shufoo.android.logic.LocationLogic
import com.welterel.shufoo.android.logic.MyAreaLogic
import com.welterel.shufoo.android.permissions.LocationPermissionHandler
import com.welterel.shufoo.android.util.Logger

/**
 * The success path of style loading dereferences mActivity with !!, so the activity must be
 * non-null by the time a style loads.
 */
class MyAreaMap(val mMapView: MapView, private var mActivity: Activity? = null) {
    private lateinit var mMap: MapboxMap
    /**
     * Invoked only after a style has loaded and the location component has been activated.
     */
    var onInitEnded: (()->Unit)? = null
    var onDidFailedMapLoad: (()->Unit)? = null
    /**
     * Passed to MapboxHelper.loadCopyRight each time the map view finishes loading the map.
     */
    var onGotCopyRight: ((String)->Unit)? = null

    private var mSymbolManager: SymbolManager? = null
    /**
     * Set from the ignoreMovedListener argument of animateCamera and moveCamera, which defaults to
     * true.
     */
    private var mIgnoreMovedListenerOnce = false

    /**
     * Reads the camera target, so it throws if called before init has assigned the lateinit mMap.
     */
    val currentLatLng: LatLng
        get() {
            return mMap.cameraPosition.target
        }

    /**
     * Reloads only the style, so the camera and UI settings applied by init stay in place.
     */
    fun retryInit() {
        Logger.debug("map retry init")
        this.loadStyle()
    }

    fun init(map: MapboxMap, myArea: MyArea?) {
        mMap = map

        // Falls back to DEFAULT_LOCATION when no area is stored.
        val runnable: LatLng = if (myArea != null) {
            LatLng(myArea.lat, myArea.lng)
        } else {
            DEFAULT_LOCATION
        }

        mMap.uiSettings.isCompassEnabled = false
        mMap.uiSettings.isTiltGesturesEnabled = false

        mMap.uiSettings.setLogoEnabled(false)
        mMap.uiSettings.isAttributionEnabled = false

        // Zoom is limited to the range 5 to 21 and the camera target to JAPAN_AREA_BOUNDS. The
        // starting zoom of 16 lies inside that range.
        mMap.setMaxZoomPreference(21.0)
        mMap.setMinZoomPreference(5.0)

        mMap.setLatLngBoundsForCameraTarget(Constants.JAPAN_AREA_BOUNDS)

        mMap.cameraPosition = CameraPosition.Builder()
                .target(LatLng(runnable.latitude, runnable.longitude))
                .zoom(FIXED_ZOOM_PREFERENCE)
                .build()

        // The style loads last, so its callbacks see a fully configured map.
        this.loadStyle()
    }

    fun lastKnownLocation(): Location? {
        return getLastKnownLocation()
    }

    /**
     * Stays true until a successful style load activates the location component.
     */
    val locationNotActivated: Boolean
        get() {
            return !mMap.locationComponent.isLocationComponentActivated
        }

    fun toggleLocationIcon() {
        // Does nothing until the style has loaded. After that, the location icon is shown only
        // while the normal location permission is granted.
        if (locationNotActivated) return
        mActivity?.let{ activity ->
            mMap.locationComponent.isLocationComponentEnabled = LocationPermissionHandler.isNormalLocationPermissionGranted(activity)
        }
    }

    /**
     * The new position keeps the current bearing and tilt. The flag is recorded before the
     * animation starts.
     */
    fun animateCamera(lat: Double, lng: Double, zoom: Double? = null, ignoreMovedListener:Boolean = true) {
        val p = this.prepareCameraPos(lat, lng, zoom)
        mIgnoreMovedListenerOnce = ignoreMovedListener
        mMap.animateCamera(CameraUpdateFactory.newCameraPosition(p))
    }

    /**
     * Same as animateCamera, but jumps to the position without animating.
     */
    fun moveCamera(lat: Double, lng: Double, zoom: Double? = null, ignoreMovedListener: Boolean = true) {
        val p = this.prepareCameraPos(lat, lng, zoom)
        mIgnoreMovedListenerOnce = ignoreMovedListener
        mMap.moveCamera(CameraUpdateFactory.newCameraPosition(p))
    }

    private fun loadStyle() {
        // The loaded style arrives as it, and both the SymbolManager and the location component
        // are built from it.
        MapboxHelper.loadStyle(mMap, mActivity,
                onFailure = {
                    this.onDidFailedMapLoad?.invoke()
                },
                onSuccess = {
                    mSymbolManager = SymbolManager(mMapView, mMap, it)
                    mMap.locationComponent.activateLocationComponent(MapboxHelper.createLocationComponent(mActivity!!,  it))
                    this.onInitEnded?.invoke()
                })
    }

    /* Lifecycle related - must call them for the map view */
    fun onCreate(savedInstanceState: Bundle?) {
        // The MapView gets its onCreate before getMapAsync is called.
        mMapView.onCreate(savedInstanceState)
        this.getMapAsync()
    }

    fun onStart() {
        Logger.debug("Map onStart")
        mMapView.onStart()
    }

    fun onResume() {
        Logger.debug("Map onResume")
        mMapView.onResume()
    }

    fun onPause() {
        Logger.debug("Map onPause")
        mMapView.onPause()
    }

    fun onStop() {
        Logger.debug("Map onStop")
        mMapView.onStop()
    }

    fun onSaveInstanceState(outState: Bundle) {
        Logger.debug("Map onSaveInstanceState")
        mMapView.onSaveInstanceState(outState)
    }

    fun onLowMemory() {
        Logger.debug("Map onLowMemory")
        mMapView.onLowMemory()
    }

    /**
     * Only forwards the call to the MapView; the symbol manager is not released here.
     */
    fun onDestroy() {
        Logger.debug("Map onDestroy")
        mMapView.onDestroy()
    }
    /* <= Lifecycle related */

    private fun prepareCameraPos(lat: Double, lng: Double, zoom: Double?= null) : CameraPosition {
        // Copies bearing and tilt from the current camera. The zoom is added to the builder only
        // when it is given, so a null zoom leaves it out.
        val builder = CameraPosition.Builder()
                .target(LatLng(lat, lng))
                .bearing(mMap.cameraPosition.bearing)
                .tilt(mMap.cameraPosition.tilt)
        if (zoom != null) {
            builder.zoom(zoom)
        }
        return builder.build()
    }

    private fun getMapAsync() {
        mMapView.getMapAsync { m ->
            this.onMapReady(m)
        }
    }

    private fun onMapReady(m: MapboxMap) {
        // Registered before init, so the listener is already in place when the first load
        // finishes.
        mMapView.addOnDidFinishLoadingMapListener {
            Logger.debug("ShopSearchMap addOnDidFinishLoadingMapListener")
            MapboxHelper.loadCopyRight(mMap, mActivity, this.onGotCopyRight)
        }
        // Starts from the area MyAreaLogic returns for the activity, or from the default when that
        // is null.
        this.init(m, MyAreaLogic().getMyArea(mActivity))
    }

    companion object {
        /**
         * DEFAULT_LOCATION truncated to four decimal places: 35.689487 becomes 35.6894, not the
         * rounded 35.6895.
         */
        val DEFAULT_LOCATION_DIGIT4 = LatLng(35.6894, 139.6917)
        private val DEFAULT_LOCATION = LatLng(35.689487, 139.691706)
        private const val FIXED_ZOOM_PREFERENCE = 16.0

        fun createMap(activity: Activity) {
            // Sets up the Mapbox singleton with a null access token before any map is used.
            Mapbox.getInstance(activity, null)
        }
    }

    private
    fun getLastKnownLocation(): Location? {
        // Returns null without the normal location permission. Otherwise it passes the system
        // LocationManager to LocationLogic.
        if (!LocationPermissionHandler.isNormalLocationPermissionGranted(mActivity)) return null
        val locationManager = mActivity!!.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return LocationLogic.getGpsLastKnownLocation(locationManager)
    }
}
