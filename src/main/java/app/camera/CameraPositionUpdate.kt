/*
 * Describes a camera move to an explicit zoom, tilt, bearing and optional padding, with an
 * optional target. toCameraPosition builds the CameraPosition from these fields and only reads the
 * map when no target is given. equals and hashCode compare doubles bitwise and the padding by
 * content, so equal updates get equal hash codes.
 */
package app.camera

import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.v_2

/**
 * A CameraUpdate that specifies a new camera position.
 */
class CameraPositionUpdate(target: LatLng?, bearing: Double, tilt: Double, zoom: Double,
                           padding: DoubleArray?
):
    CameraUpdate {
    /**
     * Null means the target is taken from the map at conversion time.
     */
    val target: LatLng?
    val bearing: Double
    val tilt: Double
    val zoom: Double
    /**
     * May be null; the nullable content helpers treat two null arrays as equal, and a null array
     * hashes to 0.
     */
    val padding: DoubleArray?


    init {
        this.target = target
        this.bearing = bearing
        this.tilt = tilt
        this.zoom = zoom
        this.padding = padding
    }

    /**
     * {@inheritDoc}
     */
    public override fun toCameraPosition(maplibreMap: v_2): CameraPosition {
        if (target == null) {
            // With no target, the target comes from the CameraPosition returned by
            // maplibreMap.d.d(), while zoom, tilt, bearing and padding still come from this
            // update.
            val cameraPosition: CameraPosition = maplibreMap.d
                .d()
            return CameraPosition(cameraPosition.target, zoom, tilt, bearing, padding)
        } else {
            return CameraPosition(target, zoom, tilt, bearing, padding)
        }
    }

    public override fun equals(o: Any?): Boolean {
        if (this === o) {
            return true
        }

        if (o == null) {
            return false
        }

        if (CameraPositionUpdate::class.java != o.javaClass) {
            return false
        }

        val that = o as CameraPositionUpdate
        // Double.compare makes NaN equal to NaN and 0.0 differ from -0.0, which matches the
        // bit-based hashing in hashCode.
        if (java.lang.Double.compare(that.bearing, bearing) != 0) {
            return false
        }

        if (java.lang.Double.compare(that.tilt, tilt) != 0) {
            return false
        }

        if (java.lang.Double.compare(that.zoom, zoom) != 0) {
            return false
        }

        if (if (target != null) target != that.target else that.target != null) {
            return false
        }

        return padding.contentEquals(that.padding)
    }

    public override fun hashCode(): Int {
        var result: Int
        var temp: Long
        temp = java.lang.Double.doubleToLongBits(bearing)
        // Folds the 64-bit pattern into an int by xoring its high and low halves; for bearing 0.0
        // the bits are all zero, so result starts at 0.
        result = (temp xor (temp ushr 32)).toInt()
        result = 31 * result + (if (target != null) target!!.hashCode() else 0)
        temp = java.lang.Double.doubleToLongBits(tilt)
        result = 31 * result + (temp xor (temp ushr 32)).toInt()
        temp = java.lang.Double.doubleToLongBits(zoom)
        result = 31 * result + (temp xor (temp ushr 32)).toInt()
        result = 31 * result + padding.contentHashCode()
        return result
    }

    public override fun toString(): String {
        return ((((((((("CameraPositionUpdate{"
                + "bearing=") + bearing) + ", target=") + target) + ", tilt=") + tilt) + ", zoom=") + zoom
                + ", padding=") + padding.contentToString() + "}")
    }
}
