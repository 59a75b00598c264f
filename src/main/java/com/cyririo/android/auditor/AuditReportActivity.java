/*
 * Shows one audit report. onCreate reads a report id or an audit id from the launching intent,
 * requests the report with the saved token, and attaches three fragments. Retrofit posts the
 * callback to the main thread, so it runs after onCreate has set the fragment fields. A successful
 * response is stored and split among the summary, section and team fragments, while a failure only
 * hides the spinner. Taps on a section or a user come back through the fragment listener
 * interfaces, which filter the report's failed output items into a list for FailedOutcomesScreen.
 * A string extra chooses what back navigation does.
 */
package com.cyririo.android.auditor;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.cyririo.android.NotificationActionBarActivity;
import com.cyririo.android.R;
import com.cyririo.android.auditor.model.AuditReport;
import com.cyririo.android.auditor.model.AuditReportSection;
import com.cyririo.android.auditor.model.AuditReportSummary;
import com.cyririo.android.auditor.model.AuditReportUser;
import com.cyririo.android.auditor.model.FailedOutputItem;
import com.cyririo.android.auditor.view.AuditReportSectionFragment;
import com.cyririo.android.auditor.view.AuditReportSummaryFragment;
import com.cyririo.android.auditor.view.AuditReportTeamFragment;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.inbox.InboxActivity;
import com.cyririo.android.jobapps.missions.lead.WorkActivity;
import com.cyririo.android.network.CheckNetworkConnectivity;
import com.cyririo.android.retrofitservices.AuditServiceRetrofit;
import com.cyririo.android.retrofitservices.ErrorHandling;
import com.cyririo.android.util.BundleBuilder;
import com.cyririo.android.util.PreferencesHelper;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AuditReportActivity extends NotificationActionBarActivity implements AuditReportSectionFragment.OnSectionClickedListener, AuditReportTeamFragment.OnUserClickedListener
{
    /**
     * Intent extra keys, read in onCreate and onBackPressed.
     */
    public static final String AUDIT_REPORT_ID_EXTRA = "AuditReportId";
    public static final String AUDIT_ID_EXTRA = "auditIdExtra";
    /**
     * Values of EXTRA_BACK_ACTION, compared ignoring case in onBackPressed; any other value, or
     * none, just finishes.
     */
    public static final String BACK_ACTION_WORK = "backAction-work";
    public static final String BACK_ACTION_BACK = "backAction-back";
    public static final String EXTRA_BACK_ACTION = "backAction";
    private static final int AUDIT_BY_ID = 0;

    @InjectView(R.id.auditReportLoadingAnimation)
    ImageView loadingAnimation;

    @InjectView(R.id.auditReportWrapper)
    ScrollView wrapperScrollView;

    /**
     * Set only from AUDIT_REPORT_ID_EXTRA; a launch by audit id leaves it at 0.
     */
    private int auditReportId;
    /**
     * Null until a successful response is handled; the failed-outcome methods read it without a
     * null check.
     */
    private AuditReport auditReport;

    private AuditReportSummaryFragment mSummaryFragment;
    private AuditReportTeamFragment mTeamFragment;
    private AuditReportSectionFragment mSectionsFragment;

    @Override
    protected void onCreate( Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audit_report);
        initCustomActionBar();
        // Must follow setContentView so the required views exist, and must come before the
        // animation start below, which uses the injected field.
        ButterKnife.inject(this);

        loadingAnimation.startAnimation( AnimationUtils.loadAnimation( this, R.anim.rotation) );

        if (getIntent().getExtras() != null)
        {
            // A report id key takes precedence: when it is present, any audit id extra is ignored.
            if( getIntent().getExtras().containsKey(AUDIT_REPORT_ID_EXTRA) )
            {
                this.auditReportId = getIntent().getIntExtra( AUDIT_REPORT_ID_EXTRA, -1);
                // Ids below 1 are rejected. Example: an extra of 0 shows "Invalid audit report id:
                // 0", opens the inbox with CLEAR_TOP and returns before the title, toolbar
                // listener and fragments are set up.
                if( auditReportId <  1 )
                {
                    Toast.makeText(this, "Invalid audit report id: " + auditReportId, Toast.LENGTH_SHORT).show();
                    Intent backToInbox = new Intent(this, InboxActivity.class);
                    backToInbox.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(backToInbox);
                    return;
                }
                else
                {
                    getAuditReport( auditReportId );
                }
            }
            else
            {
                int auditId = getIntent().getIntExtra( AUDIT_ID_EXTRA, 0);
                // With a missing or non-positive audit id no request is made, so the spinner keeps
                // rotating.
                if( auditId > 0 )
                {
                    getAuditReportByAuditId( auditId );
                }
            }
        }

        handleNavigationListener();

        TextView screenTitle = (TextView)findViewById( R.id.action_bar_title );
        screenTitle.setText(R.string.audit_quality_header_text);

        // After recreation, restored fragments are found by container id and reused, so only
        // missing ones are added, each in its own transaction.
        mSummaryFragment = (AuditReportSummaryFragment) getSupportFragmentManager().findFragmentById(R.id.auditReportSummaryContainer);
        if (mSummaryFragment == null)
        {
            mSummaryFragment = new AuditReportSummaryFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.auditReportSummaryContainer, mSummaryFragment).commit();
        }

        mSectionsFragment = (AuditReportSectionFragment) getSupportFragmentManager().findFragmentById(R.id.auditReportSectionsContainer);
        if (mSectionsFragment == null)
        {
            mSectionsFragment = new AuditReportSectionFragment();
            getSupportFragmentManager().beginTransaction().add( R.id.auditReportSectionsContainer, mSectionsFragment).commit();
        }

        mTeamFragment = (AuditReportTeamFragment) getSupportFragmentManager().findFragmentById(R.id.auditReportTeamContainer);
        if (mTeamFragment == null)
        {
            mTeamFragment = new AuditReportTeamFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.auditReportTeamContainer, mTeamFragment).commit();
        }
    }

    private void getAuditReportByAuditId( int auditId )
    {
        // When offline, a server-error toast is shown and no request is made.
        if( !CheckNetworkConnectivity.checkNow( this ) )
        {
            CyririoErrorHelper.logMessage("No wireless connection");
            Toast.makeText(this, getString(R.string.server_error), Toast.LENGTH_LONG).show();
            clearAnimation();
            return;
        }

        AuditServiceRetrofit auditService = AuditServiceRetrofit.getInstance();
        // This lookup also sends the current job id. Like getAuditReport, this path hides the
        // loading animation on every failure.
        Call<AuditReport> call = auditService.getApi().getAuditReportByAuditId( PreferencesHelper.getToken( this ), auditId, PreferencesHelper.getCurrentJobId( this ) );
        call.enqueue( new Callback<AuditReport>() {
            @Override
            public void onResponse(Call<AuditReport> call, Response<AuditReport> response) {
                if( response.isSuccessful() )
                {
                    // handleAuditReportLoaded stores the body and fills the fragments, and also
                    // hides the spinner.
                    handleAuditReportLoaded( response.body() );
                }
                else
                {
                    clearAnimation();
                    ErrorHandling.handleHttpsErrors( AuditReportActivity.this, response );
                }
            }

            @Override
            public void onFailure(Call<AuditReport> call, Throwable t) {
                clearAnimation();
                CyririoErrorHelper.logException(AuditReportActivity.class.getName() + " Network error? ", t);
            }
        });
    }

    private void getAuditReport( int auditReportId )
    {
        // With no connection only a toast is shown. Here, and in the failure callbacks below, the
        // loading animation is hidden.
        if( !CheckNetworkConnectivity.checkNow( this ) )
        {
            CyririoErrorHelper.logMessage("No wireless connection");
            Toast.makeText(this, getString(R.string.server_error), Toast.LENGTH_LONG).show();
            clearAnimation();
        }
        else
        {
            AuditServiceRetrofit auditService = AuditServiceRetrofit.getInstance();
            // The lookup by report id sends only the token and the id.
            Call<AuditReport> call = auditService.getApi().getAuditReport( PreferencesHelper.getToken( this ), auditReportId );
            call.enqueue( new Callback<AuditReport>() {
                @Override
                public void onResponse(Call<AuditReport> call, Response<AuditReport> response) {
                    if( response.isSuccessful() )
                    {
                        handleAuditReportLoaded( response.body() );
                    }
                    else
                    {
                        clearAnimation();
                        ErrorHandling.handleHttpsErrors( AuditReportActivity.this, response );
                    }
                }

                @Override
                public void onFailure(Call<AuditReport> call, Throwable t) {
                    clearAnimation();
                    CyririoErrorHelper.logException("Network error?", t);
                }
            });
        }
    }

    /**
     * Leaves the report, going back or to the Work screen depending on the back action extra
     */
    @Override
    public void onBackPressed() {
        // The default back handling runs first, and the extra then picks what follows. Example:
        // "BACKACTION-BACK" matches BACK_ACTION_BACK and finishes with a slide from the left,
        // "backAction-work" opens WorkActivity, and a missing extra only calls finish.
        super.onBackPressed();
        String backAction = getIntent().getStringExtra( EXTRA_BACK_ACTION );
        if( BACK_ACTION_BACK.equalsIgnoreCase( backAction ) )
        {
            finish();
            overridePendingTransition(R.anim.slide_from_left, R.anim.slide_right);
        }
        else if( BACK_ACTION_WORK.equalsIgnoreCase( backAction ))
        {
            returnToAuditList();
        }
        else
        {
            finish();
        }
    }

    private void handleNavigationListener()
    {
        // The toolbar's navigation icon reuses onBackPressed, so both routes follow the same back
        // action.
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });
    }

    /**
     * Keeps the report's failed items whose output id is in the user's failed outcome ids, and
     * labels each with that user's id, full name and photo.
     */
    protected void openFailedOutcomesForUser( final AuditReportUser user )
    {
        ArrayList<FailedOutputItem> failedOutcomesForUser = new ArrayList<FailedOutputItem>();
        for( FailedOutputItem failedOutputItem : auditReport.getFailedOutputItems() )
        {
            if( user.getFailedOutcomesIds().contains( failedOutputItem.getAuditItemOutputId() ))
            {
                failedOutputItem.setUserId( user.getUserId() );
                failedOutputItem.setUserName( user.getFirstName() + " " + user.getLastName() );
                failedOutputItem.setAmazonPhoto( user.getAmazonPhoto() );
                failedOutcomesForUser.add( failedOutputItem );
            }
        }

        // If nothing matches, a toast is shown instead of opening an empty screen.
        if( failedOutcomesForUser.size() > 0 )
        {
            openFailedOutcomesScreen( failedOutcomesForUser );
        }
        else
        {
            Toast.makeText(this, "It seems this user has no failed outcomes", Toast.LENGTH_SHORT).show();
        }
    }

    protected void openFailedOutcomesForSection( final AuditReportSection auditReportSection )
    {
        ArrayList<FailedOutputItem> failedOutcomesForSection = new ArrayList<FailedOutputItem>();
        // First pass: keep the items whose section id equals the tapped section's id.
        for( FailedOutputItem failedOutputItem : auditReport.getFailedOutputItems() )
        {
            if( failedOutputItem.getSectionId() == auditReportSection.getId() )
            {
                failedOutcomesForSection.add(failedOutputItem);
            }
        }

        // Second pass: labels each kept item with every user who lists its output id, so when
        // several users match, the last one in getAuditUsers order wins. Example: users A then B
        // both listing output 12 leave item 12 labelled B.
        for( FailedOutputItem failedOutputItem : failedOutcomesForSection )
        {
            for( AuditReportUser user : auditReport.getAuditUsers() )
            {
                if( failedOutputItem != null && user.getFailedOutcomesIds().contains( failedOutputItem.getAuditItemOutputId() ))
                {
                    failedOutputItem.setUserName( user.getFirstName() + " " + user.getLastName() );
                    failedOutputItem.setUserId( user.getUserId() );
                    failedOutputItem.setAmazonPhoto(user.getAmazonPhoto());
                }
            }
        }

        // Unlike the user path, this opens the screen even when no items matched.
        openFailedOutcomesScreen( failedOutcomesForSection );
    }

    private void openFailedOutcomesScreen(ArrayList<FailedOutputItem> failedOutcomes )
    {
        Intent openFailedOutcomes = new Intent(this, FailedOutcomesScreen.class );
        // ArrayList has no dedicated putExtra overload, so the list goes through the Serializable
        // one; the report's audit id is sent with it.
        openFailedOutcomes.putExtra(FailedOutcomesScreen.EXTRA_OUTCOME_LIST, failedOutcomes );
        openFailedOutcomes.putExtra( FailedOutcomesScreen.EXTRA_AUDIT_ID, auditReport.getAuditId());
        startActivity(openFailedOutcomes);
    }

    protected void returnToAuditList()
    {
        Intent intent = new Intent(this, WorkActivity.class);
        // If WorkActivity is already in the task, the activities above it are removed and that
        // instance receives the intent in onNewIntent instead of being recreated.
        intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP );
        startActivity(intent);
    }

    private void handleAuditReportLoaded( AuditReport body )
    {
        // The report is stored before populating because the failed-outcome methods read this
        // field later.
        this.auditReport = body;
        this.populateData();
    }

    private void populateData()
    {
        // The spinner is hidden and the content shown before the summary check, so a report
        // without a summary shows the wrapper with all three fragments left unfilled.
        clearAnimation();
        wrapperScrollView.setVisibility( View.VISIBLE );

        AuditReportSummary summary = auditReport.getSummary();

        if (summary == null)
        {
            return;
        }

        // the summary is titled with the job name of the report
        summary.title = auditReport.getJobName();

        mSummaryFragment.setValues(new BundleBuilder()
                .putParcelable(AuditReportSummary.EXTRA_SUMMARY, summary)
                .build()
        );

        // Sections get the report's section scores plus a title string; the team fragment gets the
        // users in the same way.
        mSectionsFragment.setValues(new BundleBuilder()
                .putParcelableArrayList(AuditReportSection.EXTRA_SECTIONS, auditReport.getAirplaneSectionScores())
                .putString(AuditReportSectionFragment.EXTRA_TITLE, getString(R.string.resources_section_criteria_label))
                .build()
        );

        mTeamFragment.setValues(new BundleBuilder()
                .putParcelableArrayList(AuditReportUser.EXTRA_USERS, (ArrayList)auditReport.getAuditUsers())
                .putString(AuditReportTeamFragment.EXTRA_TITLE, getString(R.string.stats_team))
                .build()
        );
    }

    private void clearAnimation()
    {
        // Stops the rotation and removes the spinner from layout; called on success and on every
        // failure path.
        loadingAnimation.clearAnimation();
        loadingAnimation.setVisibility(View.GONE);
    }

    /**
     * Both listener callbacks come from the fragments and open the failed-outcome list for the
     * tapped item.
     */
    @Override
    public void onSectionClicked( AuditReportSection section )
    {
        openFailedOutcomesForSection( section );
    }

    @Override
    public void onUserClicked( AuditReportUser user )
    {
        openFailedOutcomesForUser( user );
    }
}
