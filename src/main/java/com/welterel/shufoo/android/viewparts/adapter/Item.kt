/*
 * Interface for items exposing a mutable isCooperation flag and passbook.
 */
package com.welterel.shufoo.android.viewparts.adapter

import com.welterel.shufoo.android.util.Passbook

interface Item {
    var isCooperation : Boolean
    var passbook : Passbook
}
