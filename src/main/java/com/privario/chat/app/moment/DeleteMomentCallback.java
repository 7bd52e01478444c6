/*
 * Handles the reply to a moment deletion. A failure toasts the server message. A success removes
 * the row locally from the adapter's shared list instead of reloading, using the holder to find
 * which row it was.
 */
package com.privario.chat.app.moment;

import android.content.Context;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import cn.brimetec.chat.kit.net.base.StatusResult;
import cn.brimetec.chat.kit.net.SimpleCallback;

// 删除朋友圈接口回调
class DeleteMomentCallback extends SimpleCallback<StatusResult> {
    final MomentListAdapter adapter;
    final Context context;
    final MomentViewHolder holder;

    DeleteMomentCallback(final MomentListAdapter adapter, final Context context,
                         final MomentViewHolder holder) {
        this.adapter = adapter;
        this.context = context;
        this.holder = holder;
    }

    @Override
    public void onUiFailure(int errCode, String msg) {
        Toast.makeText(context, "删除失败：" + msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onUiSuccess(StatusResult result) {
        Toast.makeText(context, "已删除", Toast.LENGTH_SHORT).show();
        // The position is read when the reply arrives, not when the menu was tapped. NO_POSITION
        // means the holder shows no row, and then nothing is removed.
        int pos = holder.getAdapterPosition();
        if (pos != RecyclerView.NO_POSITION) {
            if (pos < adapter.moments.size()) {
                adapter.moments.remove(pos);
                adapter.notifyItemRemoved(pos);
                // Rebinds the rows after the removed one. For example, with 5 rows and pos 2, the
                // list drops to 4 and rows 2 and 3 are refreshed.
                adapter.notifyItemRangeChanged(pos, adapter.moments.size() - pos);
            }
        }
    }
}
