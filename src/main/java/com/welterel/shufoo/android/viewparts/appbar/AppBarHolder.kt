/*
 * Lets a component expose the AppBarHandler it uses, or null.
 */
package com.welterel.shufoo.android.viewparts.appbar

interface AppBarHolder {
    fun getAppBarHandler(): AppBarHandler?
}
