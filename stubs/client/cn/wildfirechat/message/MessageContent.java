// Stand-in for the chat client SDK's MessageContent (the SDK can't be had here).
package cn.wildfirechat.message;

import java.io.Serializable;

public abstract class MessageContent implements Serializable {
}
