// Stand-in for the SIP/XMPP SDK: the XMPP chat event types (protobuf-style getters).
package com.counterpath.sdk.pb;

public final class Xmppchat {
  private Xmppchat() {}

  public static final class XmppChatEvents {
    private XmppChatEvents() {}

    public static final class NewChatEvent {
      private final String remote;
      public NewChatEvent(String remote) { this.remote = remote; }
      public String getRemote() { return remote; }
    }

    public static final class ChatEndedEvent {
      private final int xmppChatHandle;
      public ChatEndedEvent(int xmppChatHandle) { this.xmppChatHandle = xmppChatHandle; }
      public int getXmppChatHandle() { return xmppChatHandle; }
    }

    public static final class NewMessageEvent {
      private final String messageId;
      private final String from;
      private final String messageContent;
      private final String threadId;
      private final long timestamp;
      private final int millisecond;

      public NewMessageEvent(String messageId, String from, String messageContent, String threadId, long timeMs) {
        this.messageId = messageId;
        this.from = from;
        this.messageContent = messageContent;
        this.threadId = threadId;
        this.timestamp = timeMs / 1000L;
        this.millisecond = (int) (timeMs % 1000L);
      }

      public String getMessageId() { return messageId; }
      public String getFrom() { return from; }
      public String getMessageContent() { return messageContent; }
      public String getThreadId() { return threadId; }
      /** Seconds since the epoch. */
      public long getTimestamp() { return timestamp; }
      public int getMillisecond() { return millisecond; }
    }

    public static final class IsComposingMessageEvent {
      /** 2 while the peer is composing, 1 when it stopped. */
      private final int state;
      public IsComposingMessageEvent(int state) { this.state = state; }
      public int getState() { return state; }
    }

    public static final class SendMessageSuccessEvent {
      private final String messageId;
      private final int message;
      private final String threadId;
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

    public static final class MessageDeliveredEvent {
      private final String messageId;
      private final int message;
      private final long timestamp;
      private final int millisecond;
      public MessageDeliveredEvent(String messageId, int message, long timeMs) {
        this.messageId = messageId;
        this.message = message;
        this.timestamp = timeMs / 1000L;
        this.millisecond = (int) (timeMs % 1000L);
      }
      public String getMessageId() { return messageId; }
      public int getMessage() { return message; }
      public long getTimestamp() { return timestamp; }
      public int getMillisecond() { return millisecond; }
    }

    public static final class MessageDeliveryErrorEvent {
      private final String messageDeliveryStatus;
      private final int message;
      public MessageDeliveryErrorEvent(String messageDeliveryStatus, int message) {
        this.messageDeliveryStatus = messageDeliveryStatus;
        this.message = message;
      }
      public String getMessageDeliveryStatus() { return messageDeliveryStatus; }
      public int getMessage() { return message; }
    }

    public static final class MessageDisplayedEvent {
      private final String messageId;
      public MessageDisplayedEvent(String messageId) { this.messageId = messageId; }
      public String getMessageId() { return messageId; }
    }

    public static final class MessageReadEvent {
      private final String messageId;
      private final long timestamp;
      private final int millisecond;
      private final boolean isDelayedDelivery;
      public MessageReadEvent(String messageId, long timeMs, boolean isDelayedDelivery) {
        this.messageId = messageId;
        this.timestamp = timeMs / 1000L;
        this.millisecond = (int) (timeMs % 1000L);
        this.isDelayedDelivery = isDelayedDelivery;
      }
      /** The remote sync unique id of the message that was read. */
      public String getMessageId() { return messageId; }
      public long getTimestamp() { return timestamp; }
      public int getMillisecond() { return millisecond; }
      public boolean getIsDelayedDelivery() { return isDelayedDelivery; }
    }

    public static final class NotifyMessageDeliveredSuccessEvent {
      private final String messageId;
      public NotifyMessageDeliveredSuccessEvent(String messageId) { this.messageId = messageId; }
      public String getMessageId() { return messageId; }
    }

    public static final class NotifyMessageDisplayedSuccessEvent {
      private final String messageId;
      public NotifyMessageDisplayedSuccessEvent(String messageId) { this.messageId = messageId; }
      public String getMessageId() { return messageId; }
    }

    public static final class ValidateChatHandleResultEvent {
      private final boolean valid;
      public ValidateChatHandleResultEvent(boolean valid) { this.valid = valid; }
      public boolean getValid() { return valid; }
    }

    public static final class ErrorEvent {
      private final String errorText;
      public ErrorEvent(String errorText) { this.errorText = errorText; }
      public String getErrorText() { return errorText; }
    }
  }
}
