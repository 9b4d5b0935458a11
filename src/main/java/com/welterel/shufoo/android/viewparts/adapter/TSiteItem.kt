/*
 * Holds the state TSiteViewHolder binds: linkage status and a nullable point text.
 */
package com.welterel.shufoo.android.viewparts.adapter

import com.welterel.shufoo.android.util.Passbook

data class TSiteItem(
    override var passbook: Passbook = Passbook.T_SITE,
    override var isCooperation: Boolean = false,
    var point: String? = null
) : Item
