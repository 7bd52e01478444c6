/*
 * Binds a list of moments to RecyclerView rows and handles the actions on each row. Binding fills
 * the text, time, avatar and like state, wires the click listeners, and starts a comment fetch for
 * the row. Likes update the row at once and then call MomentService. Comment posting, comment
 * deletion and moment deletion go through dialogs whose callbacks either reload the comments or
 * remove the row. The moments list is shared with those callbacks and with updateMoments. Each
 * row's comment layout carries a tag that tells which moment a comment reply belongs to.
 */
package com.privario.chat.app.moment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cn.brimetec.chat.kit.net.SimpleCallback;
import cn.brimetec.chat.kit.user.AddDenunciationActivity;
import cn.wildfirechat.remote.ChatManager;

import com.bumptech.glide.Glide;
import com.privario.chat.app.R;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

public class MomentListAdapter extends RecyclerView.Adapter<MomentViewHolder> {
    private static final String TAG = "MomentListItemAdapter";
    /**
     * Backing list, also edited in place by updateMoments and DeleteMomentCallback. Indexes in it
     * are the adapter positions.
     */
    final List<Moment> moments;

    public MomentListAdapter(List<Moment> moments) {
        this.moments = moments;
    }

    /**
     * Null or empty text gives an empty label. Otherwise the text must be an ISO local date-time
     * with no zone or offset. Anything else throws DateTimeParseException, which neither this
     * method nor onBindViewHolder catches.
     */
    private static String formatTimestamp(String timestamp) {
        if (timestamp == null || timestamp.isEmpty()) {
            return "";
        }
        LocalDateTime eventDate = LocalDateTime.parse(timestamp, DateTimeFormatter.ISO_LOCAL_DATE_TIME);
        return formatDateTime(eventDate);
    }

    /**
     * Picks a label by how far the event's calendar day lies from today's date in the default
     * zone. Today shows HH:mm only, one day back prefixes 昨天, and two days back prefixes 前天. Other
     * days in the current year show MM-dd HH:mm, and other years add the year. An event dated
     * after today falls through to the year checks.
     */
    private static String formatDateTime(LocalDateTime eventDate) {
        LocalDate now = LocalDate.now();
        LocalDate eventDateOnly = eventDate.toLocalDate();
        DateTimeFormatter timeFormatter = DateTimeFormatter.ofPattern("HH:mm");
        DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("MM-dd HH:mm");
        DateTimeFormatter yearDateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
        if (eventDateOnly.equals(now)) {
            return eventDate.format(timeFormatter);
        } else if (eventDateOnly.plusDays(1).equals(now)) {
            return "昨天 " + eventDate.format(timeFormatter);
        } else if (eventDateOnly.plusDays(2).equals(now)) {
            return "前天 " + eventDate.format(timeFormatter);
        } else if (eventDateOnly.getYear() == now.getYear()) {
            return eventDate.format(dateTimeFormatter);
        } else {
            return eventDate.format(yearDateTimeFormatter);
        }
    }

    /**
     * Flips the like state optimistically: the icon, the Moment's fields and the count text change
     * before the service is called, and nothing here waits for or reads a reply. A null count is
     * taken as 0, so liking it shows 1. An already liked count of 5 shows 4.
     */
    private static void toggleLike(Moment momentItem, MomentViewHolder holder, Long momentId, View v) {
        boolean isLiked = Boolean.TRUE.equals(momentItem.getLiked());
        int likeCount = momentItem.getLikeCount() != null ? momentItem.getLikeCount() : 0;
        if (isLiked) {
            // 取消点赞
            holder.likeIcon.setImageResource(R.drawable.ic_like_normal);
            momentItem.setLiked(false);
            momentItem.setLikeCount(likeCount - 1);
            holder.likeCountView.setText(String.valueOf(likeCount - 1));
            MomentService.getInstance().unlikeMoment(momentId);
        } else {
            // 点赞
            holder.likeIcon.setImageResource(R.drawable.ic_like_active);
            momentItem.setLiked(true);
            momentItem.setLikeCount(likeCount + 1);
            holder.likeCountView.setText(String.valueOf(likeCount + 1));
            MomentService.getInstance().likeMoment(momentId);
        }
    }

