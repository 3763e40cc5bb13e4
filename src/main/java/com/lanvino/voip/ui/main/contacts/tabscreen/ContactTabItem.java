package com.lanvino.voip.ui.main.contacts.tabscreen;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.voip.ui.main.contacts.ContactTabManager;

/**
 * One tab of the contacts screen: its type, title, icon, screen, whether it is shown, and the
 * search text last typed while it was active.
 */
public class ContactTabItem {
  private final ContactTabManager.Tab type;
  @StringRes private final int title;
  private final IScreenEnum screen;
  private final boolean subTab;
  @DrawableRes private final int icon;
  private volatile boolean visibility;
  private String lastSearchString = "";

  /**
   * The third, fifth and seventh arguments are part of the tab description callers pass; this app
   * does not use them.
   */
  public ContactTabItem(@NonNull ContactTabManager.Tab type, @StringRes int title, boolean unused3,
      @NonNull IScreenEnum screen, Object unused5, boolean subTab, boolean unused7, boolean visibility,
      @DrawableRes int icon) {
    this.type = type;
    this.title = title;
    this.screen = screen;
    this.subTab = subTab;
    this.visibility = visibility;
    this.icon = icon;
  }

  @NonNull
  public ContactTabManager.Tab getType() {
    return type;
  }

  @StringRes
  public int getTitle() {
    return title;
  }

  @NonNull
  public IScreenEnum getScreen() {
    return screen;
  }

  /** LDAP, DIRECTORY and BROADWORKS are sub tabs (directories). */
  public boolean isSubTab() {
    return subTab;
  }

  @DrawableRes
  public int getIcon() {
    return icon;
  }

  public boolean getVisibility() {
    return visibility;
  }

  public void setVisibility(boolean visibility) {
    this.visibility = visibility;
  }

  @NonNull
  public String getLastSearchString() {
    return lastSearchString;
  }

  public void setLastSearchString(@NonNull String lastSearchString) {
    this.lastSearchString = lastSearchString;
  }
}
