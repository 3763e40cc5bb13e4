package com.lanvino.common.controller.contacts.buddy;

import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.StyleSpan;

/** A buddy's name as shown and sorted; the first word, which it sorts by, shown in bold. */
public final class FormattedNames {
  private final String nameForDisplay;

  public FormattedNames(String nameForDisplay) { this.nameForDisplay = nameForDisplay; }

  public String getNameForDisplay() { return nameForDisplay; }

  public String getNameForSorting() { return nameForDisplay.toLowerCase(); }

  public CharSequence getNameForDisplayWithSignifiedSortOrder() {
    SpannableString s = new SpannableString(nameForDisplay);
    int end = nameForDisplay.indexOf(' ');
    s.setSpan(new StyleSpan(Typeface.BOLD), 0, end < 0 ? s.length() : end, 0);
    return s;
  }
}
