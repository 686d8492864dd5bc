/*
 * Holds one byte field, tier, and builds small local byte arrays.
 */
package brivevel;

public final class Tables {
  byte tier;

  static {
    byte[] values = {12, 14, 14, 11};
  }

  public Tables(GameScene ui, byte tower) {
    byte[] values = {1, 2, 4};
  }
}
