/*
 * Serializable holder for a splash content URI, a last-modified value kept as text, and a show
 * flag, with plain getters and setters only.
 */
package com.welterel.shufoo.android.entities;

import java.io.Serializable;

public class SaijiSplash implements Serializable {

	private static final long serialVersionUID = 550608249406179819L;
	
	private String lastModified;
	
	private String contentURI;
	
	private boolean toShow;
	

	public String getLastModified() {
		return lastModified;
	}

	public void setLastModified(String lastModified) {
		this.lastModified = lastModified;
	}

	public String getContentURI() {
		return contentURI;
	}

	public void setContentURI(String contentURI) {
		this.contentURI = contentURI;
	}

	/**
	 * Boolean getter named getToShow rather than isToShow.
	 */
	public boolean getToShow() {
		return toShow;
	}

	public void setToShow(boolean toShow) {
		this.toShow = toShow;
	}

}
