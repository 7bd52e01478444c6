package cn.brimetec.chat.kit.net;

import android.os.Handler;
import android.os.Looper;

/**
 * Hands the result of a request to onUiSuccess or onUiFailure on the main thread.
 */
public abstract class SimpleCallback<T> implements HttpCallback<T> {

    @Override
    public final void onSuccess(T t) {
        new Handler(Looper.getMainLooper()).post(() -> onUiSuccess(t));
    }

    @Override
    public final void onFailure(int code, String message) {
        new Handler(Looper.getMainLooper()).post(() -> onUiFailure(code, message));
    }

    public abstract void onUiSuccess(T t);

    public abstract void onUiFailure(int code, String message);
}
