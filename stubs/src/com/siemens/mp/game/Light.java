/*
 * Stand-in for the Siemens phone API (com.siemens.mp.game): the display lamp. It only keeps and
 * prints its state.
 */
package com.siemens.mp.game;

public class Light {
  public static boolean on;

  public static void setLightOn() {
    on = true;
    System.out.println("Light: on");
  }

  public static void setLightOff() {
    on = false;
    System.out.println("Light: off");
  }
}
