/*
 * Describes a camera move that fits a LatLngBounds inside per-side pixel padding. toCameraPosition
 * passes the stored bounds and padding to the map object, and that object computes the resulting
 * CameraPosition. equals, hashCode and toString treat the padding by content, so two updates built
 * from equal arguments are equal.
 */
package app.camera

import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.O_2
import org.maplibre.android.maps.v_2

class CameraBoundsUpdate(bounds: LatLngBounds, left: Int, top: Int, right: Int, bottom: Int):
    CameraUpdate {
    val bounds: LatLngBounds
    /**
     * Holds four entries in the order left, top, right, bottom, the same order the constructor
     * receives them.
     */
    val padding: IntArray

    init {
        this.bounds = bounds
        padding = intArrayOf(left, top, right, bottom)
    }

    /**
     * {@inheritDoc}
     */
    public override fun toCameraPosition(maplibreMap: v_2): CameraPosition {
        // Two values read through e() and g() on maplibreMap.d are passed along with bounds and
        // padding to maplibreMap.c.
        val transform: O_2 = maplibreMap.d
        return maplibreMap.c(
            bounds,
            padding,
            transform.e(),
            transform.g()
        )
    }

    public override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }

        if (other == null) {
            return false
        }
        if (CameraBoundsUpdate::class.java != other.javaClass) {
            return false
        }

        val that = other as CameraBoundsUpdate
        if (bounds != that.bounds) {
            return false
        }
        // contentEquals is needed because IntArray equality is by reference, so arrays holding the
        // same four values count as equal.
        return padding.contentEquals(that.padding)
    }

    public override fun hashCode(): Int {
        var result = bounds.hashCode()
        result = 31 * result + padding.contentHashCode()
        return result
    }

    public override fun toString(): String {
        return ((("CameraBoundsUpdate{"
                + "bounds=") + bounds) + ", padding=") + padding.contentToString() + "}"
    }
}
