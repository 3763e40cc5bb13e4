// Stand-in for the SIP/XMPP SDK: the XMPP chat event types (protobuf-style getters).
package com.counterpath.sdk.pb;

public final class Xmppchat {
  public static final class XmppChatEvents {
    /** A time as the SDK splits it: seconds since the epoch and the milliseconds. */
    public abstract static class Timed {
      private final long timeMs;
      Timed(long timeMs) { this.timeMs = timeMs; }
      public long getTimestamp() { return timeMs / 1000L; }
      public int getMillisecond() { return (int) (timeMs % 1000L); }
    }

    public static final class NewChatEvent {
      private final String remote;
      public NewChatEvent(String remote) { this.remote = remote; }
      public String getRemote() { return remote; }
    }

    public static final class ChatEndedEvent {
      private final int handle;
      public ChatEndedEvent(int handle) { this.handle = handle; }
      public int getXmppChatHandle() { return handle; }
    }

    public static final class NewMessageEvent extends Timed {
      private final String messageId, from, content, threadId;
      public NewMessageEvent(String messageId, String from, String content, String threadId, long timeMs) {
        super(timeMs);
        this.messageId = messageId;
        this.from = from;
        this.content = content;
        this.threadId = threadId;
      }
      public String getMessageId() { return messageId; }
      public String getFrom() { return from; }
      public String getMessageContent() { return content; }
      public String getThreadId() { return threadId; }
    }

    public static final class IsComposingMessageEvent {
      private final int state;
      /** 2 while the peer is composing, 1 when it stopped. */
      public IsComposingMessageEvent(int state) { this.state = state; }
      public int getState() { return state; }
    }

    public static final class SendMessageSuccessEvent {
      private final String messageId, threadId;
      private final int message;
      public SendMessageSuccessEvent(String messageId, int message, String threadId) {
        this.messageId = messageId;
        this.message = message;
        this.threadId = threadId;
      }
      public String getMessageId() { return messageId; }
      /** The handle sendMessage returned. */
      public int getMessage() { return message; }
      public String getThreadId() { return threadId; }
    }

    public static final class SendMessageFailureEvent {
      private final int message;
      public SendMessageFailureEvent(int message) { this.message = message; }
      public int getMessage() { return message; }
    }

    public static final class MessageDeliveredEvent extends Timed {
      private final String messageId;
      private final int message;
      public MessageDeliveredEvent(String messageId, int message, long timeMs) {
        super(timeMs);
        this.messageId = messageId;
        this.message = message;
      }
      public String getMessageId() { return messageId; }
      public int getMessage() { return message; }
    }

    public static final class MessageDeliveryErrorEvent {
      private final String status;
      private final int message;
      public MessageDeliveryErrorEvent(String status, int message) {
        this.status = status;
        this.message = message;
      }
      public String getMessageDeliveryStatus() { return status; }
      public int getMessage() { return message; }
    }

    public static final class MessageReadEvent extends Timed {
      private final String messageId;
      private final boolean delayed;
      public MessageReadEvent(String messageId, long timeMs, boolean delayed) {
        super(timeMs);
        this.messageId = messageId;
        this.delayed = delayed;
      }
      /** The remote sync unique id of the message that was read. */
      public String getMessageId() { return messageId; }
      public boolean getIsDelayedDelivery() { return delayed; }
    }

    public static final class ErrorEvent {
      private final String text;
      public ErrorEvent(String text) { this.text = text; }
      public String getErrorText() { return text; }
    }

    public static final class MessageDisplayedEvent {}
    public static final class NotifyMessageDeliveredSuccessEvent {}
    public static final class NotifyMessageDisplayedSuccessEvent {}
    public static final class ValidateChatHandleResultEvent {}
  }
}
