/*
 * Serializable holder pairing a chirashi id with its creation date, both kept as plain strings and
 * reached only through getters and setters.
 */
package com.welterel.shufoo.android.entities;

import java.io.Serializable;

public class ClipData implements Serializable {
	private static final long serialVersionUID = 9029792944988429412L;

	/** チラシID */
	private String chirashiId;

	/** 作成日時 */
	private String createDate;

	public String getChirashiId() {
		return chirashiId;
	}

	public void setChirashiId(String chirashiId) {
		this.chirashiId = chirashiId;
	}

	public String getCreateDate() {
		return createDate;
	}

	public void setCreateDate(String createDate) {
		this.createDate = createDate;
	}

}
