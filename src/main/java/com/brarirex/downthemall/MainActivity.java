/*
 * Hosts a two-page ViewPager whose adapter creates the download page at position 0 and the history
 * page at position 1. The pages are wired up in onAttachFragment, not in the adapter. That hook
 * points the download page's completion callback at this activity and keeps a reference to the
 * history page. Finished downloads and every action-bar selection are then forwarded to that page.
 * The reference is set only when a HistoryTab attaches, so forwarding relies on that attachment
 * having happened.
 */
package com.brarirex.downthemall;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

import com.brarirex.downthemall.model.Video;
import com.brarirex.downthemall.tab.download.DownloadTab;
import com.brarirex.downthemall.tab.download.DownloadTaskListener;
import com.brarirex.downthemall.tab.history.HistoryTab;

/**
 * Shows the Download and History tabs. A finished download goes on top of History, and the action
 * bar's items go to History.
 */
public class MainActivity extends FragmentActivity implements DownloadTaskListener {

    /**
     * The history page most recently attached. After re-creation this is the instance restored by
     * the FragmentManager, not one built by the adapter.
     */
    private HistoryTab historyTab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ViewPager pager = findViewById(R.id.pager);
        // FragmentPagerAdapter first looks for an existing fragment in this manager and calls
        // getItem only when none is found, so restored tabs are reused.
        pager.setAdapter(new TabsAdapter(getSupportFragmentManager()));
    }

    /**
     * Also called for the tabs that the FragmentManager brings back when the activity is re-created.
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // Without this callback a finished download would never reach the history list.
        if (fragment instanceof DownloadTab) {
            ((DownloadTab) fragment).setDownloadTaskListener(this);
        } else if (fragment instanceof HistoryTab) {
            historyTab = (HistoryTab) fragment;
        }
    }

    @Override
    public void onDownloadCompleted(Video video) {
        // Adds to the history page through the reference stored in onAttachFragment.
        historyTab.addVideo(video);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.toolbar_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The history page decides every item, unknown ones included, and its boolean tells the
        // framework whether the selection was handled.
        return historyTab.onToolbarMenuItemSelected(item);
    }

    private class TabsAdapter extends FragmentPagerAdapter {

        TabsAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            // Any position other than 0 yields a history page, which is why the count below must
            // stay 2.
            return position == 0 ? new DownloadTab() : new HistoryTab();
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(position == 0 ? R.string.tab_download : R.string.tab_history);
        }
    }
}
