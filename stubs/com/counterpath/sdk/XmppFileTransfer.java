// Stand-in for the SIP/XMPP SDK: a file a peer offers to a local account (see XmppFileTransferApi.sendFile).
package com.counterpath.sdk;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class XmppFileTransfer {
  public static final int END_COMPLETED = 0, END_DECLINED = 1, END_CANCELLED = 2, END_FAILED = 3;

  private final XmppFileTransferApi api;
  private final String remote;
  private final File source;
  private boolean ended;
  private volatile boolean cancelled;

  XmppFileTransfer(XmppFileTransferApi api, String remote, File source) {
    this.api = api;
    this.remote = remote;
    this.source = source;
  }

  public XmppFileTransferApi getApi() { return api; }
  /** The peer's bare JID. */
  public String getRemote() { return remote; }
  public String getFileName() { return source.getName(); }
  public long getFileSize() { return source.length(); }

  /** Receives the file into savePath, with progress. */
  public void accept(String savePath) {
    new Thread(() -> {
      int reason = END_COMPLETED;
      try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(savePath)) {
        byte[] buffer = new byte[16384];
        long done = 0;
        for (int n; (n = in.read(buffer)) > 0; ) {
          if (cancelled) throw new IOException();
          out.write(buffer, 0, n);
          int percent = (int) ((done += n) * 100 / source.length());
          api.fire(h -> h.onFileTransferProgress(this, percent));
        }
      } catch (IOException e) {
        new File(savePath).delete();
        reason = cancelled ? END_CANCELLED : END_FAILED;
      }
      end(reason);
    }).start();
  }

  public void decline() { end(END_DECLINED); }

  public void cancel() {
    cancelled = true;
    end(END_CANCELLED);
  }

  private synchronized void end(int reason) {
    if (!ended) api.fire(h -> h.onFileTransferEnded(this, reason));
    ended = true;
  }
}
