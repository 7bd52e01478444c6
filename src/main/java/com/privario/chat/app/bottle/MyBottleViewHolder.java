package com.privario.chat.app.bottle;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.privario.chat.app.R;

public class MyBottleViewHolder extends RecyclerView.ViewHolder {

    TextView contentText;
    TextView timeText;
    TextView statusText;

    public MyBottleViewHolder(View itemView) {
        super(itemView);

        contentText = itemView.findViewById(R.id.bottleContent);
        timeText = itemView.findViewById(R.id.bottleTime);
        statusText = itemView.findViewById(R.id.bottleCount);
    }
}
