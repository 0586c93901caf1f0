/*
 * Compares the running platform's API level with named Android releases. isGingerbread matches
 * only GINGERBREAD_MR1 exactly, while the others accept that level or any later one.
 */
package com.ralrolor.mobihelp.config;

import android.os.Build;

public class CompatUtils {
	
	public static boolean isGingerbread() {
		return Build.VERSION.SDK_INT == Build.VERSION_CODES.GINGERBREAD_MR1;
	}
	
	public static boolean isHoneycombOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}
	
	public static boolean isHoneycombMr1OrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1;		
	}
	
	public static boolean isJellyBeanMr2OrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
	}
}
