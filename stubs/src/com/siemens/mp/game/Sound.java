/*
 * Stand-in for the Siemens phone API (com.siemens.mp.game): the speaker's tones. It only counts
 * and prints its calls.
 */
package com.siemens.mp.game;

public class Sound {
  public static int played;

  public static void playTone(int frequency, int duration) {
    played++;
    System.out.println("Sound: tone " + frequency + " for " + duration + " ms");
  }
}
