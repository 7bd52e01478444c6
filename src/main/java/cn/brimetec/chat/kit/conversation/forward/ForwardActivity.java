/*
 * Forwards the content of the message passed in the "message" extra to a conversation the user
 * taps. afterViews loads the conversation list and builds one label per conversation on a
 * background thread. It then swaps both the conversations list and the adapter on the UI thread,
 * so their positions stay aligned for the click listener. forward sends on another thread and
 * closes the screen only when a sent message comes back.
 */
package cn.brimetec.chat.kit.conversation.forward;

import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import cn.brimetec.chat.kit.KitBaseActivity;
import cn.brimetec.chat.kit.R;
import cn.wildfirechat.message.Message;
import cn.wildfirechat.model.Conversation;
import cn.wildfirechat.remote.ChatManager;

/**
 * Lists the current user's conversations and sends the "message" extra's content to the one picked.
 */
public class ForwardActivity extends KitBaseActivity {
    /**
     * Kept index for index with the adapter's labels, because the click listener maps a tapped
     * position straight into this list.
     */
    private final List<Conversation> conversations = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private Message message;

    @Override
    protected int contentLayout() {
        return R.layout.activity_forward;
    }

    @Override
    protected void afterViews() {
        setTitle(R.string.forward_title);
        message = getIntent().getParcelableExtra("message");
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        ListView listView = findViewById(R.id.conversationListView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> forward(conversations.get(position)));
        new Thread(() -> {
            List<Conversation> loaded = ChatManager.Instance().getConversationList();
            List<String> names = new ArrayList<>();
            if (loaded != null) {
                for (Conversation conversation : loaded) {
                    // A group is labelled with the forward_group string formatted with its target;
                    // any other conversation is labelled with the user's display name from the
                    // chat client.
                    names.add(conversation.type == Conversation.ConversationType.Group
                            ? getString(R.string.forward_group, conversation.target)
                            : ChatManager.Instance().getUserDisplayName(conversation.target));
                }
            }
            runOnUiThread(() -> {
                // Both lists are replaced in the same UI-thread step, so a tap, which also runs on
                // the UI thread, never sees a label without its conversation.
                conversations.clear();
                if (loaded != null) {
                    conversations.addAll(loaded);
                }
                adapter.clear();
                adapter.addAll(names);
            });
        }).start();
    }

    private void forward(Conversation conversation) {
        new Thread(() -> {
            Message sent = ChatManager.Instance().sendMessage(conversation, message.content);
            runOnUiThread(() -> {
                Toast.makeText(this, sent != null ? R.string.forward_sent : R.string.forward_failed, Toast.LENGTH_SHORT).show();
                if (sent != null) {
                    finish();
                }
            });
        }).start();
    }
}
