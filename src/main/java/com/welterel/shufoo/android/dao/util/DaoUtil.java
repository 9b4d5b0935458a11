/*
 * Converts between Java values and SQLite storage for the DAO layer. The get methods read a named
 * column from a Cursor and return null when the cursor has no such column. The put overloads fill
 * ContentValues, and the stmtBind overloads bind a compiled SQLiteStatement, turning a null object
 * into SQL NULL. Booleans are stored as 1 or 0 and dates as the decimal string of their epoch
 * milliseconds, and getBoolean and getDate read those forms back. quote builds an SQL string
 * literal for text that is placed directly into SQL.
 */
package com.welterel.shufoo.android.dao.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.Date;

public class DaoUtil {

	private static final int FALSE = 0;

	private static final int TRUE = 1;

	/**
	 * Value that Cursor.getColumnIndex returns when the name is not in the cursor's projection.
	 */
	private static final int NO_SUCH_COLUMN = -1;

	/**
	 * Wraps str in single quotes and doubles each quote inside it, copying the text between quotes
	 * on each pass. For example, it's becomes 'it''s' and an empty string becomes ''. str must not
	 * be null, because str.length() is called first.
	 */
	public static String quote(String str) {
		StringBuffer ret;
		int len;
		int pos;
		int q;

		ret = new StringBuffer();
		len = str.length();
		pos = 0;
		ret.append('\'');
		while (pos < len) {
			q = str.indexOf('\'', pos);
			if (q < 0) {
				ret.append(str.substring(pos));
				pos = len;
			} else {
				if (q > pos) {
					ret.append(str.substring(pos, q));
				}
				ret.append('\'');
				ret.append('\'');
				pos = q + 1;
			}
		}
		ret.append('\'');

		return ret.toString();
	}

	public static String getString(Cursor cursor, String columnName) {
		String ret;
		int idx;

		ret = null;
		idx = cursor.getColumnIndex(columnName);
		if (idx != NO_SUCH_COLUMN) {
			ret = cursor.getString(idx);
		}

		return ret;
	}

	public static Double getDouble(Cursor cursor, String columnName) {
		Double ret;
		int idx;

		ret = null;
		idx = cursor.getColumnIndex(columnName);
		if (idx != NO_SUCH_COLUMN) {
			ret = Double.valueOf(cursor.getDouble(idx));
		}

		return ret;
	}

	public static Integer getInteger(Cursor cursor, String columnName) {
		Integer ret;
		int idx;

		ret = null;
		idx = cursor.getColumnIndex(columnName);
		if (idx != NO_SUCH_COLUMN) {
			ret = Integer.valueOf(cursor.getInt(idx));
		}

		return ret;
	}

	public static Boolean getBoolean(Cursor cursor, String columnName) {
		Boolean ret;
		int idx;

		ret = null;
		idx = cursor.getColumnIndex(columnName);
		if (idx != NO_SUCH_COLUMN) {
			// Any nonzero stored value counts as true, so 2 or -1 also read as TRUE.
			if (cursor.getInt(idx) != FALSE) {
				ret = Boolean.TRUE;
			} else {
				ret = Boolean.FALSE;
			}
		}

		return ret;
	}

	public static Date getDate(Cursor cursor, String columnName) {
		Date ret;
		int idx;

		ret = null;
		idx = cursor.getColumnIndex(columnName);
		if (idx != NO_SUCH_COLUMN) {
			String timeString = cursor.getString(idx);
			if (timeString != null) {
				// The column is expected to hold epoch milliseconds as written by
				// put(ContentValues, String, Date); text that is not a whole number makes
				// parseLong throw NumberFormatException.
				ret = new Date(Long.parseLong(timeString));
			}
		}

		return ret;
	}

	public static void put(ContentValues cv, String key, String value) {
		cv.put(key, value);
	}

	public static void put(ContentValues cv, String key, Double value) {
		cv.put(key, value);
	}

	public static void put(ContentValues cv, String key, Integer value) {
		cv.put(key, value);
	}

	public static void put(ContentValues cv, String key, Boolean value) {
		Integer intValue;

		if (value == null) {
			intValue = null;
		} else if (value.booleanValue()) {
			intValue = Integer.valueOf(TRUE);
		} else {
			intValue = Integer.valueOf(FALSE);
		}
		// A null Boolean is stored as SQL NULL rather than as 0.
		cv.put(key, intValue);
	}

	public static void put(ContentValues cv, String key, Date value) {
		String dateStr;

		if (value == null) {
			dateStr = null;
		} else {
			dateStr = Long.toString(value.getTime());
		}
		cv.put(key, dateStr);
	}

	public static void stmtBind(SQLiteStatement s, int index, String str) {
		if (str == null) {
			// SQLite parameter indices start at 1, so index must lie between 1 and the statement's
			// placeholder count.
			s.bindNull(index);
		} else {
			s.bindString(index, str);
		}
	}

	public static void stmtBind(SQLiteStatement s, int index, int value) {
		s.bindLong(index, value);
	}

	public static void stmtBind(SQLiteStatement s, int index, Integer value) {
		if (value == null) {
			s.bindNull(index);
		} else {
			s.bindLong(index, value.longValue());
		}
	}

	public static void stmtBind(SQLiteStatement s, int index, long value) {
		s.bindLong(index, value);
	}

	public static void stmtBind(SQLiteStatement s, int index, Long value) {
		if (value == null) {
			s.bindNull(index);
		} else {
			s.bindLong(index, value.longValue());
		}
	}
}
