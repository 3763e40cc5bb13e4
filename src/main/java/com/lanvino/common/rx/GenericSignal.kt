/*
 * A single object with no state, for signals whose events carry no data.
 */
package com.lanvino.common.rx

object GenericSignal
