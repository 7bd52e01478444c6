/*
 * Wraps one View that is already built as a RecyclerView adapter with exactly one item, so that
 * View can sit inside a list. Binding does nothing because the View carries its own content.
 */
package cn.brimetec.chat.kit.poll.activity;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class SingleViewAdapter extends RecyclerView.Adapter<SingleViewAdapter.SingleViewHolder> {
    private final View view;

    public SingleViewAdapter(View view) {
        this.view = view;
    }

    @Override
    public void onBindViewHolder(@NonNull SingleViewHolder holder, int position) {

    }

    @Override
    public @NonNull SingleViewAdapter.SingleViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // 复用同一个 View，先从原父布局中移除
        if (view.getParent() != null) {
            ((ViewGroup)view.getParent()).removeView(view);
        }
        return new SingleViewHolder(view);
    }

    @Override
    public int getItemCount() {
        // Always one item; creating the holder again hands back the same View, which is why it is
        // first detached from its former parent.
        return 1;
    }

    static class SingleViewHolder extends RecyclerView.ViewHolder {

        public SingleViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }
}
