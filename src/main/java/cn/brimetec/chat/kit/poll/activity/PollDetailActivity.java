/*
 * Loads one poll by id from the poll service and shows it as one scrolling list of creator header,
 * selection hint, option rows and info footer. The user can pick options and vote, or, on an
 * active poll opened without a message, stop, delete, export or forward it. When opened from a
 * chat message the screen is a preview: those controls are hidden, and the loaded state is written
 * back into that message. The loaded poll, the selected option ids and the optional message are
 * shared by the view updates, the option adapter and the menu. Each successful vote or stop calls
 * loadPoll again so the whole screen is rebuilt from fresh data.
 */
package cn.brimetec.chat.kit.poll.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.brimetec.chat.kit.KitBaseActivity;
import cn.brimetec.chat.kit.R;
import cn.brimetec.chat.kit.conversation.forward.ForwardActivity;
import cn.wildfirechat.message.Message;
import cn.wildfirechat.message.MessageContent;
import cn.wildfirechat.message.PollMessageContent;
import cn.wildfirechat.model.Conversation;
import cn.wildfirechat.model.UserInfo;
import cn.wildfirechat.remote.ChatManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import model.PollInfo;
import model.PollOption;
import model.VoteRecord;

import service.PollManager;
import service.PollService;

public class PollDetailActivity extends KitBaseActivity {

    public static final String POLL_ID_KEY = "pollId";

    public static final String GROUP_ID_KEY = "groupId";

    /**
     * Besides reading the opened message, this key is reused when handing a newly built poll
     * message to ForwardActivity.
     */
    public static final String MESSAGE_KEY = "message";

    /**
     * Falls back to 0 when the intent has no id, and is passed unchanged to every service call.
     */
    private long pollId;

    private String groupId;

    private String currentUserId;

    /**
     * Non-null only when the screen was opened through buildIntentWithMessage. Its presence makes
     * isPollEditable false, picks the preview navigation icon, makes back simply finish, and lets
     * syncMessageState rewrite the message's stored content.
     */
    private Message message;

    /**
     * Option ids ticked but not yet submitted. It is kept across reloads, enables the vote item
     * once non-empty, drives the multi-choice title count and is copied into a list when voting.
     */
    private Set<Long> selectedIds = new HashSet<>();
    /**
     * Null until the first getPoll succeeds. Methods that can run earlier (updateBottomBar,
     * updateTitle, canVote, isPollEditable, forwardPoll) check for null, and the rest assume a
     * loaded poll.
     */
    private PollInfo poll;
    /**
     * Set in initImageOptions with the default avatar as placeholder and a center-crop plus
     * rounded-corner transform, and applied to the creator avatar.
     */
    private RequestOptions requestOptions;
    private RecyclerView recyclerView;
    /**
     * Header and footer rows are inflated once and kept, then given to SingleViewAdapter each time
     * setupConcatAdapter builds the list.
     */
    private View headerView;
    private ImageView avatarView;
    private TextView nameView;
    private TextView statusView;
    private TextView titleView;
    private TextView descriptionView;
    private OptionAdapter adapter;

    private View footerView;
    private TextView infoView;
    /**
     * Sits outside the list and is shown only for editable polls; which of its three buttons
     * appear depends on mode and stop state.
     */
    private View bottomBar;
    private Button exportButton;
    private Button stopButton;
    private Button deleteButton;
    /**
     * Assigned in onCreateOptionsMenu, so both stay null until the menu exists, which can be
     * before or after the poll arrives.
     */
    private MenuItem voteMenuItem;
    private MenuItem forwardMenuItem;

    /**
     * Click and dialog handlers are methods so they can be passed as method references; each only
     * forwards to the action it names.
     */
    private void onExportClick(View view) {
        exportResults();
    }

    private void onStopClick(View view) {
        showStopDialog();
    }

    private void onDeleteClick(View view) {
        showDeleteDialog();
    }

    private void onStopConfirmed(DialogInterface dialog, int which) {
        stopPoll();
    }

    private void onDeleteConfirmed(DialogInterface dialog, int which) {
        deletePoll();
    }

    /**
     * Opens a poll without a message, which leaves message null and so allows the editor controls
     * when the poll is active.
     */
    public static Intent buildIntent(Context context, long pollId, String groupId) {
        Intent intent = new Intent(context, PollDetailActivity.class);
        intent.putExtra(POLL_ID_KEY, pollId);
        intent.putExtra(GROUP_ID_KEY, groupId);
        return intent;
    }

