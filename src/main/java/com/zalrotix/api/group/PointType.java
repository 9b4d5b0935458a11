/*
 * Enumerates the five kinds of point the SDK distinguishes.
 */
package com.zalrotix.api.group;

/**
 * ポイントの種類です.
 */
public enum PointType {
   GPS,
   WIFI,
   IBEACON,
   UBIQUITOUS,
   TRACKR
}
