/*
 * Shows shop search results as pins on a Mapbox map and reports map events back to the host
 * screen. The host forwards its lifecycle calls. onCreate asks for the map asynchronously, and
 * onMapReady then picks a start position and calls init, which configures the camera and loads the
 * style. A successful style load creates the SymbolManager, activates the location component and
 * fires onInitEnded. Each shop pin is an inflated layout drawn to a bitmap, registered as a style
 * image under the shop id and shown as a Symbol stored in `symbols` under that id, so a click on a
 * symbol is mapped back to the shop id.
 */
package com.welterel.shufoo.android.viewparts

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.mapbox.mapboxsdk.Mapbox
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.plugins.annotation.OnSymbolClickListener
import com.mapbox.mapboxsdk.plugins.annotation.Symbol
import com.mapbox.mapboxsdk.plugins.annotation.SymbolManager
import com.mapbox.mapboxsdk.plugins.annotation.SymbolOptions
import com.welterel.shufoo.android.BaseFragmentActivity
import com.welterel.shufoo.android.R
import com.welterel.shufoo.android.constants.Constants
import com.welterel.shufoo.android.entities.MyArea
import com.welterel.shufoo.android.entities.SearchShop
import com.welterel.shufoo.android.extension.dp
import com.welterel.shufoo.android.helper.MapboxHelper
import com.welterel.shufoo.android.logic.LocationLogic
import com.welterel.shufoo.android.logic.MyAreaLogic
import com.welterel.shufoo.android.permissions.LocationPermissionHandler
import com.welterel.shufoo.android.util.ImageUtil
import com.welterel.shufoo.android.util.Logger

/**
 * Takes an optional activity: without it addShopIcon does nothing, and the paths that use
 * `activity!!` (style load success, GPS lookup) need it set.
 */
class ShopSearchMap(val mMapView: MapView, private var activity: Activity? = null) {

