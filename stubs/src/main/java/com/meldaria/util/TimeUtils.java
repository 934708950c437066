package com.meldaria.util;

import java.sql.Timestamp;

/**
 * Stand-in for the ERP's time helper.
 */
public final class TimeUtils {

	private TimeUtils() {
	}

	public static Timestamp getNow() {
		return new Timestamp(System.currentTimeMillis());
	}
}
