package com.lanvino.common.uiframework.screens

/** Implemented by the enums that list the screens a host can show. */
interface IScreenEnum
