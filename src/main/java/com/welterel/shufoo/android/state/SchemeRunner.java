/*
 * Contract for one scheme action: run performs it and isEnd reports whether it finished.
 */
package com.welterel.shufoo.android.state;

public interface SchemeRunner {
	void run();

	boolean isEnd();
}
