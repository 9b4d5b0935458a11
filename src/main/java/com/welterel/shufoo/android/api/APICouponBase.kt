/*
 * Shared base for coupon API calls, adding an ok/ng Status enum.
 */
package com.welterel.shufoo.android.api

abstract class APICouponBase : APIBase3() {
    enum class Status(val v: String) {
        OK("ok"),
        NG("ng"),
    }
}
