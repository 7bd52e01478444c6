package cn.brimetec.chat.kit.net.base;

/**
 * The app server's plain answer: code 0 on success, else the error code and its message.
 */
public class StatusResult {
    private int code;
    private String message;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
