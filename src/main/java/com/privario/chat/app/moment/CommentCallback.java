/*
 * Reacts to the reply of a comment-posting request. A failure shows a short toast with the server
 * message. A success shows a toast and then asks the adapter to reload the comment list of the
 * same moment into the holder captured when the comment was sent.
 */
package com.privario.chat.app.moment;

import android.content.Context;
import android.widget.Toast;

import cn.brimetec.chat.kit.net.base.StatusResult;
import cn.brimetec.chat.kit.net.SimpleCallback;

// 评论接口回调
class CommentCallback extends SimpleCallback<StatusResult> {
    final MomentListAdapter adapter;
    final Context context;
    final Long momentId;
    final MomentViewHolder holder;

    /**
     * All four values are kept so the success path can call loadComments with the exact moment and
     * holder that the comment dialog was opened for.
     */
    CommentCallback(final MomentListAdapter adapter, final Context context, final Long momentId,
                    final MomentViewHolder holder) {
        this.adapter = adapter;
        this.context = context;
        this.momentId = momentId;
        this.holder = holder;
    }

    @Override
    public void onUiFailure(int errCode, String msg) {
        Toast.makeText(context, "评论失败：" + msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onUiSuccess(StatusResult result) {
        Toast.makeText(context, "评论成功", Toast.LENGTH_SHORT).show();
        // 重新加载评论列表
        adapter.loadComments(momentId, holder);
    }
}
