/*
 * Holds cached detail screens keyed by screen type, in insertion order.
 */
package com.lanvino.voip.ui.main.coordinator

import com.lanvino.common.uiframework.screens.IScreenEnum

import java.util.LinkedHashMap

internal val cachedDetailsScreens = LinkedHashMap<IScreenEnum, TabletCoordinatorScreen.CachedDetailsScreen>()