    companion object {
        /**
         * Sets up the Mapbox singleton with the activity context; Mapbox requires this before a
         * MapView is created.
         */
        fun createMap(activity: Activity) {
            Mapbox.getInstance(activity, null)
        }

        private const val FIXED_ZOOM_PREFERENCE = 16.0
        /**
         * Each category id maps to four drawable ids in a fixed order (category icon, pin, pina,
         * pinf), so any reader indexing these lists by position depends on that order.
         */
        var SHOP_SEARCH_CATEGORY_ID_RES_MAP: Map<Int, List<Int>> = mapOf(
            101 to listOf(R.drawable.cate01, R.drawable.cate01pin, R.drawable.cate01pina, R.drawable.cate01pinf),
            107 to listOf(R.drawable.cate02, R.drawable.cate02pin, R.drawable.cate02pina, R.drawable.cate02pinf),
            103 to listOf(R.drawable.cate03, R.drawable.cate03pin, R.drawable.cate03pina, R.drawable.cate03pinf),
            109 to listOf(R.drawable.cate04, R.drawable.cate04pin, R.drawable.cate04pina, R.drawable.cate04pinf),
            104 to listOf(R.drawable.cate05, R.drawable.cate05pin, R.drawable.cate05pina, R.drawable.cate05pinf),
            102 to listOf(R.drawable.cate06, R.drawable.cate06pin, R.drawable.cate06pina, R.drawable.cate06pinf),
            105 to listOf(R.drawable.cate07, R.drawable.cate07pin, R.drawable.cate07pina, R.drawable.cate07pinf),
            108 to listOf(R.drawable.cate08, R.drawable.cate08pin, R.drawable.cate08pina, R.drawable.cate08pinf),
            106 to listOf(R.drawable.cate09, R.drawable.cate09pin, R.drawable.cate09pina, R.drawable.cate09pinf),
            115 to listOf(R.drawable.cate10, R.drawable.cate10pin, R.drawable.cate10pina, R.drawable.cate10pinf),
            116 to listOf(R.drawable.cate11, R.drawable.cate11pin, R.drawable.cate11pina, R.drawable.cate11pinf),
            110 to listOf(R.drawable.cate12, R.drawable.cate12pin, R.drawable.cate12pina, R.drawable.cate12pinf),
            128 to listOf(R.drawable.cate13, R.drawable.cate13pin, R.drawable.cate13pina, R.drawable.cate13pinf),
            111 to listOf(R.drawable.cate14, R.drawable.cate14pin, R.drawable.cate14pina, R.drawable.cate14pinf),
            118 to listOf(R.drawable.cate15, R.drawable.cate15pin, R.drawable.cate15pina, R.drawable.cate15pinf),
            125 to listOf(R.drawable.cate16, R.drawable.cate16pin, R.drawable.cate16pina, R.drawable.cate16pinf),
            117 to listOf(R.drawable.cate17, R.drawable.cate17pin, R.drawable.cate17pina, R.drawable.cate17pinf),
            124 to listOf(R.drawable.cate18, R.drawable.cate18pin, R.drawable.cate18pina, R.drawable.cate18pinf),
            121 to listOf(R.drawable.cate19, R.drawable.cate19pin, R.drawable.cate19pina, R.drawable.cate19pinf),
            122 to listOf(R.drawable.cate20, R.drawable.cate20pin, R.drawable.cate20pina, R.drawable.cate20pinf),
            112 to listOf(R.drawable.cate21, R.drawable.cate21pin, R.drawable.cate21pina, R.drawable.cate21pinf),
            114 to listOf(R.drawable.cate22, R.drawable.cate22pin, R.drawable.cate22pina, R.drawable.cate22pinf),
            119 to listOf(R.drawable.cate23, R.drawable.cate23pin, R.drawable.cate23pina, R.drawable.cate23pinf),
            123 to listOf(R.drawable.cate24, R.drawable.cate24pin, R.drawable.cate24pina, R.drawable.cate24pinf),
            113 to listOf(R.drawable.cate25, R.drawable.cate25pin, R.drawable.cate25pina, R.drawable.cate25pinf),
            129 to listOf(R.drawable.cate26, R.drawable.cate26pin, R.drawable.cate26pina, R.drawable.cate26pinf),
            126 to listOf(R.drawable.cate27, R.drawable.cate27pin, R.drawable.cate27pina, R.drawable.cate27pinf),
            131 to listOf(R.drawable.cate28, R.drawable.cate28pin, R.drawable.cate28pina, R.drawable.cate28pinf),
            132 to listOf(R.drawable.cate29, R.drawable.cate29pin, R.drawable.cate29pina, R.drawable.cate29pinf),
            130 to listOf(R.drawable.cate30, R.drawable.cate30pin, R.drawable.cate30pina, R.drawable.cate30pinf),
            127 to listOf(R.drawable.cate31, R.drawable.cate31pin, R.drawable.cate31pina, R.drawable.cate31pinf)
        )
    }

    /**
     * Receives the shop id, which is the key in `symbols` and the style image name.
     */
    private var mOnShopMarkerSelected: ((String) -> Unit)? = null
    var onGotCopyRight: ((url: String) -> Unit)? = null
    var onInitEnded: (() -> Unit)? = null
    /**
     * Called when the style fails to load; retryInit can then start the style load again.
     */
    var onDidFailedMapLoad: (() -> Unit)? = null
    private var mOnMoved: (() -> Unit)? = null

    /**
     * Assigned in init; every member that reads it throws if called before the map is ready.
     */
    private lateinit var mapboxMap: MapboxMap
    // Skips the next camera-move callback after a programmatic camera change
    private var ignoreMovedListenerOnce = false
    private val symbols = mutableMapOf<String, Symbol>()
    private var symbolManager: SymbolManager? = null
    // Counts calls to deleteMarkers, so logo loads started before a clear can be told apart.
    private var markerGeneration = 0
    /**
     * Searches the whole map for the clicked Symbol and reports its key, so the cost grows with
     * the number of pins; returning true marks the click as handled.
     */
    private val symbolClickListener = OnSymbolClickListener {
        symbols.toList().find { place -> place.second == it }?.let { place -> mOnShopMarkerSelected?.invoke(place.first) }
        true
    }

    /**
     * Reads the current camera target, so it moves with user gestures as well as with programmatic
     * camera changes.
     */
    val currentLatLng: LatLng get() = mapboxMap.cameraPosition.target
    val locationNotActivated: Boolean
        get() = !mapboxMap.locationComponent.isLocationComponentActivated

    fun setOnMoved(onMoved: (() -> Unit)?) {
        mOnMoved = onMoved
    }

    fun setOnMarkerSelected(onMarkerSelected: ((String) -> Unit)?) {
        mOnShopMarkerSelected = onMarkerSelected
    }

