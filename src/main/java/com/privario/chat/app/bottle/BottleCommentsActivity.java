/*
 * Fills the title and the bottle text from the intent, then asks BottleService for the replies to
 * that bid and shows them in a BottleListAdapter. A failed request shows its message as a toast.
 */
package com.privario.chat.app.bottle;

import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.privario.chat.app.R;

import java.util.List;

import cn.brimetec.chat.kit.KitBaseActivity;
import cn.brimetec.chat.kit.net.SimpleCallback;

/**
 * A bottle's text (extras bid, bottle_content, title) and the replies it got.
 */
public class BottleCommentsActivity extends KitBaseActivity {

    @Override
    protected int contentLayout() {
        return R.layout.activity_bottle_comments;
    }

    @Override
    protected void afterViews() {
        setTitle(getIntent().getStringExtra("title"));
        ((TextView) findViewById(R.id.bottleContentText)).setText(getIntent().getStringExtra("bottle_content"));
        BottleListAdapter adapter = new BottleListAdapter();
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        // A missing bid extra falls back to 0, which is still sent as the request's bid.
        BottleService.getInstance().getReplies(getIntent().getLongExtra("bid", 0), new SimpleCallback<List<ReceivedBottle>>() {
            @Override
            public void onUiSuccess(List<ReceivedBottle> replies) {
                // replaceBottles swaps in the whole reply list, which arrives here on the main
                // thread through SimpleCallback.
                adapter.replaceBottles(replies);
            }

            @Override
            public void onUiFailure(int code, String message) {
                Toast.makeText(BottleCommentsActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
