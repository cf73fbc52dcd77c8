/* Stand-in for the Siemens phone's vibrator: says what the phone would do. */
package com.siemens.mp.game;

public class Vibrator {
	/**
	 * Prints, where the Siemens API runs the vibrator.
	 */
	public static void triggerVibrator(int ms) {
		System.out.println("Vibrator: vibrate " + ms + " ms");
	}
}
