/*
 * Response carrying only the encrypted member ID on top of the base status fields.
 */
package com.welterel.shufoo.android.api.mapper;

public class EncryptMemberIdMapper extends MapperBase {

    /**
     * ユーザID暗号化情報
     */
    public String memberId;
}
