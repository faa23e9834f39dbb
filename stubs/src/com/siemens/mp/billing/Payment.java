/*
 * Stand-in for the Siemens billing API (com.siemens.mp.billing). Billing is not rebuilt here: the
 * operator check passes and every purchase answers unpaid.
 */
package com.siemens.mp.billing;

import javax.microedition.midlet.MIDlet;

public class Payment {
  public Payment(MIDlet midlet) {
  }

  public void checkOperator() {
  }

  public boolean buyCredit(int id) {
    System.out.println("Payment: purchase " + id + " refused, unpaid");
    return false;
  }
}
