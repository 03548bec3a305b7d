/*
 * Stand-in for the pelnenor SDK's NCore (the host that loads NDMPelnofen): holds the Android context.
 */
package com.pelnenor.lang;

import android.content.Context;

public final class NCore {

	private static volatile Context context;

	private NCore() {
	}

	public static Context getContext() {
		return context;
	}

	public static void setContext(Context value) {
		context = value;
	}
}