    private void onCommentClick(MomentViewHolder holder, Long momentId, View v) {
        Context context = holder.itemView.getContext();
        showCommentDialog(context, momentId, holder);
    }

    private void onMoreClick(MomentViewHolder holder, Moment momentItem, View v) {
        Context context = holder.itemView.getContext();
        showMoreMenu(context, momentItem, holder);
    }

    /**
     * Reached only for the current user's own comments, since showComments attaches this listener
     * just to them.
     */
    private boolean onCommentLongClick(Context context, MomentComment comment, Long momentId,
                                       MomentViewHolder holder, View v) {
        showDeleteCommentDialog(context, comment.getCommentId(), momentId, holder);
        // 返回true表示消费事件，阻止后续事件传递
        return true;
    }

    /**
     * The content is checked after trimming, so whitespace-only text shows the toast and nothing
     * is sent. The dialog's positive button has already closed the dialog in either case.
     */
    private void onCommentSubmit(EditText input, Context context, Long momentId,
                                 MomentViewHolder holder, DialogInterface dialog, int w) {
        String content = input.getText().toString().trim();
        if (content.isEmpty()) {
            Toast.makeText(context, "评论内容不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        // 调用服务层发表评论
        MomentService.getInstance().addComment(
                momentId, content, new CommentCallback(this, context, momentId, holder));
    }

    /**
     * Runs only after the user confirms. On success, the callback reloads this holder's comments.
     */
    private void onDeleteCommentConfirm(Long commentId, Context context, Long momentId,
                                        MomentViewHolder holder, DialogInterface dialog, int which) {
        // 调用服务层删除评论
        MomentService.getInstance().deleteComment(
                commentId, new DeleteCommentCallback(this, context, momentId, holder));
    }

    private void onDeleteMomentConfirm(Moment momentItem, Context context,
                                       MomentViewHolder holder, DialogInterface dialog, int which) {
        // 调用服务层删除朋友圈
        MomentService.getInstance().deleteMoment(
                momentItem.getId(), new DeleteMomentCallback(this, context, holder));
    }

    /**
     * Item ids 1 and 2 are the ones showMoreMenu adds. Returning true marks the click as handled,
     * and any other id returns false.
     */
    private boolean onMoreMenuItemClick(Context context, Moment momentItem,
                                        MomentViewHolder holder, MenuItem item) {
        if (item.getItemId() == 1) {
            // 删除
            showDeleteMomentDialog(context, momentItem, holder);
            return true;
        } else if (item.getItemId() == 2) {
            // 举报
            reportMoment(context, momentItem);
            return true;
        }
        return false;
    }

    @Override
    public void onBindViewHolder(@NonNull MomentViewHolder holder, int position) {
        // The listeners set below capture momentItem, momentId and holder. Each bind replaces the
        // previous listeners, so a recycled holder always acts on the moment it shows now.
        Moment momentItem = moments.get(position);
        Long momentId = momentItem.getId();
        // 绑定数据到视图
        holder.nicknameView.setText(momentItem.getNickname());
        holder.contentView.setText(momentItem.getContent());
        holder.timeView.setText(formatTimestamp(momentItem.getCreatedAt()));
        // Loads imageUrl into avatarView. The else branch first clears any pending Glide request,
        // so that a recycled holder cannot later receive the previous moment's image over the
        // placeholder.
        if (!TextUtils.isEmpty(momentItem.getImageUrl())) {
            Glide.with(holder.itemView)
                    .load(momentItem.getImageUrl())
                    .into(holder.avatarView);
        } else {
            Glide.with(holder.itemView).clear(holder.avatarView);
            holder.avatarView.setImageResource(R.drawable.ic_menu_profile);
        }
        // A null likeCount shows 0, and a null liked flag shows the normal icon.
        holder.likeCountView.setText(String.valueOf(momentItem.getLikeCount() != null ? momentItem.getLikeCount() : 0));
        holder.likeIcon.setImageResource(
                Boolean.TRUE.equals(momentItem.getLiked()) ? R.drawable.ic_like_active : R.drawable.ic_like_normal);

        // Assigned on every bind, replacing the listener left by the moment this holder showed
        // before.
        holder.likeIcon.setOnClickListener(v -> toggleLike(momentItem, holder, momentId, v));

        // 评论按钮点击事件
        holder.commentButton.setOnClickListener(v -> onCommentClick(holder, momentId, v));

        // 加载并显示评论列表
        loadComments(momentId, holder);

        // 更多操作按钮点击事件
        holder.moreButton.setOnClickListener(v -> onMoreClick(holder, momentItem, v));
    }

    @Override
    public int getItemCount() {
        return moments.size();
    }

    @NonNull
    @Override
    public MomentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // 加载 item 布局并创建 MomentViewHolder 实例
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView = inflater.inflate(R.layout.moment_item, parent, false);
        return new MomentViewHolder(itemView);
    }

    /**
     * Replaces the contents of the shared list rather than the list object, so the reference held
     * by the callbacks stays valid. A null argument leaves the list empty. notifyDataSetChanged
     * rebinds the visible rows, and each rebind fetches its comments again.
     */
    public void updateMoments(List<Moment> moments) {
        this.moments.clear();
        if (moments != null) {
            this.moments.addAll(moments);
        }
        notifyDataSetChanged();
    }

    // 通用方法：加载并显示评论列表
    final void loadComments(Long momentId, MomentViewHolder holder) {
        // 直接将momentId作为tag设置到评论布局
        holder.commentListLayout.setTag(momentId);
        // A reused holder drops the comments of its earlier moment until this one's arrive.
        showComments(holder, momentId, null);
        // The reply is checked against the tag set above. If the holder was bound to another
        // moment in the meantime, loadComments ran again and changed the tag, so this late reply
        // is dropped. Failures are only logged, which leaves the empty state from the earlier
        // showComments call.
        MomentService.getInstance().getComments(
                momentId, new SimpleCallback<List<MomentComment>>() {
                    @Override
                    public void onUiFailure(int errCode, String msg) {
                        Log.e(TAG, "load comments failed: " + msg);
                    }

                    @Override
                    public void onUiSuccess(List<MomentComment> comments) {
                        // 检查该 ViewHolder 是否仍绑定同一条朋友圈（防止复用后显示错乱）
                        Object taggedObj = holder.commentListLayout.getTag();
                        if (taggedObj != null && taggedObj.equals(momentId)) {
                            showComments(holder, momentId, comments);
                        }
                    }
                });
    }

    // 通用方法：显示评论列表
    private void showComments(MomentViewHolder holder, Long momentId, List<MomentComment> comments) {
        // Existing comment views are removed first, so each call rebuilds the list fully. A null
        // list and an empty list both hide the layout and show a count of 0.
        holder.commentListLayout.removeAllViews();
        if (comments == null || comments.isEmpty()) {
            holder.commentListLayout.setVisibility(View.GONE);
            holder.commentCountView.setText("0");
        } else {
            holder.commentListLayout.setVisibility(View.VISIBLE);
            holder.commentCountView.setText(String.valueOf(comments.size()));
            // 获取当前用户信息（只获取一次）
            String currentUserId = ChatManager.Instance().getUserId();
            Context context = holder.itemView.getContext();
            for (MomentComment comment : comments) {
                TextView commentView = new TextView(context);
                // Each comment becomes one TextView holding the name, a full-width colon and the
                // content.
                String displayName = getDisplayName(comment.getFromUid());
                commentView.setText(displayName + "：" + comment.getContent());
                commentView.setTextColor(context.getResources().getColor(R.color.black));
                // setTextSize(float) uses sp units, while the bottomMargin below is in pixels.
                commentView.setTextSize(14);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.bottomMargin = 4;
                commentView.setLayoutParams(lp);

                // 如果是当前用户的评论，设置长按删除事件
                if (currentUserId != null && currentUserId.equals(comment.getFromUid())) {
                    commentView.setOnLongClickListener(v -> onCommentLongClick(context, comment, momentId, holder, v));
                }
                holder.commentListLayout.addView(commentView);
            }
        }
    }

    // 通用方法：举报朋友圈
    private void reportMoment(Context context, Moment momentItem) {
        // Opens the report screen for the moment's author. A null userId is sent as an empty
        // string, and a null id becomes the text "null" through String.valueOf.
        Intent intent = new Intent(context, AddDenunciationActivity.class);
        intent.putExtra("targetUid", momentItem.getUserId() != null ? momentItem.getUserId() : "");
        intent.putExtra("displayName", momentItem.getNickname());
        intent.putExtra("targetType", 1); // 1 for moment
        intent.putExtra("targetId", String.valueOf(momentItem.getId()));
        context.startActivity(intent);
    }

    // 通用方法：获取用户展示名称
    private String getDisplayName(String uid) {
        // An empty uid returns an empty name. A blank name or any exception from ChatManager falls
        // back to the uid itself.
        if (TextUtils.isEmpty(uid)) {
            return "";
        }
        try {
            String displayName = ChatManager.Instance().getUserDisplayName(uid);
            if (!TextUtils.isEmpty(displayName)) {
                return displayName;
            }
        } catch (Exception e) {
            Log.e(TAG, "getUserDisplayName failed: " + e.getMessage());
        }
        return uid;
    }

    // 通用方法：显示评论输入对话框
    private void showCommentDialog(Context context, Long momentId, MomentViewHolder holder) {
        // A new EditText is created for each dialog and captured by the positive-button lambda,
        // which reads it when 发布 is pressed. The negative button only closes the dialog.
        EditText input = new EditText(context);
        input.setHint("写评论...");
        new AlertDialog.Builder(context)
                .setTitle("评论")
                .setView(input)
                .setPositiveButton("发布", (dialog, w) -> onCommentSubmit(input, context, momentId, holder, dialog, w))
                .setNegativeButton("取消", null)
                .show();
    }

    // 通用方法：显示删除评论对话框
    private void showDeleteCommentDialog(Context context, Long commentId, Long momentId, MomentViewHolder holder) {
        new AlertDialog.Builder(context)
                .setTitle("删除评论")
                .setMessage("确定要删除这条评论吗？")
                .setPositiveButton("删除",
                        (dialog, w) -> onDeleteCommentConfirm(commentId, context, momentId, holder, dialog, w))
                .setNegativeButton("取消", null)
                .show();
    }

    // 通用方法：显示删除朋友圈对话框
    private void showDeleteMomentDialog(Context context, Moment momentItem, MomentViewHolder holder) {
        new AlertDialog.Builder(context)
                .setTitle("删除朋友圈")
                .setMessage("确定要删除这条朋友圈吗？")
                .setPositiveButton("删除", (dialog, w) -> onDeleteMomentConfirm(momentItem, context, holder, dialog, w))
                .setNegativeButton("取消", null)
                .show();
    }

    // 通用方法：显示更多操作菜单
    private void showMoreMenu(Context context, Moment momentItem, MomentViewHolder holder) {
        // Anchored to the row's more button. Only one item is offered: delete with id 1 when
        // getMine is true, otherwise report with id 2. A null getMine counts as not the user's
        // own.
        PopupMenu popup = new PopupMenu(context, holder.moreButton);
        if (momentItem.getMine() != null && momentItem.getMine()) {
            popup.getMenu().add(0, 1, 0, "删除");
        } else {
            popup.getMenu().add(0, 2, 0, "举报");
        }
        popup.setOnMenuItemClickListener(item -> onMoreMenuItemClick(context, momentItem, holder, item));
        popup.show();
    }
}
