package com.privario.chat.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;

import java.util.function.BooleanSupplier;

import cn.brimetec.chat.app.AppManager;
import cn.wildfirechat.remote.ChatManager;
import stubserver.StubServer;

/**
 * Starts the stub server with stubs/data.json on a free loopback port for each test, points the
 * app at it and connects the chat client as the user u1.
 */
public abstract class AppTestSupport {
    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        server = new StubServer(0, "stubs/data.json");
        server.start();
        AppManager.APP_SERVER_URL = server.url();
        ChatManager.IM_SERVER_URL = server.url();
        ChatManager.Instance().connect("u1");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds, as the answers come from other threads. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("condition not met in 5 s");
    }
}
