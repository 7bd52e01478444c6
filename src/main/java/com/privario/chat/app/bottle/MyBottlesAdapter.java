/*
 * RecyclerView adapter for the user's own bottles, drawing each as content, a relative time label
 * and a count. It keeps the list passed to its constructor, and updateBottles refills that same
 * list in place, so the caller's list changes too. A tap hands the bottle at the holder's current
 * position to the listener.
 */
package com.privario.chat.app.bottle;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.privario.chat.app.R;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import java.util.List;

public class MyBottlesAdapter extends RecyclerView.Adapter<MyBottleViewHolder> {

    private final List<MyBottle> bottles;
    private OnBottleItemClickListener listener;

    public interface OnBottleItemClickListener {
        void onItemClick(MyBottle bottle, int position);
    }

    public void setOnItemClickListener(OnBottleItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Stores the reference without copying. The list must not be null and must support clear and
     * addAll for updateBottles.
     */
    public MyBottlesAdapter(List<MyBottle> bottles) {
        this.bottles = bottles;
    }

    @NonNull
    @Override
    public MyBottleViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_bottle, parent, false);
        return new MyBottleViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyBottleViewHolder holder, int position) {
        MyBottle bottle = bottles.get(position);

        holder.contentText.setText(bottle.getContent());


        holder.timeText.setText(formatTimeString(bottle.getCreateTime()));


        holder.countText.setText(String.valueOf(bottle.getCount()));

        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                // Read at tap time because the position given to onBindViewHolder goes stale once
                // rows move.
                int adapterPosition = holder.getBindingAdapterPosition();

                if (adapterPosition != RecyclerView.NO_POSITION) {
                    listener.onItemClick(bottles.get(adapterPosition), adapterPosition);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return bottles.size();
    }

    /**
     * Tries the ISO form first, then yyyy-MM-dd HH:mm:ss, and falls back to the raw text if both
     * fail. Null or empty gives an empty label.
     */
    private static String formatTimeString(String time) {
        if (time == null || time.isEmpty()) {
            return "";
        }
        try {
            LocalDateTime dateTime = LocalDateTime.parse(time, DateTimeFormatter.ISO_LOCAL_DATE_TIME);
            return formatTime(dateTime);
        } catch (Exception e) {
            try {
                LocalDateTime dateTime = LocalDateTime.parse(time, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
                return formatTime(dateTime);
            } catch (Exception ignored) {
                return time;
            }
        }
    }

    /**
     * An entry from three days ago in the current year falls through all the day checks and shows
     * as MM-dd HH:mm.
     */
    private static String formatTime(LocalDateTime time) {
        LocalDate today = LocalDate.now();
        LocalDate date = time.toLocalDate();
        DateTimeFormatter hourMinuteFormatter = DateTimeFormatter.ofPattern("HH:mm");
        DateTimeFormatter monthDayFormatter = DateTimeFormatter.ofPattern(
                "MM-dd HH:mm");
        DateTimeFormatter yearFormatter = DateTimeFormatter.ofPattern(
                "yyyy-MM-dd HH:mm");

        if (date.equals(today)) {
            return time.format(hourMinuteFormatter);
        }
        if (date.plusDays(1).equals(today)) {
            return "昨天 " + time.format(hourMinuteFormatter);
        }
        if (date.plusDays(2).equals(today)) {
            return "前天 " + time.format(
                    hourMinuteFormatter);
        }
        if (date.getYear() == today.getYear()) {
            return time.format(monthDayFormatter);
        }
        return time.format(yearFormatter);
    }

    /**
     * Replaces every row and redraws the whole list, since no finer change notification is sent.
     * newBottles must not be null.
     */
    public void updateBottles(List<MyBottle> newBottles) {
        bottles.clear();
        bottles.addAll(newBottles);
        notifyDataSetChanged();
    }
}
