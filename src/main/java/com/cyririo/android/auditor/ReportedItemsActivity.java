/*
 * Shows the reported items for one audit location in a pager, one ReportedItemFragment per item,
 * with a dot indicator. It keeps only the GlobalAuditService items whose airplane item id matches
 * the airplane location in the intent's location. Each page gets that item, the location and the
 * audit's team mission id, and each page is paired with one dot. The Continue button sets
 * RESULT_OK and finishes, and the back key is ignored.
 */
package com.cyririo.android.auditor;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.cyririo.android.NotificationActionBarActivity;
import com.cyririo.android.R;
import com.cyririo.android.auditor.controller.GlobalAuditService;
import com.cyririo.android.auditor.model.Location;
import com.cyririo.android.auditor.model.ReportedMissionOtherItem;
import com.cyririo.android.missions.model.Mission;
import com.cyririo.android.resources.DotPageIndicatorView;
import com.cyririo.android.resources.LockableViewPager;
import com.cyririo.android.util.BasicFragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class ReportedItemsActivity extends NotificationActionBarActivity {

    private static final String TAG = ReportedItemsActivity.class.getCanonicalName();
    private LockableViewPager pager;
    private BasicFragmentPagerAdapter pagerAdapter;
    private DotPageIndicatorView dotPageIndicatorView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must be called before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.audit_reported_items_screen);

        pager = (LockableViewPager) findViewById(R.id.reportedItemsViewPager);
        dotPageIndicatorView = (DotPageIndicatorView) findViewById(R.id.dotsHolder);
        Button buttonContinue = (Button) findViewById(R.id.auditReportedItemsContinue);
        buttonContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_OK);
                finish();
            }
        });
        pagerAdapter = new BasicFragmentPagerAdapter(this);
        // The location must be in the intent, since the filter below dereferences it for every
        // reported item.
        Location auditLocation = getIntent().getParcelableExtra(AuditDefectsActivity.EXTRA_AUDIT_LOCATION);
        List<ReportedMissionOtherItem> reportedMissionOtherItems = new ArrayList<>();
        if (GlobalAuditService.getInstance().getReportedItems() != null) {
            for (ReportedMissionOtherItem item : GlobalAuditService.getInstance().getReportedItems()) {
                // For example, a location with airplane id 7 keeps only the items with airplane
                // item id 7. A null list of reported items gives zero pages and zero dots.
                if (item.getAirplaneItemId() == auditLocation.getAirplaneLocation().getId()) {
                    reportedMissionOtherItems.add(item);
                }
            }
        }

        Bundle bundle;
        for (ReportedMissionOtherItem item : reportedMissionOtherItems) {
            bundle = new Bundle();
            bundle.putParcelable(ReportedMissionOtherItem.EXTRA_ITEM, item);
            bundle.putParcelable(Location.EXTRA_LOCATION, auditLocation);
            // The global audit and its team mission must be set; they are read again for each
            // page.
            bundle.putInt(Mission.EXTRA_ID,GlobalAuditService.getInstance().getAudit().getTeamMission().getId());
            pagerAdapter.addPage(ReportedItemFragment.class, bundle);
            dotPageIndicatorView.addDot();
        }
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                dotPageIndicatorView.setSelectedDot(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // The first dot is selected by hand because onPageSelected does not fire for the initial
        // page.
        dotPageIndicatorView.setSelectedDot(0);
    }

    /**
     * The back key is swallowed, so the Continue button, which sets RESULT_OK, is the way this
     * screen closes from user input.
     */
    @Override
    public void onBackPressed() {
        //Do nothing
    }
}
