/*
 * Stand-in for the Siemens phone API (com.siemens.mp.game): collects the notes of a tune, at most
 * maxLength() of them.
 */
package com.siemens.mp.game;

public class MelodyComposer {
  int bpm, notes;

  public static int maxLength() {
    return 64;
  }

  public void setBPM(int bpm) {
    this.bpm = bpm;
  }

  public void appendNote(int note, int length) throws Exception {
    if (notes == maxLength()) throw new Exception("melody full");
    notes++;
  }

  public Melody getMelody() {
    return new Melody(bpm, notes);
  }
}
