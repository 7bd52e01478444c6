/*
 * Drives the bottle screen: throwing a new bottle, picking one with a chosen filter, and opening
 * the list of the user's own bottles. onCreateView finds the three buttons and builds the throw
 * dialog before wiring listeners, because setupThrowDialog looks up the dialog's input and send
 * button. Every network call goes through BottleService.getInstance() with a SimpleCallback whose
 * UI methods first check getActivity(). A picked bottle opens a dialog from which the user can
 * reply or jump to BottleCommentsActivity.
 */
package com.privario.chat.app.bottle;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.privario.chat.app.R;

import cn.brimetec.chat.kit.net.base.StatusResult;
import cn.brimetec.chat.kit.net.SimpleCallback;

public class BottleFragment extends Fragment {

    /**
     * Built in createThrowDialog on each onCreateView. It is hidden rather than dismissed between
     * throws so the same instance is shown again, and it is dismissed in onDestroyView.
     */
    private Dialog throwDialog;

    private void onFilterClick(View v) {
        showFilterDialog();
    }

    private void onMyBottlesClick(View v) {
        openMyBottles();
    }

    /**
     * Maps the tapped row of the filter list to the value sent to pickBottle: row 0 sends 1, row 1
     * sends 0, and any other row (only row 2 exists) sends 2.
     */
    private void onFilterSelected(DialogInterface dialog, int which) {
        int hopeGender;
        if (which == 0) {
            hopeGender = 1;
        } else if (which == 1) {
            hopeGender = 0;
        } else {
            hopeGender = 2;
        }

        pickBottle(hopeGender);
    }

