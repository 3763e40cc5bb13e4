// Stand-in for the SIP/XMPP SDK: the callbacks of XMPP file transfers, on the SDK's callback thread.
package com.counterpath.sdk.handler;

import com.counterpath.sdk.XmppFileTransfer;

public interface XmppFileTransferHandler {
  /** A peer offers a file; accept(path) or decline() it. */
  void onNewFileTransfer(XmppFileTransfer transfer);
  void onFileTransferProgress(XmppFileTransfer transfer, int percent);
  /** endReason: XmppFileTransfer.END_*. */
  void onFileTransferEnded(XmppFileTransfer transfer, int endReason);
}
