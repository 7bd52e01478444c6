// Stand-in for the chat client SDK's Message (the SDK can't be had here): a message, its
// conversation and its content; it travels in Intents.
package cn.wildfirechat.message;

import android.os.Parcel;
import android.os.Parcelable;

import cn.wildfirechat.model.Conversation;

public class Message implements Parcelable {
    public long messageId;
    public Conversation conversation;
    public MessageContent content;

    public Message() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(messageId);
        dest.writeParcelable(conversation, flags);
        dest.writeSerializable(content);
    }

    public static final Creator<Message> CREATOR = new Creator<Message>() {
        @Override
        public Message createFromParcel(Parcel source) {
            Message message = new Message();
            message.messageId = source.readLong();
            message.conversation = source.readParcelable(Conversation.class.getClassLoader());
            message.content = (MessageContent) source.readSerializable();
            return message;
        }

        @Override
        public Message[] newArray(int size) {
            return new Message[size];
        }
    };
}
