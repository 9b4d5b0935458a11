/*
 * Simple XML binding for a ccc_balance element whose point_result, point and tlsc children are
 * each optional; pointResult keeps its empty-string default when absent, while point and tlsc stay
 * null.
 */
package com.welterel.shufoo.android.api.mapper;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "ccc_balance", strict = false)
public class TPointBalanceMapper extends MapperBase {

    @Element(name = "point_result", required = false)
    public String pointResult = "";

    @Element(name = "point", required = false)
    public String point;

    @Element(name = "tlsc", required = false)
    public String tlsc;
}
