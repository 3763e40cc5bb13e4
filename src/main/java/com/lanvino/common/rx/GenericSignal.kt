package com.lanvino.common.rx

/**
 * A value-less event for streams that only signal that something happened.
 */
object GenericSignal
