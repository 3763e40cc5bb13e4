/*
 * Binds the views of the compose message layout to typed fields, so callers can reach them without
 * doing their own lookups. A caller gets a binding in one of two ways: inflate inflates the layout
 * into a given parent and then binds against that parent, or bind is called on an existing view
 * hierarchy. bind looks up ten required views in a fixed order. It builds the binding only when
 * every one of them is found, and otherwise throws an exception that names the first missing ID.
 */
package com.lanvino.voip.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.viewbinding.ViewBinding;

import com.lanvino.voip.R;

/**
 * A view binding for the layout {@code compose_message_view.xml}.
 */
public final class ComposeMessageViewBinding implements ViewBinding {
  /**
   * Holds the view the lookups ran against; after inflate this is the parent that was passed in,
   * not a view created from the layout.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final FrameLayout actionViewContainer;

  @NonNull
  public final LinearLayoutCompat actionsContainer;

  @NonNull
  public final ImageButton addFile;

  @NonNull
  public final ImageButton expandButton;

  @NonNull
  public final LinearLayoutCompat inputContainer;

  @NonNull
  public final MultiAutoCompleteTextView messageTextInput;

  @NonNull
  public final ImageView sendMessage;

  @NonNull
  public final ImageButton sendQuickResponse;

  /**
   * Bound to the view with ID snap_and_send.
   */
  @NonNull
  public final ImageView syviNor;

  @NonNull
  public final TextView textMessageCharacterCounter;

  private ComposeMessageViewBinding(@NonNull View rootView,
      @NonNull FrameLayout actionViewContainer, @NonNull LinearLayoutCompat actionsContainer,
      @NonNull ImageButton addFile, @NonNull ImageButton expandButton,
      @NonNull LinearLayoutCompat inputContainer, @NonNull MultiAutoCompleteTextView messageTextInput,
      @NonNull ImageView sendMessage, @NonNull ImageButton sendQuickResponse,
      @NonNull ImageView syviNor, @NonNull TextView textMessageCharacterCounter) {
    this.rootView = rootView;
    this.actionViewContainer = actionViewContainer;
    this.actionsContainer = actionsContainer;
    this.addFile = addFile;
    this.expandButton = expandButton;
    this.inputContainer = inputContainer;
    this.messageTextInput = messageTextInput;
    this.sendMessage = sendMessage;
    this.sendQuickResponse = sendQuickResponse;
    this.syviNor = syviNor;
    this.textMessageCharacterCounter = textMessageCharacterCounter;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ComposeMessageViewBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // The check runs before inflation, so a null parent fails at once with the message parent and
    // nothing is inflated.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // With a non-null root, this two-argument inflate attaches the inflated views to parent, so
    // the lookups below search parent's subtree and the binding's root is parent itself.
    inflater.inflate(R.layout.compose_message_view, parent);
    return bind(parent);
  }

  /**
   * Each findViewById searches rootView and its descendants, and the order of the checks decides
   * which ID is reported when several views are missing.
   */
  @NonNull
  public static ComposeMessageViewBinding bind(@NonNull View rootView) {
    // Leaves the block with the ID of the first required view that is missing.
    int id;
    // The block is left only through a break, because the success path returns inside it. At that
    // point id still holds the ID of the failed lookup: for example, if add_file is absent, id
    // equals R.id.add_file and the first two views were found.
    missingId: {
      id = R.id.action_view_container;
      FrameLayout actionViewContainer = rootView.findViewById(id);
      if (actionViewContainer == null) {
        break missingId;
      }

      id = R.id.actions_container;
      LinearLayoutCompat actionsContainer = rootView.findViewById(id);
      if (actionsContainer == null) {
        break missingId;
      }

      id = R.id.add_file;
      ImageButton addFile = rootView.findViewById(id);
      if (addFile == null) {
        break missingId;
      }

      id = R.id.expand_button;
      ImageButton expandButton = rootView.findViewById(id);
      if (expandButton == null) {
        break missingId;
      }

      id = R.id.input_container;
      LinearLayoutCompat inputContainer = rootView.findViewById(id);
      if (inputContainer == null) {
        break missingId;
      }

      id = R.id.message_text_input;
      MultiAutoCompleteTextView messageTextInput = rootView.findViewById(id);
      if (messageTextInput == null) {
        break missingId;
      }

      id = R.id.send_message;
      ImageView sendMessage = rootView.findViewById(id);
      if (sendMessage == null) {
        break missingId;
      }

      id = R.id.send_quick_response;
      ImageButton sendQuickResponse = rootView.findViewById(id);
      if (sendQuickResponse == null) {
        break missingId;
      }

      id = R.id.snap_and_send;
      ImageView syviNor = rootView.findViewById(id);
      if (syviNor == null) {
        break missingId;
      }

      id = R.id.text_message_character_counter;
      TextView textMessageCharacterCounter = rootView.findViewById(id);
      if (textMessageCharacterCounter == null) {
        break missingId;
      }

      return new ComposeMessageViewBinding(rootView, actionViewContainer, actionsContainer,
          addFile, expandButton, inputContainer, messageTextInput, sendMessage, sendQuickResponse,
          syviNor, textMessageCharacterCounter);
    }
    // Converts the numeric ID into its resource name, so the exception names the view rather than
    // a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