    /**
     * Like buildIntent but carries the message, which turns the screen into a preview: no stop,
     * delete, export or forward. Voting stays possible if the poll allows it, and the message
     * content is synced with the loaded poll.
     */
    public static Intent buildIntentWithMessage(Context context, Message message, long pollId, String groupId) {
        Intent intent = new Intent(context, PollDetailActivity.class);
        intent.putExtra(MESSAGE_KEY, message);
        intent.putExtra(POLL_ID_KEY, pollId);
        intent.putExtra(GROUP_ID_KEY, groupId);
        return intent;
    }

    @Override
    protected int contentLayout() {
        return R.layout.poll_detail_activity;
    }

    /**
     * Order matters: readArguments must run before initViews because setupActionBar picks its icon
     * from message, and the views must exist before loadPoll's callback fills them.
     */
    @Override
    protected void afterViews() {
        super.afterViews();
        readArguments();
        initViews();
        loadPoll();
    }

    @Override
    protected void initImageOptions() {
        super.initImageOptions();
        requestOptions = new RequestOptions()
                .placeholder(R.mipmap.avatar_def)
                .transform(new CenterCrop(), new RoundedCorners(8));
    }

    /**
     * The header and footer are inflated with the RecyclerView as parent for layout params but not
     * attached, so they can later be placed into the list by SingleViewAdapter.
     */
    private void initViews() {
        recyclerView = findViewById(R.id.rv_options);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        headerView = LayoutInflater.from(this).inflate(R.layout.poll_detail_header_view, recyclerView, false);
        avatarView = headerView.findViewById(R.id.avatarImageView);
        nameView = headerView.findViewById(R.id.nameTextView);
        statusView = headerView.findViewById(R.id.statusTextView);
        titleView = headerView.findViewById(R.id.titleTextView);
        descriptionView = headerView.findViewById(R.id.descTextView);

        footerView = LayoutInflater.from(this).inflate(R.layout.poll_detail_footer_view, recyclerView, false);
        infoView = footerView.findViewById(R.id.infoTextView);
        bottomBar = findViewById(R.id.bottomBar);
        exportButton = findViewById(R.id.exportButton);
        stopButton = findViewById(R.id.stopButton);
        deleteButton = findViewById(R.id.deleteButton);
        exportButton.setOnClickListener(this::onExportClick);
        stopButton.setOnClickListener(this::onStopClick);
        deleteButton.setOnClickListener(this::onDeleteClick);
        setupActionBar();
    }

    private void readArguments() {
        Intent intent = getIntent();
        // A missing id becomes 0 and a missing group id or message becomes null; no check is made
        // here.
        pollId = intent.getLongExtra(POLL_ID_KEY, 0);
        groupId = intent.getStringExtra(GROUP_ID_KEY);
        message = intent.getParcelableExtra(MESSAGE_KEY);
        currentUserId = ChatManager.Instance().getUserId();
    }

