package cn.brimetec.chat.app;

import java.util.HashMap;

import cn.brimetec.chat.app.model.AppVersion;
import cn.brimetec.chat.kit.net.HttpHelper;
import cn.brimetec.chat.kit.net.ResultCallback;
import cn.brimetec.chat.kit.net.SimpleCallback;

public class AppManager {
    /**
     * The app server; by default the one on this machine (system property app.server.url).
     */
    public static String APP_SERVER_URL = System.getProperty("app.server.url", "http://127.0.0.1:8080");

    private static final AppManager instance = new AppManager();

    public static AppManager getInstance() {
        return instance;
    }

    /**
     * Asks the app server for the latest version and answers on the main thread.
     */
    public void getLatestVersion(ResultCallback<AppVersion> callback) {
        HttpHelper.post(APP_SERVER_URL + "/version/latest", new HashMap<>(), new SimpleCallback<AppVersion>() {
            @Override
            public void onUiSuccess(AppVersion appVersion) {
                callback.onSuccess(appVersion);
            }

            @Override
            public void onUiFailure(int code, String message) {
                callback.onFailure(code, message);
            }
        });
    }
}
