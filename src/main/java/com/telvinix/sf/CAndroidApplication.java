package com.telvinix.sf;

/**
 * The engine's entry points; each is called on the game thread.
 */
public class CAndroidApplication {
	/**
	 * These are native, so the engine library must be loaded before the first call, or
	 * UnsatisfiedLinkError is thrown.
	 */
	public static native void onBackButton();
	public static native void onMenuButton();
	public static native void onSearchButton();

	public static native void onTouchBegin(int pointerId, float x, float y);
	public static native void onTouchMove(int pointerId, float x, float y);
	public static native void onTouchEnd(int pointerId, float x, float y);
}
