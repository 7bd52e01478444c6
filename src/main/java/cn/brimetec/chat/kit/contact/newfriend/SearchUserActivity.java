/*
 * Runs a user search off the main thread when the search button is pressed, and fills a plain text
 * list with the hits. search() trims the keyword and ignores an empty one, then calls
 * ChatManager.searchUser on a new thread. It hands the list back through runOnUiThread to
 * showUsers, which rebuilds the adapter and shows the empty view when nothing was found.
 */
package cn.brimetec.chat.kit.contact.newfriend;

import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import cn.brimetec.chat.kit.KitBaseActivity;
import cn.brimetec.chat.kit.R;
import cn.wildfirechat.model.UserInfo;
import cn.wildfirechat.remote.ChatManager;

/**
 * Looks users up by uid, name or display name through the chat client and lists who was found.
 */
public class SearchUserActivity extends KitBaseActivity {
    private EditText keywordEditText;
    private TextView emptyView;
    private ArrayAdapter<String> adapter;

    @Override
    protected int contentLayout() {
        return R.layout.activity_search_user;
    }

    @Override
    protected void afterViews() {
        setTitle(R.string.search_user_title);
        keywordEditText = findViewById(R.id.keywordEditText);
        emptyView = findViewById(R.id.emptyView);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        ((ListView) findViewById(R.id.resultListView)).setAdapter(adapter);
        findViewById(R.id.searchButton).setOnClickListener(v -> search());
    }

    private void search() {
        String keyword = keywordEditText.getText().toString().trim();
        if (keyword.isEmpty()) {
            return;
        }
        // The search call blocks, so it runs on its own thread, while the adapter may only be
        // touched on the UI thread; that is why the result comes back through runOnUiThread.
        new Thread(() -> {
            List<UserInfo> users = ChatManager.Instance().searchUser(keyword);
            runOnUiThread(() -> showUsers(users));
        }).start();
    }

    private void showUsers(List<UserInfo> users) {
        adapter.clear();
        if (users != null) {
            for (UserInfo user : users) {
                // Each row reads "display (name)" and falls back to the name when the display name
                // is empty, so name alice with no display name gives "alice (alice)".
                adapter.add((TextUtils.isEmpty(user.displayName) ? user.name : user.displayName) + " (" + user.name + ")");
            }
        }
        emptyView.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
