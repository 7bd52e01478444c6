/*
 * Holds the views of one moment row, found once when the row is created, so that each bind only
 * sets values on them. MomentListAdapter fills these views and wires their listeners.
 */
package com.privario.chat.app.moment;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.privario.chat.app.R;

public class MomentViewHolder extends RecyclerView.ViewHolder {

    ImageView avatarView;
    TextView nicknameView;
    TextView contentView;
    TextView timeView;
    TextView likeCountView;
    ImageView likeIcon;
    View commentButton;
    TextView commentCountView;
    /**
     * Its tag carries the id of the moment being shown. loadComments checks that tag before it
     * shows a late comment reply.
     */
    LinearLayout commentListLayout;
    /**
     * Anchor for the popup menu that the adapter opens.
     */
    ImageView moreButton;

    public MomentViewHolder(View itemView) {
        super(itemView);
        avatarView = itemView.findViewById(R.id.avatar_view);
        nicknameView = itemView.findViewById(R.id.nickname_view);
        contentView = itemView.findViewById(R.id.content_view);
        timeView = itemView.findViewById(R.id.time_view);
        likeCountView = itemView.findViewById(R.id.like_count_view);
        likeIcon = itemView.findViewById(R.id.like_icon);
        commentButton = itemView.findViewById(R.id.comment_button);
        commentCountView = itemView.findViewById(R.id.comment_count_view);
        commentListLayout = itemView.findViewById(R.id.comment_list_layout);
        moreButton = itemView.findViewById(R.id.more_button);
    }
}
