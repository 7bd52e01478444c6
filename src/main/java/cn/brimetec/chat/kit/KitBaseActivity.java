package cn.brimetec.chat.kit;

import android.os.Bundle;
import android.view.Menu;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the kit's screens: sets contentLayout() as the content, then runs initImageOptions() and
 * afterViews(); a screen whose menu() is not 0 gets that menu, handed to afterMenus once inflated.
 */
public abstract class KitBaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(contentLayout());
        initImageOptions();
        afterViews();
    }

    protected abstract int contentLayout();

    protected void initImageOptions() {
    }

    protected void afterViews() {
    }

    protected int menu() {
        return 0;
    }

    protected void afterMenus(Menu menu) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (menu() != 0) {
            getMenuInflater().inflate(menu(), menu);
            afterMenus(menu);
        }
        return super.onCreateOptionsMenu(menu);
    }
}
