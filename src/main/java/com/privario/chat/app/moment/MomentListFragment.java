/*
 * Shows a paged, pull-to-refresh list of moments and a bottom dialog for publishing new ones.
 * Every request goes through loadMoments, which stamps it with requestCount and forwards only the
 * newest reply to the shared momentsCallback. That callback hands page 0 to the view model's
 * setMoments and later pages to mergeMoments, and the observed moments list is then passed to the
 * adapter. Scrolling to the last row asks for the next page, unless a request is pending or the
 * last reply was short. onCreateView builds the views and the dialog, then the listeners and the
 * callback, before the first refresh.
 */
package com.privario.chat.app.moment;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.brimetec.chat.kit.net.SimpleCallback;
import cn.brimetec.chat.kit.net.base.StatusResult;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.privario.chat.app.R;

import java.util.ArrayList;
import java.util.List;

public class MomentListFragment extends Fragment {
    SwipeRefreshLayout swipeRefreshLayout;
    RecyclerView recyclerView;
    FloatingActionButton publishButton;
    private MomentListAdapter adapter;
    private Dialog commentDialog;
    /**
     * Page of the latest request. refreshMoments resets it to 0, and loadNextPage advances it
     * before asking.
     */
    private int pageIndex = 0;
    /**
     * Number of moments asked for in each page. A shorter reply marks the last page: a reply of 7
     * sets lastPage, while a reply of 10 leaves scrolling able to ask again.
     */
    private static final int PAGE_SIZE = 10;
    /**
     * Counts the page requests. Only the reply to the latest one is handled, so pageIndex is the
     * page that the reply holds.
     */
    private int requestCount = 0;
    /**
     * A page has been asked for and its reply has not come, so the end of the list asks for no
     * other.
     */
    private boolean loading = false;
    /**
     * The latest reply held less than a full page, so there is no page after it.
     */
    private boolean lastPage = false;

    // 朋友圈列表请求回调，复用对象
    private SimpleCallback<List<Moment>> momentsCallback;


