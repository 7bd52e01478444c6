/*
 * Feedback screen with a text box and a link that opens user search. Each edit re-checks the
 * trimmed text and enables the submit menu item only when it is non-empty. The item starts
 * disabled once the menu exists. Submitting hands the trimmed text to FeedbackManager, shows a
 * success toast and closes the screen.
 */
package com.privario.chat.app.setting;

import android.content.Intent;
import android.text.Editable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.privario.chat.app.R;

import cn.brimetec.chat.kit.contact.newfriend.SearchUserActivity;
import cn.brimetec.chat.kit.KitBaseActivity;
import cn.brimetec.chat.kit.widget.SimpleTextWatcher;

public class FeedbackActivity extends KitBaseActivity {
    TextView searchLink;
    EditText contentInput;
    private MenuItem submitItem;

    @Override
    protected int contentLayout() {
        return R.layout.activity_feedback;
    }

    @Override
    protected void afterViews() {
        super.afterViews();
        searchLink = findViewById(R.id.searchLink);
        searchLink.setOnClickListener(this::onSearchClick);
        contentInput = findViewById(R.id.contentEditText);
        contentInput.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                updateSubmitState();
            }
        });
    }

    @Override
    protected int menu() {
        return R.menu.feedback;
    }

    @Override
    protected void afterMenus(Menu menu) {
        submitItem = menu.findItem(R.id.submit);
        // Starts disabled because the input is empty when the menu is first built.
        submitItem.setEnabled(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the submit item is handled here; any other item goes to the base activity.
        if (item.getItemId() == R.id.submit) {
            submitFeedback();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    void updateSubmitState() {
        // Whitespace-only input counts as empty: "   " trims to "" and leaves submit disabled.
        String content = contentInput.getText().toString().trim();
        submitItem.setEnabled(!content.isEmpty());
    }

    void openSearchUser() {
        Intent intent = new Intent(this, SearchUserActivity.class);
        startActivity(intent);
    }

    private void onSearchClick(View v) {
        openSearchUser();
    }

    private void submitFeedback() {
        String content = contentInput.getText().toString().trim();

        // No callback is passed, so the server's answer is never observed. The toast and finish
        // below run whatever the request's outcome.
        FeedbackManager.getInstance().submitFeedback(content, null);

        Toast.makeText(this, "提交成功，感谢您的反馈", Toast.LENGTH_SHORT).show();

        finish();
    }
}
