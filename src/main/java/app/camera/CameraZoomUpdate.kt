/*
 * Describes a zoom change whose kind is chosen by an integer type code. toCameraPosition reads the
 * current camera position from the map, and adjustZoom derives the new zoom from the current zoom.
 * The map's tilt, bearing and padding are kept. Type 4 is set only by the constructor taking x and
 * y, and it also takes its target from that screen point; every other type keeps the current
 * target.
 */
package app.camera

import android.graphics.PointF
import logger.Logger
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.v_2

/**
 * A CameraUpdate that changes the camera zoom.
 */
class CameraZoomUpdate : CameraUpdate {
    val type: Int
    val zoom: Double
    var x = 0f
    var y = 0f

    /**
     * zoom is left at 0.0 here; types 0 and 1 never read it.
     */
    constructor(type: Int) {
        this.type = type
        this.zoom = 0.0
    }

    constructor(type: Int, zoom: Double) {
        this.type = type
        this.zoom = zoom
    }

    constructor(zoom: Double, x: Float, y: Float) {
        this.type = 4
        this.zoom = zoom
        this.x = x
        this.y = y
    }

    /**
     * {@inheritDoc}
     */
    public override fun toCameraPosition(maplibreMap: v_2): CameraPosition {
        val cameraPosition: CameraPosition = maplibreMap.d
            .d()
        if (type != 4) {
            return CameraPosition(
                cameraPosition?.target,
                adjustZoom(cameraPosition!!.zoom),
                cameraPosition?.tilt ?: -1.0,
                cameraPosition?.bearing ?: -1.0,
                cameraPosition?.padding
            )
        } else {
            val focus: PointF = PointF(this.x, this.y)
            // The PointF built from x and y is passed to maplibreMap.c.b, and its result becomes
            // the new target, which is typed as nullable.
            val target: LatLng? = maplibreMap.c.b(focus)
            return CameraPosition(
                target,
                adjustZoom(cameraPosition!!.zoom),
                cameraPosition?.tilt ?: -1.0,
                cameraPosition?.bearing ?: -1.0,
                cameraPosition?.padding
            )
        }
    }

    /**
     * Type codes: 0 adds one level, 1 removes one, 2 and 4 add zoom, and 3 replaces the current
     * zoom with zoom.
     */
    fun adjustZoom(currentZoom: Double): Double {
        when (type) {
            0 -> return currentZoom + 1
            // Clamped at 0, so a current zoom of 0.4 gives 0.0 rather than -0.6.
            1 -> return (currentZoom - 1).coerceAtLeast(0.0)
            // Relative change: a current zoom of 10.0 with zoom -2.5 gives 7.5.
            2, 4 -> return currentZoom + zoom
            3 -> return zoom
        }
        // Any unlisted type logs an empty array and falls back to zoom 4.0.
        Logger.log(arrayOf<Any>())
        return 4.0
    }

    public override fun equals(o: Any?): Boolean {
        if (this === o) {
            return true
        }

        if (o == null || CameraZoomUpdate::class.java != o.javaClass) {
            return false
        }

        val that = o as CameraZoomUpdate
        return type == that.type &&
                java.lang.Double.compare(that.zoom, zoom) == 0 &&
                java.lang.Float.compare(that.x, x) == 0 &&
                java.lang.Float.compare(that.y, y) == 0
    }

    public override fun hashCode(): Int {
        var result: Int
        var temp: Long
        temp = java.lang.Double.doubleToLongBits(zoom)
        result = type
        result = 31 * result + (temp xor (temp ushr 32)).toInt()
        result = 31 * result + if (x != +0.0f) java.lang.Float.floatToIntBits(x) else 0
        result = 31 * result + if (y != +0.0f) java.lang.Float.floatToIntBits(y) else 0
        return result
    }

    public override fun toString(): String {
        return ((((("ZoomUpdate{"
                + "type=") + type) + ", zoom=") + zoom) + ", x=") + x + ", y=" + y + "}"
    }
}