    /**
     * Reloads only the style; the camera, UI settings and move listener set in init stay in place,
     * so init must have run first.
     */
    fun retryInit() {
        Logger.debug("map retry init")
        loadStyle()
    }

    /**
     * The start centre is the given location when present, otherwise the saved MyArea coordinates.
     */
    fun init(map: MapboxMap, myArea: MyArea, location: Location?) {
        run {
            this.mapboxMap = map
            val centerLatLng = if (location != null) LatLng(location.latitude, location.longitude) else LatLng(myArea.lat, myArea.lng)
            // The density is truncated to an integer, so 2.75 gives 2 and the compass top margin
            // becomes 154 px; with no activity the scale is 1.
            val scale = (activity?.resources?.displayMetrics?.density ?: 1f).toInt()

            mapboxMap.uiSettings.isCompassEnabled = true
            // Margins are left, top, right, bottom in pixels.
            mapboxMap.uiSettings.setCompassMargins(0, scale * 77, scale * 4, 0)
            mapboxMap.uiSettings.isTiltGesturesEnabled = false
            mapboxMap.uiSettings.isLogoEnabled = false
            mapboxMap.uiSettings.isAttributionEnabled = false
            mapboxMap.setMaxZoomPreference(21.0)
            mapboxMap.setMinZoomPreference(5.0)
            // Limits where the camera target can go, so later camera moves outside these bounds
            // are clamped.
            mapboxMap.setLatLngBoundsForCameraTarget(Constants.JAPAN_AREA_BOUNDS)
            // Fires mOnMoved on each camera move start except the one right after a programmatic
            // move that set the flag; the flag is reset on use, so it swallows exactly one event.
            mapboxMap.addOnCameraMoveStartedListener {
                if (ignoreMovedListenerOnce) {
                    ignoreMovedListenerOnce = false
                    return@addOnCameraMoveStartedListener
                }
                mOnMoved?.invoke()
            }
            mapboxMap.cameraPosition = CameraPosition.Builder()
                .target(LatLng(centerLatLng.latitude, centerLatLng.longitude))
                .zoom(FIXED_ZOOM_PREFERENCE)
                .build()

            loadStyle()
        }
    }

    /**
     * Returns null until a style load has succeeded, because the location component is activated
     * only in loadStyle's success branch.
     */
    fun lastKnownLocation(): Location? {
        if (locationNotActivated) return null

        val loc =
            mapboxMap.locationComponent.lastKnownLocation
        return loc
    }

    /**
     * Shows or hides the user's location dot from the current permission state, so it can be
     * called again after permission changes; it does nothing before activation or without an
     * activity.
     */
    fun toggleLocationIcon() {
        if (locationNotActivated) return

        activity?.let {
            mapboxMap.locationComponent.isLocationComponentEnabled =
                LocationPermissionHandler.isNormalLocationPermissionGranted(it)
        }
    }

