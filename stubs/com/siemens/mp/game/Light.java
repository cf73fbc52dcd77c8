/* Stand-in for the Siemens phone's backlight: says what the phone would do. */
package com.siemens.mp.game;

public class Light {
	/**
	 * Prints, where the Siemens API switches the backlight.
	 */
	public static void setLightOn() {
		System.out.println("Light: on");
	}

	public static void setLightOff() {
		System.out.println("Light: off");
	}
}