    /**
     * Preview and detail modes use different up drawables; nothing is set when there is no action
     * bar.
     */
    private void setupActionBar() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            if (message != null) {
                getSupportActionBar().setHomeAsUpIndicator(R.drawable.poll_nav_icon_preview);
            } else {
                getSupportActionBar().setHomeAsUpIndicator(R.drawable.poll_nav_icon_detail);
            }
        }
    }

    /**
     * Fetches the poll and rebuilds every part of the screen; it is also the refresh step after a
     * successful vote or stop. Without a service the screen cannot work, so it shows an error and
     * closes.
     */
    private void loadPoll() {
        PollService service = PollManager.getInstance().getPollService();
        if (service == null) {
            Toast.makeText(this, R.string.poll_error_create, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Not cancelable, so the user cannot act on the screen while the request runs; both
        // callbacks dismiss it.
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.poll_loading));
        progressDialog.setCancelable(false);
        progressDialog.show();

        service.getPoll(pollId, new PollService.PollCallback<PollInfo>() {
            @Override
            public void onSuccess(PollInfo result) {
                progressDialog.dismiss();
                // The field is assigned and syncMessageState runs in the callback before the UI
                // work is posted, so the posted updates already see the new poll.
                PollDetailActivity.this.poll = result;

                syncMessageState();

                // View updates are posted to the main thread. initAdapter runs last and builds the
                // list, so header and footer texts are already filled when those rows are
                // attached.
                runOnUiThread(() -> {
                    updateHeaderView();
                    updateInfoText();
                    updateBottomBar();
                    updateMenuItems();
                    updateTitle();
                    initAdapter();
                });
            }

            @Override
            public void onFailure(int errorCode, String errorMsg) {
                progressDialog.dismiss();
                // A load failure closes the screen, showing the server text or a generic message
                // when errorMsg is null.
                runOnUiThread(() -> {
                    Toast.makeText(PollDetailActivity.this, errorMsg != null ? errorMsg : getString(R.string.poll_load_failed), Toast.LENGTH_SHORT).show();
                    finish();
                });
            }
        });
    }

    // Brings the stop state and visibility of the opened poll message in line with the loaded poll
    private void syncMessageState() {
        // Nothing to sync in detail mode, or when the message holds some other content type.
        if (message == null) {
            return;
        }
        MessageContent content = message.content;
        if (!(content instanceof PollMessageContent)) {
            return;
        }
        PollMessageContent pollContent = (PollMessageContent) content;
        boolean changed = false;
        if (poll.getStopState() != pollContent.getStopState()) {
            pollContent.setStopState(poll.getStopState());
            changed = true;
        }
        if (poll.getVisibilityType() != pollContent.getVisibilityType()) {
            pollContent.setVisibilityType(poll.getVisibilityType());
            changed = true;
        }
        // Marks the message stopped when the poll's deadline has passed but the message still
        // holds one not yet reached. Example: poll deadline 1000, now 2000, message deadline 3000
        // sets stop state 1. A poll deadline of 0 or less is skipped.
        long now = System.currentTimeMillis();
        if (poll.getDeadline() > 0 && poll.getDeadline() < now && pollContent.getDeadline() >= now) {
            pollContent.setStopState(1);
            changed = true;
        }
        // Writes back only when a field differed, so opening an unchanged poll leaves the stored
        // message as it is.
        if (changed) {
            ChatManager.Instance().updateMessage(message.messageId, pollContent);
        }
    }

    private void updateHeaderView() {
        UserInfo creatorUser = ChatManager.Instance().getUserInfo(poll.getCreatorId(), false);
        if (creatorUser != null && !TextUtils.isEmpty(creatorUser.portrait)) {
            Glide.with(this).load(creatorUser.portrait)
                    .apply(requestOptions)
                    .into(avatarView);
        } else {
            avatarView.setImageResource(R.mipmap.avatar_def);
        }

        // The name falls back from display name to account name, and to the raw creator id when
        // getUserInfo returns null.
        String name = creatorUser != null ? (!TextUtils.isEmpty(creatorUser.displayName) ? creatorUser.displayName : creatorUser.name) : poll.getCreatorId();
        nameView.setText(getString(R.string.poll_created_by, name));

        // A status text from the poll wins and is shown in blue; otherwise a stopped poll shows
        // the stopped label in grey, and any other poll clears the field.
        String statusText = poll.getStatusText();
        if (statusText != null) {
            statusView.setText(statusText);
            statusView.setTextColor(getResources().getColor(R.color.app_blue));
        } else if (poll.getStopState() == 1) {
            statusView.setText(R.string.poll_status_stopped);
            statusView.setTextColor(getResources().getColor(R.color.text_secondary));
        } else {
            statusView.setText("");
        }

        titleView.setText(poll.getTitle());

        if (!TextUtils.isEmpty(poll.getDescription())) {
            descriptionView.setText(poll.getDescription());
            descriptionView.setVisibility(View.VISIBLE);
        } else {
            descriptionView.setVisibility(View.GONE);
        }
    }

    /**
     * Joins parts with " · ", for example mode, participant count and remaining time, then at most
     * one of stopped, expired or full, tested in that order.
     */
    private void updateInfoText() {
        List<String> parts = new ArrayList<>();
        parts.add(getString(poll.getMode() == 1 ? R.string.poll_mode_realname : R.string.poll_mode_anonymous));
        parts.add(getString(R.string.poll_participant_count, poll.getTotalVotes()));
        String remainingTime = getRemainingTimeText();
        if (!TextUtils.isEmpty(remainingTime)) {
            parts.add(remainingTime);
        }
        if (poll.getStopState() == 1) {
            parts.add(getString(R.string.poll_status_stopped));
        } else if (poll.isExpired()) {
            parts.add(getString(R.string.poll_info_expired));
        } else if (poll.isFull()) {
            parts.add(getString(R.string.poll_info_full));
        }
        infoView.setText(TextUtils.join(" · ", parts));
    }

    /**
     * Empty once the poll is stopped or expired, the no-deadline label for a deadline of 0 or
     * less, otherwise the largest whole unit left. Example: 90,000,000 ms gives 1500 minutes, 25
     * hours, 1 day, so the days label with 1; 59,999 ms gives 0 minutes and the soon label.
     */
    private String getRemainingTimeText() {
        if (poll.getStopState() == 1 || poll.isExpired()) {
            return "";
        }
        if (poll.getDeadline() <= 0) {
            return getString(R.string.poll_no_deadline);
        }
        long remaining = poll.getDeadline() - System.currentTimeMillis();
        // Catches a deadline already passed even though isExpired returned false.
        if (remaining <= 0) {
            return "";
        }
        long minutes = remaining / 60000;
        long hours = minutes / 60;
        long days = hours / 24;
        if (days > 0) {
            return getString(R.string.poll_remaining_days, days);
        }
        if (hours > 0) {
            return getString(R.string.poll_remaining_hours, hours);
        }
        if (minutes > 0) {
            return getString(R.string.poll_remaining_minutes, minutes);
        }
        return getString(R.string.poll_remaining_soon);
    }

    /**
     * Shows the bar only for an editable poll. "Stopped" here includes an expired poll, so delete
     * takes the place of stop once the deadline passes.
     */
    private void updateBottomBar() {
        if (poll == null) {
            bottomBar.setVisibility(View.GONE);
            return;
        }

        if (!isPollEditable()) {
            bottomBar.setVisibility(View.GONE);
            return;
        }

        bottomBar.setVisibility(View.VISIBLE);

        // Only real-name polls (mode 1) show the export button.
        boolean isAnonymous = poll.getMode() != 1;
        boolean isStopped = poll.getStopState() == 1 || poll.isExpired();

        // With export hidden, the one visible button is set to the fixed bar width; the real-name
        // branch leaves button widths untouched.
        if (isAnonymous) {
            exportButton.setVisibility(View.GONE);
            if (isStopped) {
                stopButton.setVisibility(View.GONE);
                deleteButton.setVisibility(View.VISIBLE);
                deleteButton.getLayoutParams().width = getResources().getDimensionPixelSize(R.dimen.poll_bottom_bar_btn_width);
                deleteButton.setLayoutParams(deleteButton.getLayoutParams());
            } else {
                stopButton.setVisibility(View.VISIBLE);
                deleteButton.setVisibility(View.GONE);
                stopButton.getLayoutParams().width = getResources().getDimensionPixelSize(R.dimen.poll_bottom_bar_btn_width);
                stopButton.setLayoutParams(stopButton.getLayoutParams());
            }
        } else {
            exportButton.setVisibility(View.VISIBLE);
            if (isStopped) {
                stopButton.setVisibility(View.GONE);
                deleteButton.setVisibility(View.VISIBLE);
            } else {
                stopButton.setVisibility(View.VISIBLE);
                deleteButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Called from onCreateOptionsMenu and after each load or selection change, so it returns
     * quietly while either item is null. Editable polls show only forward; otherwise forward is
     * hidden and vote is shown if canVote, enabled once at least one option is selected.
     */
    private void updateMenuItems() {
        if (voteMenuItem == null || forwardMenuItem == null) {
            return;
        }

        if (isPollEditable()) {
            voteMenuItem.setVisible(false);
            forwardMenuItem.setVisible(true);
        } else {
            forwardMenuItem.setVisible(false);
            boolean canVote = canVote();
            voteMenuItem.setVisible(canVote);
            voteMenuItem.setEnabled(!selectedIds.isEmpty());
        }
    }

    /**
     * Shows a selected-of-max title only for a votable multi-choice poll with a non-empty
     * selection, for example 2 of 3; every other case uses the plain detail title.
     */
    private void updateTitle() {
        if (poll == null || !canVote()) {
            setTitle(R.string.poll_detail_title);
            return;
        }
        if (poll.getSelectType() == 2 && !selectedIds.isEmpty()) {
            setTitle(getString(R.string.poll_select_count, selectedIds.size(), poll.getMaxChoices()));
        } else {
            setTitle(R.string.poll_detail_title);
        }
    }

    /**
     * Voting needs a loaded poll that is not editable here, not full, not stopped and not expired.
     * Because editable means active with no message, an active poll opened without a message
     * offers no voting on this screen.
     */
    private boolean canVote() {
        if (poll == null) {
            return false;
        }
        if (isPollEditable()) {
            return false;
        }
        if (poll.isFull()) {
            return false;
        }
        if (poll.getStopState() == 1) {
            return false;
        }
        return !poll.isExpired();
    }

    /**
     * Editor mode needs a loaded, active poll opened without a message; opening the same poll from
     * a message always gives preview mode.
     */
    private boolean isPollEditable() {
        return poll != null && poll.isActive() && message == null;
    }

    /**
     * Creates a fresh option adapter for the loaded options on each load; setupConcatAdapter then
     * puts it into the combined list.
     */
    private void initAdapter() {
        adapter = new OptionAdapter(poll.getOptions());
        recyclerView.setAdapter(adapter);
        setupConcatAdapter();
    }

    /**
     * Stacks header, hint, options and footer into one list. The hint row is inflated anew on each
     * call and worded for multi-choice (select type 2) or single choice.
     */
    private void setupConcatAdapter() {
        View sectionTitle = LayoutInflater.from(this).inflate(R.layout.poll_detail_section_title_view, recyclerView, false);
        TextView tvHint = sectionTitle.findViewById(R.id.tvHint);
        if (poll.getSelectType() == 2) {
            tvHint.setText(getString(R.string.poll_hint_select_multiple,
                    getString(R.string.poll_multiple_choice)));
        } else {
            tvHint.setText(R.string.poll_hint_select_single);
        }

        ConcatAdapter concatAdapter = new ConcatAdapter(
                new SingleViewAdapter(headerView),
                new SingleViewAdapter(sectionTitle),
                adapter,
                new SingleViewAdapter(footerView)
        );
        recyclerView.setAdapter(concatAdapter);
    }

    /**
     * Sends the current selection and reloads on success, so counts, voted marks and controls show
     * the new state. The set is copied into a list for the service call.
     */
    private void submitVote() {
        if (selectedIds.isEmpty()) {
            Toast.makeText(this, R.string.poll_vote_select_prompt, Toast.LENGTH_SHORT).show();
            return;
        }

        PollService service = PollManager.getInstance().getPollService();
        if (service == null) {
            return;
        }

        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.poll_submitting));
        progressDialog.setCancelable(false);
        progressDialog.show();

        List<Long> optionIds = new ArrayList<>(selectedIds);
        service.vote(pollId, optionIds, new PollService.PollCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                progressDialog.dismiss();
                runOnUiThread(() -> {
                    Toast.makeText(PollDetailActivity.this, R.string.poll_vote_success, Toast.LENGTH_SHORT).show();
                    loadPoll();
                });
            }

            @Override
            public void onFailure(int errorCode, String errorMsg) {
                progressDialog.dismiss();
                runOnUiThread(() -> {
                    // Two error codes get local texts in place of the server's; any other code
                    // shows errorMsg, or a generic failure text when that is null. This local name
                    // hides the message field only inside the lambda.
                    String message = errorMsg;
                    if (errorCode == 4002) {
                        message = getString(R.string.poll_already_voted);
                    } else if (errorCode == 4005) {
                        message = getString(R.string.poll_expired);
                    }
                    Toast.makeText(PollDetailActivity.this, message != null ? message : getString(R.string.poll_operation_failed), Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    /**
     * Runs after the user confirms in showStopDialog; success reloads, so the bottom bar swaps
     * stop for delete.
     */
    private void stopPoll() {
        PollService service = PollManager.getInstance().getPollService();
        if (service == null) {
            return;
        }

        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.poll_processing));
        progressDialog.setCancelable(false);
        progressDialog.show();

        service.closePoll(pollId, new PollService.PollCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                progressDialog.dismiss();
                runOnUiThread(() -> {
                    Toast.makeText(PollDetailActivity.this, R.string.poll_stop_success, Toast.LENGTH_SHORT).show();
                    loadPoll();
                });
            }

            @Override
            public void onFailure(int errorCode, String errorMsg) {
                progressDialog.dismiss();
                runOnUiThread(() -> Toast.makeText(PollDetailActivity.this, errorMsg != null ? errorMsg : getString(R.string.poll_operation_failed), Toast.LENGTH_SHORT).show());
            }
        });
    }

    /**
     * Runs after confirmation; success closes the screen since there is no poll left to show,
     * while failure keeps it open with a toast.
     */
    private void deletePoll() {
        PollService service = PollManager.getInstance().getPollService();
        if (service == null) {
            return;
        }

        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.poll_processing));
        progressDialog.setCancelable(false);
        progressDialog.show();

        service.deletePoll(pollId, new PollService.PollCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                progressDialog.dismiss();
                runOnUiThread(() -> {
                    Toast.makeText(PollDetailActivity.this, R.string.poll_delete_success, Toast.LENGTH_SHORT).show();
                    finish();
                });
            }

            @Override
            public void onFailure(int errorCode, String errorMsg) {
                progressDialog.dismiss();
                runOnUiThread(() -> Toast.makeText(PollDetailActivity.this, errorMsg != null ? errorMsg : getString(R.string.poll_operation_failed), Toast.LENGTH_SHORT).show());
            }
        });
    }

    /**
     * Cancel has no listener and only dismisses; confirm calls stopPoll. showDeleteDialog below
     * follows the same pattern for deletePoll.
     */
    private void showStopDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.poll_confirm_title)
                .setMessage(R.string.poll_stop_confirm_message)
                .setNegativeButton(R.string.action_cancel, null)
                .setPositiveButton(R.string.action_confirm, this::onStopConfirmed)
                .show();
    }

    private void showDeleteDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.poll_confirm_title)
                .setMessage(R.string.poll_delete_confirm_message)
                .setNegativeButton(R.string.action_cancel, null)
                .setPositiveButton(R.string.action_delete, this::onDeleteConfirmed)
                .show();
    }

    /**
     * Fetches the vote records and hands them to exportCsv on the main thread; reachable only
     * through the export button, which real-name polls show.
     */
    private void exportResults() {
        PollService service = PollManager.getInstance().getPollService();
        if (service == null) {
            return;
        }

        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.poll_loading));
        progressDialog.setCancelable(false);
        progressDialog.show();

        service.getVoteRecords(pollId, new PollService.PollCallback<List<VoteRecord>>() {
            @Override
            public void onSuccess(List<VoteRecord> result) {
                progressDialog.dismiss();
                runOnUiThread(() -> {
                    exportCsv(result);
                });
            }

            @Override
            public void onFailure(int errorCode, String errorMsg) {
                progressDialog.dismiss();
                runOnUiThread(() -> Toast.makeText(PollDetailActivity.this, errorMsg != null ? errorMsg : getString(R.string.poll_operation_failed), Toast.LENGTH_SHORT).show());
            }
        });
    }

    /**
     * Builds the CSV in memory, writes it to the app cache directory and opens a share chooser. A
     * null or empty record list gives a toast and no file.
     */
    private void exportCsv(List<VoteRecord> records) {
        if (records == null || records.isEmpty()) {
            Toast.makeText(this, R.string.poll_export_empty, Toast.LENGTH_SHORT).show();
            return;
        }

        StringBuilder csv = new StringBuilder();
        // A leading byte order mark lets spreadsheet apps detect the UTF-8 encoding of the written
        // bytes.
        csv.append('\ufeff');
        csv.append(getString(R.string.poll_csv_header_name)).append(",");
        csv.append(getString(R.string.poll_csv_header_option)).append(",");
        csv.append(getString(R.string.poll_csv_header_time)).append("\n");

        // Times use the device's default locale and time zone. Each row holds the escaped voter
        // name, escaped option text and formatted time.
        DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        for (VoteRecord record : records) {
            String timeStr = sdf.format(new Date(record.getTime()));
            csv.append(escapeCsv(record.getVoterName())).append(",");
            csv.append(escapeCsv(record.getOptionText())).append(",");
            csv.append(timeStr).append("\n");
        }

        // The file name is the sanitized title, an underscore, a localized suffix and ".csv";
        // exporting a poll with the same title again overwrites the earlier file.
        String safeTitle = sanitizeFileName(poll.getTitle());
        String fileName = safeTitle + "_" + getString(R.string.poll_vote_records) + ".csv";
        File cacheDir = getCacheDir();
        File file = new File(cacheDir, fileName);
        // try-with-resources closes the stream; an IOException from opening or writing shows the
        // export-failed toast and no chooser.
        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(csv.toString().getBytes("UTF-8"));

            shareCsvFile(file);
        } catch (IOException e) {
            Toast.makeText(this, R.string.poll_export_failed, Toast.LENGTH_SHORT).show();
        }
    }

    private void shareCsvFile(File file) {
        // The authority is the package name plus ".provider", so a FileProvider must be declared
        // under that authority for this call to work.
        Uri fileUri = FileProvider.getUriForFile(this, getPackageName() + ".provider", file);
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/csv");
        shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
        // Lets the app picked in the chooser read the shared file through the content URI.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        startActivity(Intent.createChooser(shareIntent, getString(R.string.poll_export_share)));
    }

    /**
     * Replaces each of / \ ? % * | " < > with an underscore and cuts the result to 50 characters;
     * for example "A/B?" becomes "A_B_". A null or empty title falls back to the default poll
     * title string.
     */
    private String sanitizeFileName(String title) {
        if (TextUtils.isEmpty(title)) {
            return getString(R.string.poll_title);
        }
        String safe = title.replaceAll("[/\\\\?%*|\"<>]", "_");
        if (safe.length() > 50) {
            safe = safe.substring(0, 50);
        }
        return safe.isEmpty() ? getString(R.string.poll_title) : safe;
    }

    /**
     * Null becomes an empty cell. After the formula guard, a value holding a comma, quote or
     * newline is wrapped in quotes with inner quotes doubled: a "b",c becomes "a ""b"",c".
     */
    private String escapeCsv(String value) {
        if (value == null) {
            return "";
        }
        // Keeps spreadsheet apps from evaluating the cell as a formula
        if (!value.isEmpty() && "=+-@".indexOf(value.charAt(0)) >= 0) {
            // For example =SUM(A1) is written as '=SUM(A1).
            value = "'" + value;
        }
        if (value.contains(",") || value.contains("\"") || value.contains("\n")) {
            return "\"" + value.replace("\"", "\"\"") + "\"";
        }
        return value;
    }

    /**
     * Builds a new poll message from the loaded poll's fields, addresses it to the poll's group
     * conversation and passes it to ForwardActivity. Reached only from the forward item, which
     * editable polls show.
     */
    private void forwardPoll() {
        if (poll == null) {
            return;
        }
        PollMessageContent pollContent = new PollMessageContent();
        pollContent.setPollId(String.valueOf(poll.getId()));
        pollContent.setGroupId(poll.getGroupId());
        pollContent.setCreatorId(poll.getCreatorId());
        pollContent.setTitle(poll.getTitle());
        pollContent.setDescription(poll.getDescription());
        pollContent.setFlags(poll.getFlags());
        pollContent.setType(poll.getSelectType());
        pollContent.setMode(poll.getMode());
        pollContent.setStopState(poll.getStopState());
        pollContent.setDeadline(poll.getDeadline());
        pollContent.setVisibilityType(poll.getVisibilityType());

        Message forwardMessage = new Message();
        forwardMessage.content = pollContent;
        forwardMessage.conversation = new Conversation(Conversation.ConversationType.Group, poll.getGroupId());

        Intent intent = new Intent(this, ForwardActivity.class);
        intent.putExtra(MESSAGE_KEY, forwardMessage);
        startActivity(intent);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * In preview mode the screen finishes directly; otherwise default back handling runs. The up
     * arrow and the home item both end up here.
     */
    @Override
    public void onBackPressed() {
        if (message != null) {
            finish();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The menu may be created before the poll loads; while poll is still null, updateMenuItems
     * leaves both items hidden until the load calls it again.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.poll_detail_menu, menu);
        voteMenuItem = menu.findItem(R.id.vote);
        forwardMenuItem = menu.findItem(R.id.forward);
        updateMenuItems();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.vote) {
            submitVote();
            return true;
        } else if (id == R.id.forward) {
            forwardPoll();
            return true;
        } else if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Binds poll options to rows while reading the activity's poll, selectedIds and mode checks
     * directly, so changes to those need a notify call to appear.
     */
    private class OptionAdapter extends RecyclerView.Adapter<OptionAdapter.OptionViewHolder> {

        private List<PollOption> options;

        public OptionAdapter(List<PollOption> options) {
            this.options = options;
        }

        @NonNull
        @Override
        public OptionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.poll_option_item, parent, false);
            return new OptionViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull OptionViewHolder holder, int position) {
            // ConcatAdapter passes positions local to this adapter, so position 0 is the first
            // option rather than the header.
            holder.bind(options.get(position), position);
        }

        @Override
        public int getItemCount() {
            return options == null ? 0 : options.size();
        }

        class OptionViewHolder extends RecyclerView.ViewHolder {
            TextView textView;
            TextView percentView;
            TextView votesView;
            View barView;
            View checkedView;
            View uncheckedView;
            View selectedView;
            View markArea;

            public OptionViewHolder(@NonNull View itemView) {
                super(itemView);
                textView = itemView.findViewById(R.id.textView);
                percentView = itemView.findViewById(R.id.percentTextView);
                votesView = itemView.findViewById(R.id.votesTextView);
                barView = itemView.findViewById(R.id.barView);
                checkedView = itemView.findViewById(R.id.checkedImageView);
                uncheckedView = itemView.findViewById(R.id.checkbox);
                selectedView = itemView.findViewById(R.id.locationImageView);
                markArea = itemView.findViewById(R.id.mark_area);
            }

            /**
             * Checked also reveals the percent text and the selection marker; unchecked hides both
             * and shows the empty checkbox.
             */
            private void setCheckedState(boolean isChecked) {
                if (isChecked) {
                    checkedView.setVisibility(View.VISIBLE);
                    uncheckedView.setVisibility(View.GONE);
                    selectedView.setVisibility(View.VISIBLE);
                    percentView.setVisibility(View.VISIBLE);
                } else {
                    checkedView.setVisibility(View.GONE);
                    uncheckedView.setVisibility(View.VISIBLE);
                    selectedView.setVisibility(View.GONE);
                    percentView.setVisibility(View.GONE);
                }
            }

            /**
             * Rows are recycled, so every visual aspect is set on each bind: text layout, results
             * bar, check state, color and click handling.
             */
            void bind(PollOption option, int position) {
                textView.setText(option.getText());

                boolean showPercent = poll.isShowResult();
                boolean isVotable = canVote();

                long optionId = option.getId();
                boolean isSelected = selectedIds.contains(optionId);
                // Counts as voted only outside editor mode, when the poll's voted id list holds
                // this option's id narrowed to int.
                boolean isVoted = !isPollEditable() &&
                        poll.getVotedOptionIds() != null &&
                        poll.getVotedOptionIds().contains((int) optionId);

                // Editor mode hides the mark column and anchors the text without it; otherwise the
                // text sits right of the mark area, both left of the vote count.
                if (isPollEditable()) {
                    markArea.setVisibility(View.GONE);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.addRule(RelativeLayout.CENTER_VERTICAL);
                    params.addRule(RelativeLayout.LEFT_OF, R.id.votesTextView);
                    params.setMargins(16, 0, 12, 0);
                    textView.setLayoutParams(params);
                } else {
                    markArea.setVisibility(View.VISIBLE);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.addRule(RelativeLayout.CENTER_VERTICAL);
                    params.addRule(RelativeLayout.RIGHT_OF, R.id.mark_area);
                    params.addRule(RelativeLayout.LEFT_OF, R.id.votesTextView);
                    params.setMargins(12, 0, 12, 0);
                    textView.setLayoutParams(params);
                }

                // Results appear only when the poll allows them; the count text receives both the
                // percent and the vote number.
                if (showPercent) {
                    votesView.setVisibility(View.VISIBLE);
                    votesView.setText(getString(R.string.poll_votes_count, option.getPercent(), option.getVotes()));
                    barView.setVisibility(View.VISIBLE);
                    // The bar is proportional to the row width, which is known only once the row
                    // is laid out. At 1000 px and 25 percent it is 250 px wide.
                    itemView.post(() -> {
                        int barWidth = (int) (itemView.getWidth() * option.getPercent() / 100.0);
                        ViewGroup.LayoutParams barParams = barView.getLayoutParams();
                        barParams.width = barWidth;
                        barView.setLayoutParams(barParams);
                    });
                } else {
                    votesView.setVisibility(View.GONE);
                    barView.setVisibility(View.GONE);
                }

                // Precedence: an already cast vote wins, then a selection while voting is open
                // (highlighted), then a selection that can no longer be sent (checked, normal
                // color), otherwise unchecked.
                if (isVoted) {
                    setCheckedState(true);
                    textView.setTextColor(getResources().getColor(R.color.poll_option_selected));
                } else if (isSelected && isVotable) {
                    setCheckedState(true);
                    textView.setTextColor(getResources().getColor(R.color.poll_option_selected));
                } else if (isSelected && !isVotable) {
                    setCheckedState(true);
                    textView.setTextColor(getResources().getColor(R.color.text_primary));
                } else {
                    setCheckedState(false);
                    textView.setTextColor(getResources().getColor(R.color.text_primary));
                }

                // Clicks are wired only while voting is allowed and cleared otherwise, so a
                // recycled row keeps no old listener.
                if (canVote()) {
                    itemView.setOnClickListener(v -> {
                        // Select type 1 replaces the selection; other types toggle the option and
                        // refuse a new pick at the limit. Example: max 3 with 3 picked shows a
                        // toast and keeps the set; max 0 or less means no limit.
                        if (poll.getSelectType() == 1) {
                            selectedIds.clear();
                            selectedIds.add(optionId);
                        } else {
                            if (selectedIds.contains(optionId)) {
                                selectedIds.remove(optionId);
                            } else {
                                if (poll.getMaxChoices() > 0 && selectedIds.size() >= poll.getMaxChoices()) {
                                    Toast.makeText(PollDetailActivity.this,
                                            getString(R.string.poll_max_choices_reached, poll.getMaxChoices()),
                                            Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                selectedIds.add(optionId);
                            }
                        }
                        // Redraws every option row because a single-choice click can uncheck
                        // another row, then refreshes the vote item and the count title.
                        OptionAdapter.this.notifyDataSetChanged();
                        updateMenuItems();
                        updateTitle();
                    });
                } else {
                    itemView.setOnClickListener(null);
                }
            }
        }
    }
}
