/*
 * Holds a token string, an expiry stored as a long, and an SSL flag.
 */
package com.esri.arcgisruntime.internal.auth;

import com.esri.arcgisruntime.internal.util.CalendarUtils;

import java.util.Calendar;

public class AuthToken {
	private String mToken;
	private long mExpires;
	private boolean mSsl;

	public AuthToken(String token, long expires, boolean ssl){
		mToken = token;
		mExpires = expires;
		mSsl = ssl;
	}

	public String getToken(){
		return mToken;
	}

	/**
	 * Converts the stored long through CalendarUtils each time it is called.
	 */
	public Calendar getExpiration(){
		return CalendarUtils.toCalendar(mExpires);
	}
}
