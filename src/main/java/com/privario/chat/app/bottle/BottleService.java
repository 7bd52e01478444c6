package com.privario.chat.app.bottle;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cn.brimetec.chat.app.AppManager;
import cn.brimetec.chat.kit.net.HttpCallback;
import cn.brimetec.chat.kit.net.HttpHelper;
import cn.brimetec.chat.kit.net.base.StatusResult;

/**
 * Drift bottles on the app server.
 */
public class BottleService {
    private static final BottleService instance = new BottleService();

    public static BottleService getInstance() {
        return instance;
    }

    private static <T> void post(String path, Map<String, Object> params, HttpCallback<T> callback) {
        HttpHelper.post(AppManager.APP_SERVER_URL + "/bottle/" + path, params, callback);
    }

    /**
     * Throws a bottle; the location is sent only when it is set.
     */
    public void throwBottle(String content, String location, HttpCallback<StatusResult> callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("content", content);
        if (location != null) {
            params.put("location", location);
        }
        post("throw", params, callback);
    }

    /**
     * Picks a bottle of another user: hopeGender 1 male, 0 female, 2 both.
     */
    public void pickBottle(int hopeGender, HttpCallback<BottleResponse> callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("hopeGender", hopeGender);
        post("pick", params, callback);
    }

    public void replyBottle(Long bid, String content, HttpCallback<StatusResult> callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("bid", bid);
        params.put("content", content);
        post("reply", params, callback);
    }

    /**
     * The current user's bottles, newest first, each with its reply count.
     */
    public void getMyBottles(HttpCallback<List<MyBottle>> callback) {
        post("mine", new HashMap<>(), callback);
    }

    public void getReplies(long bid, HttpCallback<List<ReceivedBottle>> callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("bid", bid);
        post("replies", params, callback);
    }
}
