/*
 * Returns an item's rawText; usable wherever a (MessageListItemData) -> CharSequence function is
 * expected.
 */
package com.lanvino.common.controller.im.dataprovider

import com.lanvino.common.uireusable.datatypes.MessageListItemData

internal object MessageRawTextFunction : (MessageListItemData) -> CharSequence {

    override fun invoke(messageListItemData: MessageListItemData): CharSequence = messageListItemData.rawText
}
