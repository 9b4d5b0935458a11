package com.welterel.shufoo.android.util

/**
 * Reports whether the build is a debug build; it always returns false.
 */
class EnvResolver {

    companion object {
        @JvmStatic
        fun isDebugBuild(): Boolean {
            return false
        }
    }

}
