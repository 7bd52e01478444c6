/*
 * Shows whom the report is about, then posts the written reason with the target extras to the app
 * server's report endpoint through HttpHelper. An empty reason is stopped with a toast before any
 * request is made. Success closes the screen and failure shows the message; both run on the main
 * thread through SimpleCallback.
 */
package cn.brimetec.chat.kit.user;

import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import cn.brimetec.chat.app.AppManager;
import cn.brimetec.chat.kit.KitBaseActivity;
import cn.brimetec.chat.kit.R;
import cn.brimetec.chat.kit.net.HttpHelper;
import cn.brimetec.chat.kit.net.SimpleCallback;
import cn.brimetec.chat.kit.net.base.StatusResult;

/**
 * Reports a user's content (extras targetUid, displayName, targetType, targetId) with the reason
 * the user writes.
 */
public class AddDenunciationActivity extends KitBaseActivity {

    @Override
    protected int contentLayout() {
        return R.layout.activity_add_denunciation;
    }

    @Override
    protected void afterViews() {
        setTitle(R.string.report_title);
        ((TextView) findViewById(R.id.targetTextView)).setText(getString(R.string.report_target, getIntent().getStringExtra("displayName")));
        EditText reasonEditText = findViewById(R.id.reasonEditText);
        findViewById(R.id.submitButton).setOnClickListener(v -> submit(reasonEditText.getText().toString().trim()));
    }

    private void submit(String reason) {
        if (reason.isEmpty()) {
            Toast.makeText(this, R.string.report_reason_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("targetUid", getIntent().getStringExtra("targetUid"));
        // A missing targetType extra is sent as 0.
        params.put("targetType", getIntent().getIntExtra("targetType", 0));
        params.put("targetId", getIntent().getStringExtra("targetId"));
        params.put("reason", reason);
        // StatusResult here only confirms the call; a non-200 answer goes to onUiFailure with the
        // server's message instead.
        HttpHelper.post(AppManager.APP_SERVER_URL + "/report/add", params, new SimpleCallback<StatusResult>() {
            @Override
            public void onUiSuccess(StatusResult result) {
                Toast.makeText(AddDenunciationActivity.this, R.string.report_sent, Toast.LENGTH_SHORT).show();
                finish();
            }

            @Override
            public void onUiFailure(int code, String message) {
                // The message is the server's text, "HTTP " followed by the code, or the
                // exception's message after a network error.
                Toast.makeText(AddDenunciationActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
