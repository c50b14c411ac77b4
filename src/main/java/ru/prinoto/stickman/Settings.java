/*
 * Shows ItemSettingsFragment when the launching Intent carries EXTRA_SUB_ITEMS, whatever its
 * value, and SettingsFragment otherwise. The fragment is added to android.R.id.content, and
 * context menu creation is forwarded to it.
 */
package ru.prinoto.stickman;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.ContextMenu;
import android.view.View;
import android.widget.FrameLayout;

import com.lansatro.commons.utils.UIUtils;

public class Settings extends BaseRoboActivity {

    public static final String EXTRA_SUB_ITEMS = "sub_items";

    private PreferenceFragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UIUtils.basicWindowSetup(this);

        boolean showItems = getIntent().hasExtra(EXTRA_SUB_ITEMS);
        if (showItems) {
            mFragment = new ItemSettingsFragment();
        } else {
            mFragment = new SettingsFragment();
        }
        FrameLayout root = new FrameLayout(this);
        setContentView(root);
        getFragmentManager().beginTransaction().add(android.R.id.content, mFragment).commit();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        mFragment.onCreateContextMenu(menu, v, menuInfo);
    }
}
