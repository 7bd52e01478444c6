package com.privario.chat.app;

import android.app.Application;

import cn.wildfirechat.remote.ChatManager;
import service.HttpPollService;
import service.PollManager;

/**
 * Joins the parts at start: the chat client is connected as the configured user and the poll
 * service is registered.
 */
public class ChatApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ChatManager.Instance().connect(getString(R.string.current_user_id));
        PollManager.getInstance().setPollService(new HttpPollService());
    }
}
