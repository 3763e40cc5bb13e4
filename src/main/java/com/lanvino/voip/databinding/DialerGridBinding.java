package com.lanvino.voip.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

/**
 * A view binding for the layout {@code dialer_grid.xml}. It binds no inner views, only the root.
 */
public final class DialerGridBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  private DialerGridBinding(@NonNull View rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static DialerGridBinding bind(@NonNull View rootView) {
    return new DialerGridBinding(rootView);
  }
}