    /**
     * Only an exactly empty string is ignored, which matches the case in which the text watcher
     * disables the button. Whitespace-only text is published as it is.
     */
    private void onSendComment(EditText commentInput, View v) {
        String content = commentInput.getText().toString();
        if (content.isEmpty())
            return;
        // The spinner is cleared by momentsCallback when the refresh that follows a published
        // moment gets its reply, or when publishing fails.
        swipeRefreshLayout.setRefreshing(true);
        // 发布朋友圈，成功后清空输入并刷新列表
        publishMoment(content, commentInput);

        // hide() keeps the dialog so onPublishClick can show the same instance again with its
        // bound listeners, and with the text when publishing failed.
        commentDialog.hide();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The dialog is built with the fragment's context rather than inside the view, so it is
        // closed here. A new one is built on the next onCreateView.
        commentDialog.dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_moment_list, container, false);
        initViews(view);
        setupListeners();
        // Runs last, because the refresh's reply goes to momentsCallback, which setupListeners has
        // just assigned.
        refreshMoments();
        return view;
    }

    private void setupListeners() {
        // Scoped to this fragment, while the observer below is tied to the view's lifecycle and so
        // is removed when the view is destroyed.
        MomentViewModel viewModel = new ViewModelProvider(this).get(MomentViewModel.class);

        viewModel.getMoments().observe(getViewLifecycleOwner(), this::onMomentsLoaded);
        swipeRefreshLayout.setOnRefreshListener(this::refreshMoments);

        // 初始化朋友圈列表请求回调，复用对象
        momentsCallback = new SimpleCallback<List<Moment>>() {
            @Override
            public void onUiFailure(int errCode, String msg) {
                Log.e("request Moment Error", "not ok :" + msg);
                // loading is cleared on each reply that reaches this callback, so scrolling can
                // ask for a page again.
                loading = false;
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onUiSuccess(List<Moment> moments) {
                loading = false;
                // A null reply stops the spinner but leaves the list and lastPage as they were.
                if (moments == null) {
                    swipeRefreshLayout.setRefreshing(false);
                    return;
                }
                // pageIndex is this reply's page, as loadMoments hands on only the latest reply.
                // Page 0 replaces the whole list and any later page is merged in.
                lastPage = moments.size() < PAGE_SIZE;
                if (pageIndex == 0) {
                    viewModel.setMoments(moments);
                } else {
                    viewModel.mergeMoments(moments);
                }
                swipeRefreshLayout.setRefreshing(false);
            }
        };

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                if (layoutManager == null)
                    return;
                int totalItemCount = layoutManager.getItemCount();
                int lastVisible = layoutManager.findLastVisibleItemPosition();
                // Fires once the last row is visible. loading is set at once, so that scroll
                // events during the 800 ms delay do not queue more pages.
                if (!loading && !lastPage && lastVisible >= totalItemCount - 1) {
                    loading = true;
                    swipeRefreshLayout.setRefreshing(true);
                    // 延迟加载下一页
                    new Handler().postDelayed(this::loadMore, 800);
                }
            }

            private void loadMore() {
                MomentListFragment.this.loadNextPage();
            }
        });

        publishButton.setOnClickListener(this::onPublishClick);
        // Must follow initViews, which created the dialog whose views are looked up here.
        bindCommentDialog();
    }

    private void onMomentsLoaded(List<Moment> moments) {
        adapter.updateMoments(moments);
    }

    private void onPublishClick(View v) {
        commentDialog.show();
    }

    private void loadNextPage() {
        pageIndex++;
        loadMoments(pageIndex);
    }

    private void initViews(View view) {
        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new MomentListAdapter(new ArrayList<>());
        recyclerView.setAdapter(adapter);
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        publishButton = view.findViewById(R.id.publish_button);
        initCommentDialog();
    }

    private void initCommentDialog() {
        commentDialog = new Dialog(requireContext(), R.style.BottomDialogTheme);
        commentDialog.setContentView(R.layout.moment_comment_dialog);
    }

    private void bindCommentDialog() {
        EditText commentInput = commentDialog.findViewById(R.id.comment_input);
        Button sendButton = commentDialog.findViewById(R.id.send_comment_button);
        commentInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The send button is enabled and tinted purple only while the input holds text,
                // and it is gray otherwise.
                sendButton.setEnabled(!s.toString().isEmpty());
                sendButton.setBackgroundTintList(
                        ContextCompat.getColorStateList(requireActivity(),
                                s.toString().isEmpty() ? R.color.light_gray
                                        : R.color.purple_primary));
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        sendButton.setOnClickListener(v -> onSendComment(commentInput, v));
    }

    /**
     * The text stays in the input if publishing fails. It is cleared only on success, just before
     * the list refreshes from page 0.
     */
    private void publishMoment(String content, EditText commentInput) {
        // 调用接口发布朋友圈
        MomentService.getInstance().publishMoment(content, null, new SimpleCallback<StatusResult>() {
            @Override
            public void onUiFailure(int errCode, String msg) {
                swipeRefreshLayout.setRefreshing(false);
                Toast.makeText(commentInput.getContext(), "发布失败", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onUiSuccess(StatusResult result) {
                commentInput.setText("");
                refreshMoments();
            }
        });
    }

    private void loadMoments(int pageIndex) {
        loading = true;
        // Each call takes a new number. The reply handlers compare it with requestCount, so a
        // reply overtaken by a later request, such as a refresh while a page is loading, is
        // ignored. loading then stays set until the newer reply arrives.
        int request = ++requestCount;
        // 调用朋友圈接口，更新UI
        MomentService.getInstance().getMoments(pageIndex, PAGE_SIZE, new SimpleCallback<List<Moment>>() {
            @Override
            public void onUiFailure(int errCode, String msg) {
                if (request == requestCount) momentsCallback.onUiFailure(errCode, msg);
            }

            @Override
            public void onUiSuccess(List<Moment> moments) {
                if (request == requestCount) momentsCallback.onUiSuccess(moments);
            }
        });
    }

    private void refreshMoments() {
        // Scrolls to the top before resetting to page 0, whose reply replaces the whole list and
        // recomputes lastPage.
        recyclerView.scrollToPosition(0);
        pageIndex = 0;
        loadMoments(pageIndex);
    }
}
