package cn.brimetec.chat.kit.net;

/**
 * Result of an HttpHelper request, called on the request's background thread. The body is parsed
 * into T.
 */
public interface HttpCallback<T> {
    void onSuccess(T t);

    void onFailure(int code, String message);
}
