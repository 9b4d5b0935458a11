/*
 * An empty final class with no fields, methods or behavior.
 */
package com.welterel.shufoo.android.dao.impl;

public final class T_ShoppingMemoImpl$$ExternalSyntheticBackport0 {}
