/*
 * Constants naming the main screen's tabs as IScreenEnum values; the shown code gives them only
 * names and order.
 */
package com.lanvino.voip.ui.main.misc

import com.lanvino.common.uiframework.screens.IScreenEnum

enum class EMainScreenList : IScreenEnum {
    PTT_TAB_SCREEN, TEAMS_TAB_SCREEN, CONTACT_TAB_SCREEN, FRIEND_TAB_SCREEN, GENBAND_DIRECTORY_TAB_SCREEN,
    BUDDY_TAB_SCREEN, BROADWORKS_TAB_SCREEN, LDAP_TAB_SCREEN, FAVORITE_TAB_SCREEN
}