    /**
     * The flag is set before the 1500 ms animation starts, so the move-start event it causes is
     * not reported as a user move; with no zoom given, prepareCameraPos leaves zoom unset.
     */
    fun animateCamera(lat: Double, lng: Double, zoom: Double? = null, ignoreMovedListener: Boolean = true) {
        val cameraPosition = prepareCameraPos(lat, lng, zoom)
        ignoreMovedListenerOnce = ignoreMovedListener
        mapboxMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 1500)
    }

    fun moveCamera(lat: Double, lng: Double, zoom: Double? = null, ignoreMovedListener: Boolean = true) {
        val cameraPosition = prepareCameraPos(lat, lng, zoom)
        ignoreMovedListenerOnce = ignoreMovedListener
        mapboxMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition))
    }

    /**
     * A single shop is centred with animateCamera because a bounds built from one point has no
     * extent; two or more shops are fitted with moveCameraDistance.
     */
    fun moveCameraDistanceWithShops(shopList: List<SearchShop>, ignoreMovedListener: Boolean = true) {
        if (shopList.isEmpty()) return

        if (shopList.size == 1) {
            animateCamera(shopList.first().latitude, shopList.first().longitude, ignoreMovedListener = ignoreMovedListener)
            return
        }

        val latLngs = shopList.map { LatLng(it.latitude, it.longitude) }

        moveCameraDistance(latLngs, ignoreMovedListener)
    }

    /**
     * Fits every given point in view with 50 px padding and a 1500 ms animation, ignoring the
     * current bearing and tilt; callers pass at least two distinct points.
     */
    fun moveCameraDistance(boundsList: List<LatLng>, ignoreMovedListener: Boolean = true) {
        val latLngBounds = LatLngBounds.Builder()
            .includes(boundsList)
            .build()
        ignoreMovedListenerOnce = ignoreMovedListener
        mapboxMap.animateCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, 50), 1500)
    }

    fun addShopIcon(shop: List<SearchShop>) {
        shop.forEach {
            addShopIcon(it)
        }
    }

    /**
     * When the shop has no category icon, the pin is never drawn or added, because showIcon is
     * called only inside the let block.
     */
    fun addShopIcon(shop: SearchShop) {
        if (activity == null) return

        val markerView = LayoutInflater.from(activity).inflate(R.layout.shop_search_map_marker, null)
        markerView.findViewById<ImageView>(R.id.base).setImageResource(shop.pinImageResId)
        shop.categoryIconResIdWithStatus?.let {
            val icon = markerView.findViewById<ImageView>(R.id.icon)
            val icona = markerView.findViewById<ImageView>(R.id.icona)
            // Only one of the two icon views is visible: `icona` when the shop is selected, `icon`
            // otherwise.
            val iconVisible = if (shop.isSelecting) View.GONE else View.VISIBLE
            val iconaVisible = if (shop.isSelecting) View.VISIBLE else View.GONE

            // Shops without a logo are drawn at once; shops with a logo are drawn only after the
            // bitmap load calls back.
            if (shop.hasNotLogo) {
                icon.setImageResource(it)
                icona.setImageResource(it)
                icon.visibility = iconVisible
                icona.visibility = iconaVisible
                showIcon(markerView, shop)
            } else {
                // Captures the current generation; if deleteMarkers runs before the load finishes
                // (for example 3 captured, then 4 after a clear), the callback returns and the
                // stale pin is not added.
                val generation = markerGeneration
                ImageUtil.loadBitmap(activity!!, shop.logoUrl) { bitmap ->
                    if (generation != markerGeneration) return@loadBitmap
                    if (bitmap != null) {
                        // Selected logos are drawn at 26 dp and unselected ones at 22 dp; padding
                        // is cleared so the logo fills the icon slot.
                        icon.setImageBitmap(ImageUtil.createLogoBitmap(bitmap,22.dp))
                        icona.setImageBitmap(ImageUtil.createLogoBitmap(bitmap,26.dp))
                        icon.setPadding(0, 0, 0, 0)
                        icona.setPadding(0, 0, 0, 0)
                    } else {
                        // If the logo fails to load, the category icon is used instead, so the pin
                        // still appears.
                        icon.setImageResource(it)
                        icona.setImageResource(it)
                    }
                    icon.visibility = iconVisible
                    icona.visibility = iconaVisible
                    showIcon(markerView, shop)
                }
            }
        }
    }

    /**
     * Raises the generation first so pending logo loads are dropped, then deletes each symbol from
     * the manager and empties the map; images already added to the style stay registered.
     */
    fun deleteMarkers() {
        markerGeneration++
        symbols.forEach {
            symbolManager?.delete(it.value)
        }
        symbols.keys.toList().forEach {
            symbols.remove(it)
        }
    }

    /**
     * On success the SymbolManager is rebuilt for the new style, and the location component is
     * activated before toggleLocationIcon, which otherwise returns early; onInitEnded fires last,
     * so by then pins can be added.
     */
    private fun loadStyle() {
        MapboxHelper.loadStyle(mapboxMap, activity, {
            onDidFailedMapLoad?.invoke()
        }, {
            symbolManager = SymbolManager(mMapView, mapboxMap, it)
            mapboxMap.locationComponent.run {
                activateLocationComponent(MapboxHelper.createLocationComponent(activity!!, it))
            }
            toggleLocationIcon()
            onInitEnded?.invoke()
        })
    }

    /**
     * Lays out and draws the marker view off screen into a bitmap of its measured size, then
     * registers that bitmap under the shop id; re-adding an id replaces its image, which is how
     * the selection state is redrawn.
     */
    private fun showIcon(markerView: View, shop: SearchShop) {
        markerView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val measuredWidth: Int = markerView.measuredWidth
        val measuredHeight: Int = markerView.measuredHeight

        val bitmap = Bitmap.createBitmap(measuredWidth, measuredHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        markerView.layout(0, 0, measuredWidth, measuredHeight)
        markerView.draw(canvas)

        mapboxMap.style?.addImage(
            shop.id,
            bitmap,
            false
        )
        showIcon(shop.id, shop.latitude, shop.longitude, shop.isSelecting)
    }

    /**
     * Must be called from the host's onCreate; the map and everything after it arrive later
     * through onMapReady.
     */
    fun onCreate(savedInstanceState: Bundle?) {
        mMapView.onCreate(savedInstanceState)
        getMapAsync()
    }

    /**
     * These lifecycle methods forward to the matching MapView calls, which MapView needs from its
     * host to manage rendering and resources.
     */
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

    fun onDestroy() {
        Logger.debug("Map onDestroy")
        mMapView.onDestroy()
    }

    /**
     * Keeps the current bearing and tilt so only the target, and the zoom when given, change; the
     * builder is returned from inside the let block.
     */
    private fun prepareCameraPos(lat: Double, lng: Double, zoom: Double? = null): CameraPosition {
        CameraPosition.Builder()
            .target(LatLng(lat, lng))
            .let {
                it.bearing(mapboxMap.cameraPosition.bearing)
                it.tilt(mapboxMap.cameraPosition.tilt)
                if (zoom != null) {
                    it.zoom(zoom)
                }
                return it.build()
            }
    }

    private fun getMapAsync() {
        mMapView.getMapAsync { map -> onMapReady(map) }
    }

    /**
     * Picks the start location from the activity first, then the GPS last known location, and init
     * falls back to MyArea when both are null.
     */
    private fun onMapReady(map: MapboxMap) {
        val myLocationForMap = when (this.activity) {
            is BaseFragmentActivity -> (this.activity as BaseFragmentActivity).location()
            else -> null
        }
        val useLocation = myLocationForMap ?: getLastKnownLocation()
        mMapView.addOnDidFinishLoadingMapListener {
            Logger.debug("ShopSearchMap addOnDidFinishLoadingMapListener")
            loadCopyRight()
        }
        init(
            map,
            MyAreaLogic().getMyArea(activity),
            useLocation
        )
    }

    /**
     * Returns null without location permission instead of querying the LocationManager.
     */
    private fun getLastKnownLocation(): Location? {
        if (!LocationPermissionHandler.isNormalLocationPermissionGranted(activity)) return null
        val locationManager = activity!!.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return LocationLogic.getGpsLastKnownLocation(locationManager)
    }

    private fun loadCopyRight() {
        MapboxHelper.loadCopyRight(mapboxMap, activity, onGotCopyRight)
    }

    /**
     * Does nothing until a style is loaded; the manager is created here if loadStyle has not made
     * one yet.
     */
    private fun showIcon(id: String, lat: Double, lng: Double, isSelecting: Boolean) {
        if (mapboxMap.style == null) return

        if (symbolManager == null) {
            symbolManager = SymbolManager(mMapView, mapboxMap, mapboxMap.style!!)
        }
        // Overlap is allowed so crowded pins are all drawn instead of being hidden by collision
        // checks.
        symbolManager?.iconAllowOverlap = true
        symbolManager?.textAllowOverlap = true

        // Removed first so that the listener is registered only once per manager.
        symbolManager?.removeClickListener(symbolClickListener)
        symbolManager?.addClickListener(symbolClickListener)

        // An existing symbol is moved and re-sorted in place; its icon name is still the shop id,
        // so the image added just before is the one shown.
        if (symbols.containsKey(id)) {
            symbols[id]?.let {
                it.latLng = LatLng(lat, lng)
                // A sort key of 2 for the selected shop versus 1 for the others draws the selected
                // pin above the rest.
                it.symbolSortKey = if (isSelecting) 2f else 1f
                symbolManager?.update(it)
            }
        } else {
            val symbol = symbolManager?.create(
                SymbolOptions()
                    .withLatLng(LatLng(lat, lng))
                    .withIconImage(id)
                    .withSymbolSortKey(if (isSelecting) 2f else 1f)
            )
            symbol?.let { symbols[id] = it }
        }
    }
}
