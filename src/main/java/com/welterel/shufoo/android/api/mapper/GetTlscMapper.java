/*
 * Holds a single tlsc string; it does not extend MapperBase, so it has no code or isFailed.
 */
package com.welterel.shufoo.android.api.mapper;

public class GetTlscMapper {

    public String tlsc;

}
