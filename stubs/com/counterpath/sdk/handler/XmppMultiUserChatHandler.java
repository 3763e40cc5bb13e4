// Stand-in for the SIP/XMPP SDK: the callbacks of XMPP multi-user chats, on the SDK's callback thread.
package com.counterpath.sdk.handler;

import com.counterpath.sdk.XmppMultiUserChat;

public interface XmppMultiUserChatHandler {
  /** Another member made a group chat with this account in it; the account has joined it. */
  void onInvited(XmppMultiUserChat room, String inviterBareJid);
  void onRoomMessage(XmppMultiUserChat room, String fromNickname, String fromBareJid, String stanzaId, String text, long timeMs);
  /** The room took the message sendMessage returned the handle of. */
  void onRoomMessageSent(XmppMultiUserChat room, int handle, String stanzaId);
  void onParticipantComposing(XmppMultiUserChat room, String nickname, boolean composing);
}
