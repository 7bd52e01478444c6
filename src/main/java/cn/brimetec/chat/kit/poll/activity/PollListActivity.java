/*
 * Shows polls from the PollService obtained through PollManager in a swipe-to-refresh list, and
 * replaces the whole list on each load. afterViews builds the views and then loads. onResume,
 * pull-to-refresh and a successful close or delete also reload through loadPolls, and the loading
 * flag allows only one load at a time. Each service callback moves to the UI thread with
 * runOnUiThread before it touches views or the polls list, which the adapter reads directly.
 * Tapping a row opens PollDetailActivity. For polls where isCreator is true, a long press asks to
 * close a running poll or to delete an ended one.
 */
package cn.brimetec.chat.kit.poll.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.brimetec.chat.kit.KitBaseActivity;
import cn.brimetec.chat.kit.R;

import java.util.ArrayList;
import java.util.List;

import model.PollInfo;
import service.PollManager;
import service.PollService;

/**
 * 投票列表页面。
 * <p>
 * 展示投票列表，支持刷新、空状态和进入投票详情。
 */
public class PollListActivity extends KitBaseActivity {
    /**
     * Extra key for the group id, which openPollDetail adds only when the poll has one.
     */
    public static final String GROUP_ID_EXTRA = "groupId";

    private RecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;
    private TextView emptyView;
    private PollAdapter adapter;
    /**
     * Shared by loadPolls, closePoll and deletePoll: each one stores a new non-cancelable dialog
     * here, and its callbacks dismiss it and set the field to null.
     */
    private ProgressDialog progressDialog;
    /**
     * Backing list that the adapter reads by position; loadPolls clears and refills it in place,
     * so the adapter always reads the same list instance.
     */
    private List<PollInfo> polls = new ArrayList<>();
    /**
     * Guards against overlapping loads, because both afterViews and onResume call loadPolls. Both
     * callback paths clear it.
     */
    private boolean loading = false;

