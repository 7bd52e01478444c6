/*
 * Runs each post on a shared cached thread pool, so callbacks fire on a background thread. The
 * params map is serialized with Gson as the JSON body. A 200 answer is parsed into the type
 * argument that resultType finds on the callback's class; any other answer is read as a
 * StatusResult to pick the error code and message. Connection or I/O errors reach onFailure with
 * code -1, and with a null callback the request is still sent but its answer is dropped.
 */
package cn.brimetec.chat.kit.net;

import com.google.gson.Gson;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import cn.brimetec.chat.kit.net.base.StatusResult;
import cn.wildfirechat.remote.ChatManager;

/**
 * Posts JSON to the app server on a background thread, with the current user's id in the uid
 * header, and parses the answer into the callback's type argument.
 */
public class HttpHelper {
    private static final Gson GSON = new Gson();
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    public static <T> void post(String url, Map<String, Object> params, HttpCallback<T> callback) {
        EXECUTOR.execute(() -> {
            int code;
            String body;
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                String uid = ChatManager.Instance().getUserId();
                if (uid != null) {
                    conn.setRequestProperty("uid", uid);
                }
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(GSON.toJson(params).getBytes(StandardCharsets.UTF_8));
                }
                code = conn.getResponseCode();
                // Codes of 400 and up carry their body on the error stream, and a null stream
                // gives an empty body.
                InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
                body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } catch (Exception e) {
                if (callback != null) {
                    callback.onFailure(-1, e.getMessage());
                }
                return;
            }
            if (callback == null) {
                return;
            }
            T result;
            try {
                if (code != HttpURLConnection.HTTP_OK) {
                    StatusResult error = GSON.fromJson(body, StatusResult.class);
                    // The server's own code and message take priority when present. For example, a
                    // 403 whose body has code 10 and no message reports code 10 with the message
                    // "HTTP 403".
                    callback.onFailure(error != null && error.getCode() != 0 ? error.getCode() : code,
                            error != null && error.getMessage() != null ? error.getMessage() : "HTTP " + code);
                    return;
                }
                Type type = resultType(callback);
                // A Void callback skips parsing and gets null. A body that fails to parse becomes
                // onFailure with the HTTP code.
                result = type == Void.class ? null : GSON.fromJson(body, type);
            } catch (RuntimeException e) {
                callback.onFailure(code, e.getMessage());
                return;
            }
            callback.onSuccess(result);
        });
    }

    /**
     * The type argument that the callback's class gives HttpCallback or one of its subtypes.
     */
    private static Type resultType(Object callback) {
        // Walks from the callback's class up through its superclasses, checking each class's
        // interfaces and generic superclass for a parameterized HttpCallback subtype. A
        // type-variable argument, as in SimpleCallback<T> itself, is skipped, so an anonymous
        // SimpleCallback<AppVersion> yields AppVersion. If nothing concrete is found, the body
        // parses to Object.
        for (Class<?> c = callback.getClass(); c != null; c = c.getSuperclass()) {
            List<Type> types = new ArrayList<>(Arrays.asList(c.getGenericInterfaces()));
            types.add(c.getGenericSuperclass());
            for (Type t : types) {
                if (t instanceof ParameterizedType
                        && HttpCallback.class.isAssignableFrom((Class<?>) ((ParameterizedType) t).getRawType())) {
                    Type arg = ((ParameterizedType) t).getActualTypeArguments()[0];
                    if (!(arg instanceof TypeVariable)) {
                        return arg;
                    }
                }
            }
        }
        return Object.class;
    }
}
