package com.lanvino.common.controller.contacts.buddy;

import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;

import java.util.Locale;

/**
 * The names of a buddy as shown and sorted. Buddies sort by their display name; the word the
 * sorting starts with is set in bold in nameForDisplayWithSignifiedSortOrder.
 */
public final class FormattedNames {
  private final String nameForDisplay;

  public FormattedNames(String nameForDisplay) {
    this.nameForDisplay = nameForDisplay;
  }

  public String getNameForDisplay() {
    return nameForDisplay;
  }

  public String getNameForSorting() {
    return nameForDisplay.toLowerCase(Locale.ROOT);
  }

  public CharSequence getNameForDisplayWithSignifiedSortOrder() {
    SpannableString spannable = new SpannableString(nameForDisplay);
    int end = nameForDisplay.indexOf(' ');
    if (end < 0) {
      end = nameForDisplay.length();
    }
    if (end > 0) {
      spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
    return spannable;
  }
}
