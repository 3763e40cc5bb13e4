/*
 * View binding that holds only the root view it is given and looks up no children. bind wraps any
 * view without checking it.
 */
package com.lanvino.voip.databinding;

import android.view.View;
import androidx.viewbinding.ViewBinding;

/** Binds only the root of the included layout. */
public final class DialerGridBinding implements ViewBinding {
  private final View root;

  private DialerGridBinding(View root) { this.root = root; }

  @Override
  public View getRoot() { return root; }

  public static DialerGridBinding bind(View root) { return new DialerGridBinding(root); }
}
