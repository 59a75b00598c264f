package com.cyririo.android.profile.view;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyririo.android.NotificationActionBarActivity;
import com.cyririo.android.R;
import com.cyririo.android.errors.AsyncRequestException;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.profile.model.Award;
import com.cyririo.android.profile.model.AwardDetails;
import com.cyririo.android.profile.model.controller.AwardCommentsAdapter;
import com.cyririo.android.services.BackgroundOperationService;
import com.cyririo.android.util.BitmapCache;
import com.cyririo.android.util.BundleBuilder;
import com.cyririo.android.contacts.model.UserContact;
import com.cyririo.android.login.model.Job;

/**
 * One award (Award.EXTRA_AWARD) of a user: its icon, title and description, and the comments the
 * givers wrote, loaded in the background (stored copy first, then the server's).
 */
public class AwardDetailsActivity extends NotificationActionBarActivity {

    private AwardCommentsAdapter commentsAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_award_details);
        initCustomActionBar();
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Award award = getIntent().getParcelableExtra(Award.EXTRA_AWARD);
        ((TextView) findViewById(R.id.action_bar_title)).setText(award.getTitle());
        ((TextView) findViewById(R.id.award_title)).setText(award.getTitle());
        ((TextView) findViewById(R.id.award_description)).setText(award.getDescription());
        BitmapCache.getPicassoInstance(this)
                .load(award.getIconUrl())
                .error(R.drawable.task_icon_security_seal_blue)
                .placeholder(R.drawable.task_icon_security_seal)
                .into((ImageView) findViewById(R.id.award_icon));

        commentsAdapter = new AwardCommentsAdapter(this);
        ((ListView) findViewById(R.id.award_comments_list)).setAdapter(commentsAdapter);

        startService(BackgroundOperationService.createIntent(this,
                BackgroundOperationService.BackgroundOperationType.GetAwardDetails,
                new BundleBuilder()
                        .putInt(Award.EXTRA_ID, award.getId())
                        .putInt(UserContact.EXTRA_ID, getIntent().getIntExtra(UserContact.EXTRA_ID, -1))
                        .putInt(Job.EXTRA_ID, getIntent().getIntExtra(Job.EXTRA_ID, -1))
                        .putString(Award.EXTRA_REF_CODE, award.getIconRefCode())
                        .build(), true));
    }

    public void onEventMainThread(AwardDetails details) {
        commentsAdapter.setAwardComments(details.getAwardComments());
        commentsAdapter.notifyDataSetChanged();
    }

    public void onEventMainThread(AsyncRequestException exception) {
        CyririoErrorHelper.logAsyncRequestExceptionAndDisplayToast(exception, this);
    }
}
