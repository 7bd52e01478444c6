package cn.brimetec.chat.kit;

public class Config {
    /**
     * The account that carries calls to phone numbers: a call to it carries the dialed digits.
     */
    public static String PSTN_TARGET_ID = "pstn";
}
