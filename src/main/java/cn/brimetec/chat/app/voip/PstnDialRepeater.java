/*
 * Deletes the dialer's last digit every 100 ms, reposting itself on the activity's handler until
 * the delete button is disabled at empty input.
 */
package cn.brimetec.chat.app.voip;

class PstnDialRepeater implements Runnable {
    final PstnDialActivity dialActivity;

    PstnDialRepeater(final PstnDialActivity activity) {
        dialActivity = activity;
    }

    @Override
    public void run() {
        dialActivity.deleteDigit();
        if (dialActivity.deleteButton.isEnabled()) {
            dialActivity.handler.postDelayed(this, 100);
        }
    }
}
