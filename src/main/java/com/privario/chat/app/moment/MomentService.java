/*
 * Wraps the app server's moment endpoints. Each method builds a params map and posts it under
 * /moment/ through HttpHelper, which does the work on a background thread and parses the answer
 * into the callback's type. The single-key post overload covers calls that send one id.
 */
package com.privario.chat.app.moment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cn.brimetec.chat.app.AppManager;
import cn.brimetec.chat.kit.net.HttpCallback;
import cn.brimetec.chat.kit.net.HttpHelper;
import cn.brimetec.chat.kit.net.base.StatusResult;

/**
 * Moments on the app server.
 */
public class MomentService {
    private static final MomentService instance = new MomentService();

    public static MomentService getInstance() {
        return instance;
    }

    private static <T> void post(String path, Map<String, Object> params, HttpCallback<T> callback) {
        HttpHelper.post(AppManager.APP_SERVER_URL + "/moment/" + path, params, callback);
    }

    /**
     * Shorthand for a request with one parameter; for example, ("delete", "momentId", 7L, cb)
     * posts a map holding momentId 7 to /moment/delete.
     */
    private static <T> void post(String path, String key, Object value, HttpCallback<T> callback) {
        Map<String, Object> params = new HashMap<>();
        params.put(key, value);
        post(path, params, callback);
    }

    /**
     * One page of moments, newest first; pageIndex counts from 0.
     */
    public void getMoments(int pageIndex, int pageSize, HttpCallback<List<Moment>> callback) {
        // pageIndex 2 with pageSize 20 asks for the third page, which is moments 41 to 60 when the
        // pages before it are full.
        Map<String, Object> params = new HashMap<>();
        params.put("pageIndex", pageIndex);
        params.put("pageSize", pageSize);
        post("list", params, callback);
    }

    /**
     * Publishes a moment; the image URL is sent only when it is set.
     */
    public void publishMoment(String content, String imageUrl, HttpCallback<StatusResult> callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("content", content);
        // A null image URL leaves the imageUrl key out of the map.
        if (imageUrl != null) {
            params.put("imageUrl", imageUrl);
        }
        post("publish", params, callback);
    }

    public void likeMoment(Long id) {
        // Like and unlike pass no callback, so HttpHelper sends the request and drops both the
        // answer and any failure.
        post("like", "id", id, null);
    }

    public void unlikeMoment(Long id) {
        post("unlike", "id", id, null);
    }

    public void getComments(Long momentId, HttpCallback<List<MomentComment>> callback) {
        post("comments", "momentId", momentId, callback);
    }

    public void addComment(Long momentId, String content, HttpCallback<StatusResult> callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("momentId", momentId);
        params.put("content", content);
        post("comment/add", params, callback);
    }

    public void deleteComment(Long commentId, HttpCallback<StatusResult> callback) {
        post("comment/delete", "commentId", commentId, callback);
    }

    public void deleteMoment(Long momentId, HttpCallback<StatusResult> callback) {
        post("delete", "momentId", momentId, callback);
    }
}
