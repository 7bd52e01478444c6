/*
 * Holds the nickname, content and time text views of one item_friend_bottle row. They are looked
 * up once here so BottleListAdapter can fill them on every bind without searching the layout
 * again.
 */
package com.privario.chat.app.bottle;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.privario.chat.app.R;

public class BottleViewHolder extends RecyclerView.ViewHolder {
    TextView nicknameText;
    TextView contentText;
    TextView timeText;

    public BottleViewHolder(View itemView) {
        super(itemView);
        nicknameText = itemView.findViewById(R.id.nicknameText);
        contentText = itemView.findViewById(R.id.contentText);
        timeText = itemView.findViewById(R.id.timeText);
    }
}
