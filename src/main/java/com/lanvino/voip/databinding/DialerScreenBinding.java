/*
 * Binds the views of the dialer screen layout to typed fields, wrapping the action bar and grid
 * panel in their own nested bindings. Callers either inflate the layout, optionally adding it to a
 * parent, or call bind on an existing hierarchy. bind checks four required views in order and
 * throws an exception naming the first one that is missing. The suggestion background is looked up
 * without a check, so it may be null.
 */
package com.lanvino.voip.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.lanvino.common.customelements.internal.views.indexer.FastScrollerRecyclerView;
import com.lanvino.voip.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * A view binding for the layout {@code dialer_screen.xml}.
 */
public final class DialerScreenBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final DialerToolbarBinding dialerActionBar;

  @NonNull
  public final FloatingActionButton dialerFab;

  @NonNull
  public final DialerGridBinding dialerGridPanel;

  /**
   * Holds the same view as rootView, since bind passes rootView for both arguments.
   */
  @NonNull
  public final View dialerRoot;

  @NonNull
  public final FastScrollerRecyclerView dialerScreenRecycler;

  /**
   * Null when the layout has no view with ID dialer_suggestion_background, so callers must check
   * it before use.
   */
  @Nullable
  public final ImageView dialerSuggestionBackground;

  private DialerScreenBinding(@NonNull View rootView,
      @NonNull DialerToolbarBinding dialerActionBar, @NonNull FloatingActionButton dialerFab,
      @NonNull DialerGridBinding dialerGridPanel, @NonNull View dialerRoot,
      @NonNull FastScrollerRecyclerView dialerScreenRecycler,
      @Nullable ImageView dialerSuggestionBackground) {
    this.rootView = rootView;
    this.dialerActionBar = dialerActionBar;
    this.dialerFab = dialerFab;
    this.dialerGridPanel = dialerGridPanel;
    this.dialerRoot = dialerRoot;
    this.dialerScreenRecycler = dialerScreenRecycler;
    this.dialerSuggestionBackground = dialerSuggestionBackground;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static DialerScreenBinding inflate(@NonNull LayoutInflater inflater) {
    // Returns a binding whose root is not attached to any parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialerScreenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToParent false lets parent supply layout parameters for the root, while
    // attaching is left to the explicit addView below. Parent must be non-null whenever
    // attachToParent is true, or addView throws NullPointerException.
    View root = inflater.inflate(R.layout.dialer_screen, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialerScreenBinding bind(@NonNull View rootView) {
    // Leaves the block with the ID of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.dialer_action_bar;
      View dialerActionBar = rootView.findViewById(id);
      if (dialerActionBar == null) {
        break missingId;
      }
      // The found view is wrapped by DialerToolbarBinding.bind before the next lookup, and
      // dialer_grid_panel below is handled the same way with DialerGridBinding.
      DialerToolbarBinding binding_dialerActionBar = DialerToolbarBinding.bind(dialerActionBar);

      id = R.id.dialer_fab;
      FloatingActionButton dialerFab = rootView.findViewById(id);
      if (dialerFab == null) {
        break missingId;
      }

      id = R.id.dialer_grid_panel;
      View dialerGridPanel = rootView.findViewById(id);
      if (dialerGridPanel == null) {
        break missingId;
      }
      DialerGridBinding binding_dialerGridPanel = DialerGridBinding.bind(dialerGridPanel);

      id = R.id.dialer_screen_recycler;
      FastScrollerRecyclerView dialerScreenRecycler = rootView.findViewById(id);
      if (dialerScreenRecycler == null) {
        break missingId;
      }

      // Optional view, may be absent in some layout variants.
      ImageView dialerSuggestionBackground = rootView.findViewById(R.id.dialer_suggestion_background);

      return new DialerScreenBinding(rootView, binding_dialerActionBar, dialerFab,
          binding_dialerGridPanel, rootView, dialerScreenRecycler, dialerSuggestionBackground);
    }
    // Reached only through a break, with id naming the first required view not found; for example,
    // id is dialer_fab when the action bar and its binding succeed but the button is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
