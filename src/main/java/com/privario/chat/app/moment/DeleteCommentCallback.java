/*
 * Handles the reply to a comment deletion. A failure toasts the server message. A success toasts
 * and reloads the moment's comments through the adapter, so the deleted entry disappears once the
 * fresh list arrives rather than being removed locally.
 */
package com.privario.chat.app.moment;

import android.content.Context;
import android.widget.Toast;

import cn.brimetec.chat.kit.net.base.StatusResult;
import cn.brimetec.chat.kit.net.SimpleCallback;

// 删除评论接口回调
class DeleteCommentCallback extends SimpleCallback<StatusResult> {
    final MomentListAdapter adapter;
    final Context context;
    final Long momentId;
    final MomentViewHolder holder;

    DeleteCommentCallback(final MomentListAdapter adapter, final Context context, final Long momentId,
                          final MomentViewHolder holder) {
        this.adapter = adapter;
        this.context = context;
        this.momentId = momentId;
        this.holder = holder;
    }

    @Override
    public void onUiFailure(int errCode, String msg) {
        Toast.makeText(context, "删除评论失败：" + msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onUiSuccess(StatusResult result) {
        Toast.makeText(context, "评论已删除", Toast.LENGTH_SHORT).show();
        // Reloading rebuilds both the comment views and the comment count from the server's list.
        adapter.loadComments(momentId, holder);
    }
}
