package com.privario.chat.app.bottle;

/**
 * The answer to a pick: code 0 with the picked bottle, or no bottle when none was left.
 */
public class BottleResponse {
    private int code;
    private Bottle data;

    public int getCode() {
        return code;
    }

    public Bottle getData() {
        return data;
    }
}
