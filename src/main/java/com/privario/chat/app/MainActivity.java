/*
 * Hosts bottle and moment fragments in one container, starts on bottles, and runs a daily update
 * check once the views are set. Each tab tap builds a fresh fragment and swaps it in
 * synchronously. The options menu from R.menu.main opens polls, the dial pad or feedback, or runs
 * a manual update check; any other item goes to the base class.
 */
package com.privario.chat.app;

import android.content.Intent;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import com.privario.chat.app.bottle.BottleFragment;
import com.privario.chat.app.moment.MomentListFragment;
import com.privario.chat.app.setting.FeedbackActivity;

import cn.brimetec.chat.app.update.AppUpdateManager;
import cn.brimetec.chat.app.voip.PstnDialActivity;
import cn.brimetec.chat.kit.KitBaseActivity;
import cn.brimetec.chat.kit.poll.activity.PollListActivity;

/**
 * The launcher: bottles and moments with a switch between the two, the other screens in the menu.
 */
public class MainActivity extends KitBaseActivity {

    @Override
    protected int contentLayout() {
        return R.layout.activity_main;
    }

    @Override
    protected void afterViews() {
        findViewById(R.id.bottleTab).setOnClickListener(v -> show(new BottleFragment()));
        findViewById(R.id.momentTab).setOnClickListener(v -> show(new MomentListFragment()));
        show(new BottleFragment());
        AppUpdateManager.getInstance().checkUpdateDaily(this);
    }

    private void show(Fragment fragment) {
        // commitNow applies the replace before returning, so the container holds the new fragment
        // at once. A new instance is made on every tap, so fragment state is not kept across
        // switches.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, fragment).commitNow();
    }

    @Override
    protected int menu() {
        return R.menu.main;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.polls) {
            startActivity(new Intent(this, PollListActivity.class));
        } else if (id == R.id.dial) {
            startActivity(new Intent(this, PstnDialActivity.class));
        } else if (id == R.id.feedback) {
            startActivity(new Intent(this, FeedbackActivity.class));
        } else if (id == R.id.checkUpdate) {
            AppUpdateManager.getInstance().checkUpdateManually(this);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
