package com.lanvino.common.ui;

/**
 * A colour packed as an ARGB int, as android.graphics.Color uses it.
 */
public final class PackedColor {
  private final int value;

  public PackedColor(int value) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof PackedColor && ((PackedColor) o).value == value;
  }

  @Override
  public int hashCode() {
    return value;
  }

  @Override
  public String toString() {
    return String.format("#%08X", value);
  }
}
