/*
 * Stand-in for the Siemens phone API (com.siemens.mp.game): a tune made by a MelodyComposer. It
 * is not sounded: play and stop keep and print which tune is playing.
 */
package com.siemens.mp.game;

public class Melody {
  public static Melody playing;
  int bpm, notes;

  Melody(int bpm, int notes) {
    this.bpm = bpm;
    this.notes = notes;
  }

  public void play() {
    playing = this;
    System.out.println("Melody: play " + notes + " notes at " + bpm + " bpm");
  }

  public static void stop() {
    playing = null;
    System.out.println("Melody: stop");
  }
}
