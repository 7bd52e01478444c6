/*
 * Eagerly created singleton that posts feedback text to the app server's feedback endpoint. The
 * text is sent as a single "content" parameter, and the caller's callback is passed to HttpHelper
 * unchanged.
 */
package com.privario.chat.app.setting;

import cn.brimetec.chat.app.AppManager;
import cn.brimetec.chat.kit.net.base.StatusResult;
import cn.brimetec.chat.kit.net.HttpHelper;
import cn.brimetec.chat.kit.net.HttpCallback;

import java.util.HashMap;
import java.util.Map;

public class FeedbackManager {
    private static final FeedbackManager instance = new FeedbackManager();

    public static FeedbackManager getInstance() {
        return instance;
    }

    public void submitFeedback(String content, HttpCallback<StatusResult> callback) {
        // The base URL is read from AppManager on every call.
        String url = AppManager.APP_SERVER_URL + "/feedback/add";

        Map<String, Object> params = new HashMap<>();
        params.put("content", content);

        HttpHelper.post(url, params, callback);
    }
}
