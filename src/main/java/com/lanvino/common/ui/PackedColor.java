package com.lanvino.common.ui;

/** An ARGB colour as android.graphics.Color packs it. */
public final class PackedColor {
  private final int value;

  public PackedColor(int value) { this.value = value; }

  public int getValue() { return value; }
}
