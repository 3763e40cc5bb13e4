/*
 * Wraps exactly the view passed to bind, with no child views resolved. The root is kept as given
 * for getRoot.
 */
package com.lanvino.voip.databinding;

import android.view.View;
import androidx.viewbinding.ViewBinding;

/** Binds only the root of the included layout. */
public final class DialerToolbarBinding implements ViewBinding {
  private final View root;

  private DialerToolbarBinding(View root) { this.root = root; }

  @Override
  public View getRoot() { return root; }

  public static DialerToolbarBinding bind(View root) { return new DialerToolbarBinding(root); }
}
