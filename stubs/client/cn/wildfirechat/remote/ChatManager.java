// Stand-in for the chat client SDK's ChatManager (the SDK and its chat server can't be had here).
// It is connected as the configured user (sign-in is not rebuilt), answers users and conversations
// from the stub server's directory, sends messages to the stub server and keeps them in a local
// message store.
package cn.wildfirechat.remote;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import cn.wildfirechat.message.Message;
import cn.wildfirechat.message.MessageContent;
import cn.wildfirechat.model.Conversation;
import cn.wildfirechat.model.UserInfo;

public class ChatManager {
    /**
     * The chat server; by default the stub server on this machine (system property im.server.url).
     */
    public static String IM_SERVER_URL = System.getProperty("im.server.url", "http://127.0.0.1:8080");

    private static final ChatManager INSTANCE = new ChatManager();
    private static final Gson GSON = new Gson();
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Map<String, UserInfo> users = new ConcurrentHashMap<>();
    private final Map<Long, Message> messages = new ConcurrentHashMap<>();
    private String userId;

    public static ChatManager Instance() {
        return INSTANCE;
    }

    public void connect(String userId) {
        this.userId = userId;
        users.clear();
    }

    public String getUserId() {
        return userId;
    }

    public UserInfo getUserInfo(String uid, boolean refresh) {
        UserInfo info = refresh ? null : users.get(uid);
        if (info == null) {
            info = call("/im/user", Map.of("uid", uid), UserInfo.class);
            if (info != null) {
                users.put(uid, info);
            }
        }
        return info;
    }

    public String getUserDisplayName(String uid) {
        UserInfo info = getUserInfo(uid, false);
        if (info == null) {
            return uid;
        }
        return info.displayName != null && !info.displayName.isEmpty() ? info.displayName : info.name;
    }

    /**
     * Users whose uid, name or display name contains the keyword.
     */
    public List<UserInfo> searchUser(String keyword) {
        return call("/im/user/search", Map.of("keyword", keyword), new TypeToken<List<UserInfo>>() {
        }.getType());
    }

    public List<Conversation> getConversationList() {
        return call("/im/conversations", Map.of(), new TypeToken<List<Conversation>>() {
        }.getType());
    }

    /**
     * Sends the content to the conversation; the sent message, or null when the server refused it.
     */
    public Message sendMessage(Conversation conversation, MessageContent content) {
        Map<String, Object> params = new HashMap<>();
        params.put("conversation", conversation);
        params.put("contentType", content.getClass().getSimpleName());
        params.put("content", content);
        Map<String, Double> sent = call("/im/message/send", params, new TypeToken<Map<String, Double>>() {
        }.getType());
        if (sent == null) {
            return null;
        }
        Message message = new Message();
        message.messageId = sent.get("messageId").longValue();
        message.conversation = conversation;
        message.content = content;
        messages.put(message.messageId, message);
        return message;
    }

    public Message getMessage(long messageId) {
        return messages.get(messageId);
    }

    public boolean updateMessage(long messageId, MessageContent content) {
        Message message = messages.get(messageId);
        if (message == null) {
            return false;
        }
        message.content = content;
        return true;
    }

    /**
     * Posts to the chat server on a worker thread and waits for its answer; null on any failure.
     */
    private <T> T call(String path, Object params, Type type) {
        try {
            return executor.submit(() -> {
                HttpURLConnection conn = (HttpURLConnection) new URL(IM_SERVER_URL + path).openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("uid", userId);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(GSON.toJson(params).getBytes(StandardCharsets.UTF_8));
                }
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                return GSON.<T>fromJson(new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8), type);
            }).get();
        } catch (Exception e) {
            return null;
        }
    }
}
