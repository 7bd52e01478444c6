/*
 * Holds the content, time and count text views of one item_bottle row. They are looked up once so
 * MyBottlesAdapter can fill them on each bind.
 */
package com.privario.chat.app.bottle;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.privario.chat.app.R;

public class MyBottleViewHolder extends RecyclerView.ViewHolder {

    TextView contentText;
    TextView timeText;
    TextView countText;

    public MyBottleViewHolder(View itemView) {
        super(itemView);

        contentText = itemView.findViewById(R.id.bottleContent);
        timeText = itemView.findViewById(R.id.bottleTime);
        countText = itemView.findViewById(R.id.bottleCount);
    }
}
