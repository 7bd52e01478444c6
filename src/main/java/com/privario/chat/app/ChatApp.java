package com.privario.chat.app;

import android.app.Application;

import cn.wildfirechat.remote.ChatManager;

/**
 * Joins the parts at start: the chat client is connected as the configured user.
 */
public class ChatApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ChatManager.Instance().connect(getString(R.string.current_user_id));
    }
}
