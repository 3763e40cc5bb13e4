package com.lanvino.common.uiframework.presenters

/**
 * Marker for the enums that name a presenter's events.
 */
interface IPresenterEventTypeEnum
