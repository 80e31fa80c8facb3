/*
 * Holds one int of button bits that starts at 0.
 */
package com.rennevan.pvefc;

public class Pad {
     public int ButtonBits = 0;
}