    /**
     * Trims the typed reply. A blank or whitespace-only reply shows a toast and sends nothing;
     * otherwise the reply goes to the bottle's id.
     */
    private void onReplyConfirmed(EditText editText, Bottle bottle, DialogInterface dialog, int which) {
        String reply = editText.getText().toString().trim();
        if (reply.isEmpty()) {
            Toast.makeText(getActivity(), "回复内容不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        replyToBottle(bottle.getId(), reply);
    }

    private void onViewCommentsClick(Bottle bottle, DialogInterface dialog, int which) {
        openComments(bottle);
    }

    private void throwBottle(String content) {
        // The second argument is always null here. Success and failure each only show a toast, and
        // nothing in this fragment is refreshed.
        BottleService.getInstance().throwBottle(content, null, new SimpleCallback<StatusResult>() {
            @Override
            public void onUiFailure(int errorCode, String message) {
                // The callback may fire after the fragment has left its activity, where there is
                // no context for a toast, so it returns early; the other callbacks below follow
                // the same rule.
                if (getActivity() == null) {
                    return;
                }
                Toast.makeText(getActivity(), "扔瓶失败", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onUiSuccess(StatusResult result) {
                if (getActivity() == null) {
                    return;
                }
                Toast.makeText(getActivity(), "瓶子已飘向远方", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void openComments(Bottle bottle) {
        // A bottle without an id cannot be looked up by the comments screen, so no activity
        // starts.
        if (bottle == null || bottle.getId() == null) {
            return;
        }
        // Extras: bid carries the id, bottle_content the text, and title the screen heading.
        Intent intent = new Intent(getActivity(), BottleCommentsActivity.class);
        intent.putExtra("bid", bottle.getId());
        intent.putExtra("bottle_content", bottle.getContent());
        intent.putExtra("title", "瓶子评论");
        startActivity(intent);
    }

    private void pickBottle(int hopeGender) {
        BottleService.getInstance().pickBottle(hopeGender, new SimpleCallback<BottleResponse>() {
            @Override
            public void onUiFailure(int errorCode, String message) {
                if (getActivity() == null) {
                    return;
                }
                Toast.makeText(getActivity(), "捞瓶失败", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onUiSuccess(BottleResponse result) {
                if (getActivity() == null) {
                    return;
                }
                // A delivered response still counts as no bottle when it is null, its code is
                // anything but 0, or it carries no data. All three cases show the same try-again
                // toast.
                if (result == null || result.getCode() != 0 || result.getData() == null) {
                    Toast.makeText(getActivity(), "暂时没有瓶子，稍后再试试", Toast.LENGTH_SHORT).show();
                    return;
                }

                Bottle bottle = result.getData();
                showPickedBottle(bottle);
            }
        });
    }

    private void replyToBottle(Long bid, String content) {
        BottleService.getInstance().replyBottle(bid, content, new SimpleCallback<StatusResult>() {
            @Override
            public void onUiFailure(int errorCode, String message) {
                if (getActivity() == null) {
                    return;
                }
                Toast.makeText(getActivity(), "回复失败", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onUiSuccess(StatusResult result) {
                if (getActivity() == null) {
                    return;
                }
                Toast.makeText(getActivity(), "回复成功", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void showFilterDialog() {
        // Row order here must match the index mapping in onFilterSelected.
        String[] options = new String[]{"只捡男生", "只捡女生", "都捡"};

        // Choosing a row closes the list dialog and starts the pick request at once.
        new AlertDialog.Builder(requireContext())
                .setTitle("选择捞瓶偏好")
                .setItems(options, (dialog, which) -> onFilterSelected(dialog, which))
                .show();
    }

    private void openMyBottles() {
        Intent intent = new Intent(getActivity(), MyBottlesActivity.class);

        startActivity(intent);
    }

    private void showPickedBottle(Bottle bottle) {
        // Inflated with a null parent because the view is handed to the dialog through setView.
        // The replyInput field is captured for the reply button's lambda.
        View dialogView = LayoutInflater.from(requireContext())
                .inflate(R.layout.dialog_reply_bottle, null);
        EditText editText = dialogView.findViewById(R.id.replyInput);

        // Reply sends the typed text, the neutral button opens the comments screen, and the
        // negative button only closes the dialog.
        new AlertDialog.Builder(requireContext())
                .setTitle("你捞到了一个瓶子")
                .setMessage(bottle.getContent())
                .setView(dialogView)
                .setPositiveButton("回复", (dialog, which) -> onReplyConfirmed(editText, bottle, dialog, which))
                .setNeutralButton("查看评论", (dialog, which) -> onViewCommentsClick(bottle, dialog, which))
                .setNegativeButton("好的", null)
                .show();
    }
    /**
     * These three buttons are assigned in bindViews and stay null until onCreateView runs.
     */
    View throwButton;
    View filterButton;
    View myBottlesButton;

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_bottle, container, false);

        // bindViews must run first because it also creates throwDialog, which setupClickListeners
        // reads through setupThrowDialog.
        bindViews(view);
        setupClickListeners();

        return view;
    }

    private void bindViews(View view) {
        throwButton = view.findViewById(R.id.throwButton);
        filterButton = view.findViewById(R.id.filterButton);
        myBottlesButton = view.findViewById(R.id.myBottlesButton);
        createThrowDialog();
    }

    private void setupClickListeners() {
        throwButton.setOnClickListener(v -> onThrowClick(v));
        filterButton.setOnClickListener(v -> onFilterClick(v));
        myBottlesButton.setOnClickListener(v -> onMyBottlesClick(v));
        setupThrowDialog();
    }

    /**
     * Unlike replies, the text is not trimmed. The send button is disabled while the field is
     * empty, so the empty check is a second guard. Clearing the field afterwards fires the
     * watcher, which turns the button off again for the next throw.
     */
    private void onThrowConfirmed(EditText editText, View v) {
        String bottleText = editText.getText().toString();
        if (bottleText.isEmpty()) {
            return;
        }
        throwBottle(bottleText);
        throwDialog.hide();
        editText.setText("");
    }

    private void onThrowClick(View v) {
        throwDialog.show();
    }

    /**
     * The watcher keeps the send button enabled and tinted main_color only while the input holds
     * at least one character. A single space counts as a character here.
     */
    private void setupThrowDialog() {
        EditText editText = throwDialog.findViewById(R.id.bottleInput);
        Button sendButton = throwDialog.findViewById(R.id.sendBottle);

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                sendButton.setEnabled(!s.toString().isEmpty());
                sendButton.setBackgroundTintList(
                        ContextCompat.getColorStateList(
                                requireActivity(),
                                s.toString().isEmpty()
                                        ? R.color.uni_color_text_disabled
                                        : R.color.main_color
                        )
                );
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        sendButton.setOnClickListener(v -> onThrowConfirmed(editText, v));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The dialog is tied to this view's lifetime; the next onCreateView builds a fresh one.
        throwDialog.dismiss();
    }

    private void createThrowDialog() {
        // requireContext needs the fragment to be attached, which holds during onCreateView, where
        // this is called.
        throwDialog = new Dialog(requireContext(), R.style.AppTheme);
        throwDialog.setContentView(R.layout.dialog_bottle);
    }
}
