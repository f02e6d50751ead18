// Stand-in for the IM server SDK's answer to a message send: the uid the server gave the message.
package cn.wildfirechat.pojos;

public class SendMessageResult {
    private final long messageUid;

    public SendMessageResult(long messageUid) {
        this.messageUid = messageUid;
    }

    public long getMessageUid() {
        return messageUid;
    }
}
