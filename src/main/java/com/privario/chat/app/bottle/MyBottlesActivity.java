/*
 * Binds a MyBottlesAdapter to the bottles observed on a BottleViewModel and fills the model from
 * BottleService.getMyBottles. The observer is registered before the request, so the answer reaches
 * the adapter through setBottles on the main thread; a null list becomes an empty one. Tapping a
 * bottle passes its id and content to BottleCommentsActivity.
 */
package com.privario.chat.app.bottle;

import android.content.Intent;
import android.widget.Toast;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.privario.chat.app.R;

import java.util.ArrayList;
import java.util.List;

import cn.brimetec.chat.kit.KitBaseActivity;
import cn.brimetec.chat.kit.net.SimpleCallback;

/**
 * The current user's bottles with their reply counts; a tap opens the bottle's comments.
 */
public class MyBottlesActivity extends KitBaseActivity {

    @Override
    protected int contentLayout() {
        return R.layout.activity_my_bottles;
    }

    @Override
    protected void afterViews() {
        setTitle(R.string.my_bottles);
        MyBottlesAdapter adapter = new MyBottlesAdapter(new ArrayList<>());
        adapter.setOnItemClickListener((bottle, position) -> openComments(bottle));
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        // The view model is scoped to this activity, so its list outlives configuration changes;
        // afterViews still requests the bottles again each time the activity is created.
        BottleViewModel viewModel = new ViewModelProvider(this).get(BottleViewModel.class);
        viewModel.getBottles().observe(this, adapter::updateBottles);
        BottleService.getInstance().getMyBottles(new SimpleCallback<List<MyBottle>>() {
            @Override
            public void onUiSuccess(List<MyBottle> bottles) {
                viewModel.setBottles(bottles == null ? new ArrayList<>() : bottles);
            }

            @Override
            public void onUiFailure(int code, String message) {
                Toast.makeText(MyBottlesActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void openComments(MyBottle bottle) {
        Intent intent = new Intent(this, BottleCommentsActivity.class);
        // The extra names bid, bottle_content and title are the ones BottleCommentsActivity reads.
        intent.putExtra("bid", bottle.getId());
        intent.putExtra("bottle_content", bottle.getContent());
        intent.putExtra("title", getString(R.string.bottle_comments));
        startActivity(intent);
    }
}
