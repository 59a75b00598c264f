/*
 * Pages through the failed outcomes passed in the intent, with a dot indicator kept in step with
 * the pager. Each item with photos gets one FailedOutcomeFragment page per photo, and an item
 * without photos gets a single page. Every addPage is paired with an addDot, so the page count
 * equals the dot count. After the adapter is set, the first dot is selected. The toolbar
 * navigation button finishes the activity.
 */
package com.cyririo.android.auditor;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.cyririo.android.NotificationActionBarActivity;
import com.cyririo.android.R;
import com.cyririo.android.auditor.model.FailedOutputItem;
import com.cyririo.android.resources.DotPageIndicatorView;
import com.cyririo.android.util.BasicFragmentPagerAdapter;
import com.cyririo.android.util.Log;

import java.util.List;

public class FailedOutcomesScreen extends NotificationActionBarActivity {
    private static final String TAG = "FailedOutcomes";
    public static final String EXTRA_OUTCOME_LIST = "failedOutcomeList";
    public static final String EXTRA_AUDIT_ID = "extraAuditId";
    private ViewPager failedOutcomesPager;
    private BasicFragmentPagerAdapter outcomesAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.failed_outcomes_screen);
        initCustomActionBar();
        handleNavigationListener();
        // The list extra must be present, because both the log call and the loop below dereference
        // it.
        final List<FailedOutputItem> failedOutputItems = getIntent().getParcelableArrayListExtra(EXTRA_OUTCOME_LIST);
        Log.d(TAG,failedOutputItems.toString());

        TextView actionBarTitle = (TextView) findViewById(R.id.action_bar_title);
        actionBarTitle.setText(R.string.failed_outcomes);

        failedOutcomesPager = (ViewPager) findViewById(R.id.failedOutcomesPager);
        final DotPageIndicatorView dotIndicatorView = (DotPageIndicatorView) findViewById(R.id.dotsHolder);

        outcomesAdapter = new BasicFragmentPagerAdapter(this);
        // For example, item A with 3 photos and item B with none give four pages in order: A/0,
        // A/1, A/2, B. Dot positions match pager positions, which onPageSelected relies on.
        for (FailedOutputItem failedOutputItem : failedOutputItems) {
            Bundle args;
            if (failedOutputItem.getPhotoFileNames() != null && failedOutputItem.getPhotoFileNames().size() > 0) {
                for (int i = 0; i < failedOutputItem.getPhotoFileNames().size(); i++) {
                    args = new Bundle();
                    args.putParcelable(FailedOutcomeFragment.EXTRA_OUTCOME, failedOutputItem);
                    // When the intent has no audit id, -1 is passed on to the fragment.
                    args.putInt(EXTRA_AUDIT_ID, getIntent().getIntExtra(EXTRA_AUDIT_ID, -1));
                    args.putInt(FailedOutcomeFragment.EXTRA_PHOTO_INDEX, i);
                    outcomesAdapter.addPage(FailedOutcomeFragment.class, args);
                    dotIndicatorView.addDot();
                }
            } else {
                // No photo index is put here, so the fragment defaults to 0. It shows the gray
                // fill because the item has no photos.
                args = new Bundle();
                args.putParcelable(FailedOutcomeFragment.EXTRA_OUTCOME, failedOutputItem);
                args.putInt(EXTRA_AUDIT_ID, getIntent().getIntExtra(EXTRA_AUDIT_ID, -1));
                outcomesAdapter.addPage(FailedOutcomeFragment.class, args);
                dotIndicatorView.addDot();
            }
        }
        failedOutcomesPager.setAdapter(outcomesAdapter);
        failedOutcomesPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(final int position) {
                dotIndicatorView.setSelectedDot(position);
            }

            @Override
            public void onPageScrolled(final int arg0, final float arg1, final int arg2) {
                //Nothing to do here
            }

            @Override
            public void onPageScrollStateChanged(final int arg0) {
                //Nothing to do here
            }
        });
        // The first dot is marked explicitly because onPageSelected does not fire for the initial
        // page when the adapter is set.
        dotIndicatorView.setSelectedDot(0);

    }

    private void handleNavigationListener() {
        // mToolbar comes from the superclass. This method is called after initCustomActionBar() in
        // onCreate.
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                 finish();
            }
        });
    }
}
