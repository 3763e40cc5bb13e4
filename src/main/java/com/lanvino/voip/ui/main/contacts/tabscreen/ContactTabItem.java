package com.lanvino.voip.ui.main.contacts.tabscreen;

import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.voip.ui.main.contacts.ContactTabManager;

/** One tab of the contacts screen: type, title, icon, screen, whether it shows, and its last search text. */
public class ContactTabItem {
  private final ContactTabManager.Tab type;
  private final int title;
  private final int icon;
  private final IScreenEnum screen;
  private volatile boolean visibility;
  private String lastSearchString = "";

  /** The third, fifth, sixth and seventh arguments describe the tab in ways this app does not use. */
  public ContactTabItem(ContactTabManager.Tab type, int title, boolean a, IScreenEnum screen, Object b, boolean c,
      boolean d, boolean visibility, int icon) {
    this.type = type;
    this.title = title;
    this.screen = screen;
    this.visibility = visibility;
    this.icon = icon;
  }

  public ContactTabManager.Tab getType() {
    return type;
  }

  public int getTitle() {
    return title;
  }

  public IScreenEnum getScreen() {
    return screen;
  }

  public int getIcon() {
    return icon;
  }

  public boolean getVisibility() {
    return visibility;
  }

  public void setVisibility(boolean visibility) {
    this.visibility = visibility;
  }

  public String getLastSearchString() {
    return lastSearchString;
  }

  public void setLastSearchString(String lastSearchString) {
    this.lastSearchString = lastSearchString;
  }
}
