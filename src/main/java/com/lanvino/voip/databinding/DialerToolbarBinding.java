package com.lanvino.voip.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

/**
 * A view binding for the layout {@code dialer_toolbar.xml}. It binds no inner views, only the root.
 */
public final class DialerToolbarBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  private DialerToolbarBinding(@NonNull View rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static DialerToolbarBinding bind(@NonNull View rootView) {
    return new DialerToolbarBinding(rootView);
  }
}
