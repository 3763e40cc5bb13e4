// Stand-in for the SIP/XMPP SDK: one XMPP file transfer, incoming or outgoing (see XmppFileTransferApi).
package com.counterpath.sdk;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicInteger;

public class XmppFileTransfer {
  public static final int END_COMPLETED = 0;
  public static final int END_DECLINED = 1;
  public static final int END_CANCELLED = 2;
  public static final int END_FAILED = 3;

  private static final AtomicInteger nextHandle = new AtomicInteger(1);

  private final XmppFileTransferApi api;
  private final int handle = nextHandle.getAndIncrement();
  private final String remote;
  private final String fileName;
  private final long fileSize;
  private final boolean incoming;
  File source;
  XmppFileTransfer other;
  private volatile boolean ended;
  private volatile boolean cancelled;

  XmppFileTransfer(XmppFileTransferApi api, String remote, String fileName, long fileSize, boolean incoming) {
    this.api = api;
    this.remote = remote;
    this.fileName = fileName;
    this.fileSize = fileSize;
    this.incoming = incoming;
  }

  public int handle() { return handle; }
  public XmppFileTransferApi getApi() { return api; }
  /** The peer's bare JID. */
  public String getRemote() { return remote; }
  public String getFileName() { return fileName; }
  public long getFileSize() { return fileSize; }
  public boolean isIncoming() { return incoming; }

  /** Receives the offered file into savePath. */
  public void accept(final String savePath) {
    if (!incoming || ended) return;
    Thread copy = new Thread(() -> {
      File target = new File(savePath);
      try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
        byte[] buffer = new byte[16 * 1024];
        long done = 0;
        int lastPercent = -1;
        int n;
        while ((n = in.read(buffer)) > 0) {
          if (cancelled || (other != null && other.cancelled)) {
            target.delete();
            finishBoth(END_CANCELLED);
            return;
          }
          out.write(buffer, 0, n);
          done += n;
          int percent = fileSize > 0 ? (int) (done * 100 / fileSize) : 100;
          if (percent != lastPercent) {
            lastPercent = percent;
            progressBoth(percent);
          }
        }
      } catch (Exception e) {
        target.delete();
        finishBoth(END_FAILED);
        return;
      }
      finishBoth(END_COMPLETED);
    }, "xmpp-file-transfer-" + handle);
    copy.setDaemon(true);
    copy.start();
  }

  public void decline() {
    if (!incoming) return;
    finishBoth(END_DECLINED);
  }

  public void cancel() {
    cancelled = true;
    finishBoth(END_CANCELLED);
  }

  private void progressBoth(int percent) {
    api.fire(h -> h.onFileTransferProgress(this, percent));
    if (other != null) other.api.fire(h -> h.onFileTransferProgress(other, percent));
  }

  private void finishBoth(int reason) {
    finish(reason);
    if (other != null) other.finish(reason);
  }

  synchronized void finish(int reason) {
    if (ended) return;
    ended = true;
    api.fire(h -> h.onFileTransferEnded(this, reason));
  }
}
