/*
 * Stand-in for the Siemens phone API (com.siemens.mp.game): the vibration motor. It only counts
 * and prints its calls.
 */
package com.siemens.mp.game;

public class Vibrator {
  public static int triggered;

  public static void triggerVibrator(int duration) {
    triggered++;
    System.out.println("Vibrator: " + duration + " ms");
  }
}
