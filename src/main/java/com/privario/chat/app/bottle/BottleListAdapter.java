/*
 * RecyclerView adapter for bottles received from others. It is backed by its own list, which
 * callers fill through replaceBottles, addBottles and removeBottle, each sending the matching
 * change notification. Rows show a masked nickname, the content and a relative time label. A long
 * press, not a tap, reports the bottle and its current position to the registered listener.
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

import java.util.ArrayList;
import java.util.List;

public class BottleListAdapter extends RecyclerView.Adapter<BottleViewHolder> {

    /**
     * Private to the adapter and never handed out, so every change goes through the methods below.
     */
    private final List<ReceivedBottle> bottles = new ArrayList<>();
    private OnBottleClickListener listener;

    public interface OnBottleClickListener {
        void onBottleClick(ReceivedBottle bottle, int position);
    }

    public void setOnBottleClickListener(OnBottleClickListener listener) {
        this.listener = listener;
    }

    /**
     * Copies the given elements in, so later changes to newBottles do not reach the adapter.
     * Passing null just clears the list.
     */
    public void replaceBottles(List<ReceivedBottle> newBottles) {
        bottles.clear();
        if (newBottles != null) {
            bottles.addAll(newBottles);
        }
        notifyDataSetChanged();
    }

    /**
     * Appends after the current last row. For example, 10 existing rows plus 5 new ones notify an
     * insert of 5 starting at position 10. A null or empty list does nothing.
     */
    public void addBottles(List<ReceivedBottle> moreBottles) {
        if (moreBottles != null && !moreBottles.isEmpty()) {
            int startPosition = bottles.size();
            bottles.addAll(moreBottles);
            notifyItemRangeInserted(startPosition, moreBottles.size());
        }
    }

    /**
     * Removes only the first row whose id equals bottleId, unboxing the stored Long. Rows with a
     * null id are skipped, and an unknown id changes nothing.
     */
    public void removeBottle(long bottleId) {
        for (int i = 0; i < bottles.size(); i++) {
            ReceivedBottle bottle = bottles.get(i);
            if (bottle != null && bottle.getId() != null && bottle.getId() == bottleId) {
                bottles.remove(i);
                notifyItemRemoved(i);
                return;
            }
        }
    }

    public ReceivedBottle getBottle(int position) {
        return bottles.get(position);
    }

    public int getBottleCount() {
        return bottles.size();
    }

    @NonNull
    @Override
    public BottleViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_friend_bottle, parent, false);
        return new BottleViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull BottleViewHolder holder, int position) {
        ReceivedBottle bottle = bottles.get(position);

        holder.nicknameText.setText(maskNickname(bottle.getNickname()));
        holder.contentText.setText(bottle.getContent());
        holder.timeText.setText(formatTimeText(bottle.getCreateTime()));

        // Reads the holder's current binding position rather than the bound position, which goes
        // stale after inserts or removals. It returns true to consume the long press only when a
        // listener is set.
        holder.itemView.setOnLongClickListener(v -> {
            if (listener != null) {
                int adapterPosition = holder.getBindingAdapterPosition();
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    listener.onBottleClick(getBottle(adapterPosition), adapterPosition);
                }
                return true;
            }
            return false;
        });
    }

    @Override
    public int getItemCount() {
        return bottles.size();
    }

    /**
     * Tries the ISO form with a T separator first, then a space-separated pattern. Text matching
     * neither is shown unchanged, and null or empty shows nothing.
     */
    private static String formatTimeText(String time) {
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
     * Labels are relative to the device's current date. The same day shows HH:mm, one day earlier
     * adds 昨天, and two days earlier adds 前天. Other dates show MM-dd HH:mm within the current year
     * and the full date for older years.
     */
    private static String formatTime(LocalDateTime time) {
        LocalDate today = LocalDate.now();
        LocalDate date = time.toLocalDate();
        DateTimeFormatter hourMinuteFormatter = DateTimeFormatter.ofPattern("HH:mm");
        DateTimeFormatter monthDayFormatter = DateTimeFormatter.ofPattern("MM-dd HH:mm");
        DateTimeFormatter yearFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

        if (date.equals(today)) {
            return time.format(hourMinuteFormatter);
        }
        if (date.plusDays(1).equals(today)) {
            return "昨天 " + time.format(hourMinuteFormatter);
        }
        if (date.plusDays(2).equals(today)) {
            return "前天 " + time.format(hourMinuteFormatter);
        }
        if (date.getYear() == today.getYear()) {
            return time.format(monthDayFormatter);
        }
        return time.format(yearFormatter);
    }

    /**
     * A name of up to five characters keeps only its first character, so abcde becomes a***.
     * Longer names keep three leading and two trailing characters, so abcdefgh becomes abc***gh. A
     * null or empty name shows 匿名.
     */
    private static String maskNickname(String nickname) {
        if (nickname == null || nickname.isEmpty()) {
            return "匿名";
        }
        int length = nickname.length();
        if (length <= 5) {
            return nickname.charAt(0) + "***";
        }
        return nickname.substring(0, 3) + "***" + nickname.substring(length - 2);
    }
}
