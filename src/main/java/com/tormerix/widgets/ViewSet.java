package com.tormerix.widgets;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * The screen resolution, read once at start.
 */
public class ViewSet {
	public static int screenWidth;
	public static int screenHeight;

	/** Reads the screen's width and height in pixels into screenWidth and screenHeight. */
	public static void getScreen(Context ctx) {
		DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
	}
}