    /**
     * Only the positive button calls closePoll; the cancel button just closes the dialog.
     */
    private void confirmClosePoll(PollInfo pollInfo) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.poll_close)
                .setMessage(R.string.poll_close_confirm)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.poll_close, (dialog, which) -> {
                    closePoll(pollInfo);
                })
                .show();
    }

    /**
     * Only the positive button calls deletePoll; the cancel button just closes the dialog.
     */
    private void confirmDeletePoll(PollInfo pollInfo) {
        new AlertDialog
                .Builder(this)
                .setTitle(R.string.delete)
                .setMessage(R.string.poll_delete_confirm)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.delete, (dialog, which) -> {
                    deletePoll(pollInfo);
                })
                .show();
    }

    /**
     * 结束投票并刷新列表。
     */
    private void closePoll(PollInfo pollInfo) {
        PollService pollService = PollManager.getInstance().getPollService();
        // With no service, no dialog appears and nothing is sent, so the close action ends without
        // any feedback.
        if (pollService == null) {
            return;
        }
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.processing));
        progressDialog.setCancelable(false);
        progressDialog.show();
        // The callbacks may arrive off the main thread, so both switch to the UI thread before
        // they touch the dialog or show a Toast.
        pollService.closePoll(pollInfo.getId(), new PollService.PollCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                runOnUiThread(() -> handleSuccess());
            }

            @Override
            public void onFailure(int code, String message) {
                runOnUiThread(() -> handleError(message));
            }

            private void handleSuccess() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                Toast.makeText(PollListActivity.this, R.string.poll_close_success, Toast.LENGTH_SHORT).show();
                // Reloads so the row shows its ended state; if a load is already running, the
                // loading flag drops this call.
                loadPolls();
            }

            private void handleError(String message) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                // A null message falls back to the generic operation_failed text, and the list
                // stays as it was.
                Toast.makeText(PollListActivity.this, message == null ? getString(R.string.operation_failed) : message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void deletePoll(PollInfo pollInfo) {
        PollService pollService = PollManager.getInstance().getPollService();
        // With no service, the delete action ends without any dialog or message.
        if (pollService == null) {
            return;
        }
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.processing));
        progressDialog.setCancelable(false);
        progressDialog.show();
        pollService.deletePoll(pollInfo.getId(), new PollService.PollCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                runOnUiThread(() -> handleSuccess());
            }

            @Override
            public void onFailure(int code, String message) {
                runOnUiThread(() -> handleError(message));
            }

            private void handleSuccess() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                Toast.makeText(PollListActivity.this, R.string.poll_delete_success, Toast.LENGTH_SHORT).show();
                // Fetches the list again so the deleted poll disappears from it.
                loadPolls();
            }

            private void handleError(String message) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                Toast.makeText(PollListActivity.this, message == null ? getString(R.string.operation_failed) : message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 投票列表 adapter。
     */
    private class PollAdapter extends RecyclerView.Adapter<PollViewHolder> {
        @Override
        public int getItemCount() {
            return polls.size();
        }

        @Override
        public void onBindViewHolder(@NonNull PollViewHolder holder, int position) {
            holder.bind(polls.get(position));
        }

        @Override
        @NonNull
        public PollViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView attaches the item view itself.
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.poll_list_item, parent, false);
            return new PollViewHolder(itemView);
        }
    }

    private class PollViewHolder extends RecyclerView.ViewHolder {
        private final TextView titleView;
        private final TextView stateView;
        private final TextView countView;
        private final TextView timeView;
        private final ImageView typeIcon;

        public PollViewHolder(@NonNull View itemView) {
            super(itemView);
            typeIcon = itemView.findViewById(R.id.typeImageView);
            titleView = itemView.findViewById(R.id.titleTextView);
            stateView = itemView.findViewById(R.id.statusTextView);
            countView = itemView.findViewById(R.id.countTextView);
            timeView = itemView.findViewById(R.id.timeTextView);
            // The click listener is set once per holder, and the position is read at click time,
            // so a recycled holder opens the poll it currently shows.
            itemView.setOnClickListener(this::onItemClick);
        }

        private void onItemClick(View view) {
            int position = getBindingAdapterPosition();
            // NO_POSITION is returned when the item was removed or the data changed, for example
            // after notifyDataSetChanged, before the next layout; the click is then ignored.
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            openPollDetail(polls.get(position));
        }

        public void bind(PollInfo pollInfo) {
            titleView.setText(pollInfo.getTitle());
            // Type 1 gets its own icon; any other value, including 0, gets the default icon.
            if (pollInfo.getType() == 1) {
                typeIcon.setImageResource(R.drawable.ic_poll_type1);
            } else {
                typeIcon.setImageResource(R.drawable.ic_poll_type_default);
            }
            // A poll counts as ended when stopState is 1 or isExpired is true; for example,
            // stopState 0 with isExpired true still shows as ended and offers delete instead of
            // close.
            boolean closed = pollInfo.getStopState() == 1 || pollInfo.isExpired();
            if (closed) {
                stateView.setText(R.string.poll_state_ended);
                stateView.setBackgroundResource(R.drawable.bg_poll_state_ended);
            } else {
                stateView.setText(R.string.poll_state_ongoing);
                stateView.setBackgroundResource(R.drawable.bg_poll_state_ongoing);
            }
            countView.setText(getString(R.string.poll_vote_count, pollInfo.getVoteCount()));
            // formatTime returns an empty string for a timestamp of 0 or less, so the time text is
            // blank.
            timeView.setText(formatTime(pollInfo.getCreateTime()));
            // Each listener captures this pollInfo, so it is set again on every bind to match the
            // poll currently in the row.
            if (pollInfo.isCreator()) {
                if (!closed) {
                    itemView.setOnLongClickListener(view -> onLongClickOpenPoll(pollInfo, view));
                } else {
                    itemView.setOnLongClickListener(view -> onLongClickClosedPoll(pollInfo, view));
                }
            } else {
                // 复用的 ViewHolder 可能还带着上一条投票的长按操作
                itemView.setOnLongClickListener(null);
            }

        }
        private boolean onLongClickClosedPoll(PollInfo pollInfo, View view) {
            confirmDeletePoll(pollInfo);
            // Returning true consumes the long press, so no click fires after it.
            return true;
        }

        private boolean onLongClickOpenPoll(PollInfo pollInfo, View view) {
            confirmClosePoll(pollInfo);
            return true;
        }
    }

    /**
     * 空状态和列表状态互斥显示。
     */
    private void updateEmptyView() {
        if (polls.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    private String formatTime(long timestamp) {
        // A timestamp that is unset or not positive shows as empty text instead of the epoch date.
        if (timestamp <= 0) {
            return "";
        }
        // Month-day and 24-hour time with no year, in the device's local time zone.
        return DateFormat.format("MM-dd HH:mm", timestamp).toString();
    }

    private void initViews() {
        recyclerView = findViewById(R.id.recyclerView);
        refreshLayout = findViewById(R.id.swipeRefreshLayout);
        emptyView = findViewById(R.id.emptyView);
        // A vertical list with one row per poll.
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new PollAdapter();
        recyclerView.setAdapter(adapter);
        // If a load is already running, the early return in loadPolls leaves the spinner on, and
        // that load's callback turns it off.
        refreshLayout.setOnRefreshListener(this::loadPolls);
    }

    private void openPollDetail(PollInfo pollInfo) {
        Intent intent = new Intent(this, PollDetailActivity.class);
        intent.putExtra(PollDetailActivity.POLL_ID_KEY, pollInfo.getId());
        // The extra is left out entirely when the group id is null.
        if (pollInfo.getGroupId() != null) {
            intent.putExtra(GROUP_ID_EXTRA, pollInfo.getGroupId());
        }
        startActivity(intent);
    }

    /**
     * 一次性加载全部投票，不分页。
     */
    private void loadPolls() {
        // Returns first, so a second caller neither opens another dialog nor sends another
        // request.
        if (loading) {
            return;
        }
        PollService pollService = PollManager.getInstance().getPollService();
        if (pollService == null) {
            Toast.makeText(this, R.string.poll_service_unavailable, Toast.LENGTH_SHORT).show();
            // Stops the refresh spinner even here, so a pull-to-refresh does not hang; loading
            // stays false.
            refreshLayout.setRefreshing(false);
            return;
        }
        // Set before the request starts, so a call that comes in during the request is dropped.
        loading = true;
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.processing));
        progressDialog.setCancelable(false);
        progressDialog.show();
        pollService.getPolls(new PollService.PollCallback<List<PollInfo>>() {
            @Override
            public void onSuccess(List<PollInfo> result) {
                runOnUiThread(() -> handleSuccess(result));
            }

            @Override
            public void onFailure(int code, String message) {
                runOnUiThread(() -> handleError(message));
            }

            private void handleSuccess(List<PollInfo> result) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                refreshLayout.setRefreshing(false);
                loading = false;
                // A null result empties the list, and the empty view then shows.
                polls.clear();
                if (result != null) {
                    polls.addAll(result);
                }
                // Notifies the whole data set because the list was replaced as a whole.
                adapter.notifyDataSetChanged();
                updateEmptyView();
            }

            private void handleError(String message) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                refreshLayout.setRefreshing(false);
                loading = false;
                // On failure the old list and the empty-view state stay as they were; a null
                // message falls back to poll_load_failed.
                Toast.makeText(PollListActivity.this, message == null ? getString(R.string.poll_load_failed) : message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads each time the screen returns. The loading flag drops this call if the load from
        // afterViews is still running.
        loadPolls();
    }

    @Override
    protected int contentLayout() {
        return R.layout.activity_poll_list;
    }

    @Override
    protected void afterViews() {
        setTitle(R.string.poll_list_title);
        // initViews must run before loadPolls, which uses refreshLayout, adapter, recyclerView and
        // emptyView.
        initViews();
        loadPolls();
    }
}
