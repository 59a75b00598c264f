/*
 * Shows a user's awards in an expandable grid backed by AwardEndlessAdapter. A tap opens the
 * award's details, and a long press offers to remove the award. setValues takes the user and job
 * ids from arguments, saved state or the tab adapter, and restarts the adapter when both ids are
 * positive. The grid gets the adapter only once those ids are known. When the tab becomes visible,
 * a background service call marks the awards as viewed. Confirming a removal starts another
 * service call whose ResultReceiver removes the award from the adapter on success or passes the
 * error to CyririoErrorHelper.
 */
package com.cyririo.android.profile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.cyririo.android.R;
import com.cyririo.android.errors.AsyncRequestException;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.profile.model.Award;
import com.cyririo.android.profile.model.AwardEndlessAdapter;
import com.cyririo.android.profile.model.controller.TabAdapter;
import com.cyririo.android.profile.view.AwardDetailsActivity;
import com.cyririo.android.profile.view.ProfileCard;
import com.cyririo.android.services.BackgroundOperationService;
import com.cyririo.android.util.BundleBuilder;
import com.cyririo.android.util.PreferencesHelper;
import com.cyririo.android.views.ExpandableHeightGridView;
import com.cyririo.android.views.LoadingInfoView;
import com.cyririo.android.views.controller.LoadingAnimationUtil;
import com.cyririo.android.contacts.model.UserContact;
import com.cyririo.android.login.model.Job;
import com.cyririo.android.login.model.UserJob;

public class AwardsFragment extends Fragment implements TabAdapter.UpdateableFragment {

    /*
	 * 	View references
	 */

    @InjectView(R.id.awardsCard) ProfileCard awardsCard;
    @InjectView(R.id.grid_view) ExpandableHeightGridView gridView;
    @InjectView(R.id.loadingInfoView) LoadingInfoView loadingInfoView;

	/*
	 * instance variables
	 */

    private AwardEndlessAdapter adapter;
    private LoadingAnimationUtil animationUtil;

    private int userId;
    private int jobId;


	/*
     * 	Lifecycle
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before setValues below, which clears and restarts this adapter.
        adapter = new AwardEndlessAdapter(getActivity());

        // Arguments take precedence; the saved bundle is used only when the fragment has no
        // arguments.
        if (getArguments() != null) {
            setValues(getArguments());
        } else if (savedInstanceState != null) {
            setValues(savedInstanceState);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        // Only the two ids are saved. On restore, setValues restarts the adapter, so the award
        // list is fetched again rather than restored.
        state.putInt(UserContact.EXTRA_ID, userId);
        state.putInt(UserJob.EXTRA_JOB, jobId);

        super.onSaveInstanceState(state);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.awards, container, false);

        ButterKnife.inject(this, v);

        awardsCard.setTitle(getString(R.string.profile_awards_tab_name).toUpperCase());

        // If the ids are not yet known, the grid stays without an adapter until setValues attaches
        // one.
        if (userId > 0 && jobId > 0) {
            gridView.setAdapter(adapter);
        }

        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                displayHideAwardDialog(position);
                // Returning true consumes the long press, so the item click listener below does
                // not also open the details.
                return true;
            }
        });

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openAwardDetails(position);
            }
        });

        gridView.setExpanded(true);

        loadingInfoView.setLoadingStyle(R.style.profileLoadingInfoDescription);
        loadingInfoView.setErrorStyle(R.style.profileLoadingInfoError);
        loadingInfoView.setNoContentStyle(R.style.profileLoadingInfoNoContent);

        // The loading animation starts here even if no adapter is attached yet; the adapter's
        // empty callback goes to the same util.
        animationUtil = new LoadingAnimationUtil(loadingInfoView, gridView);
        animationUtil.startLoading();
        adapter.setOnEmptyAdapterListener(animationUtil);

        return v;
    }

	/*
	 * 	Fragment interface implementation
	 */

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser && getActivity() != null) {
            getActivity().startService(
                    BackgroundOperationService.createIntent(
                            getActivity(),
                            BackgroundOperationService.BackgroundOperationType.MarkAwardsViewed,
                            new BundleBuilder().putInt(UserContact.EXTRA_ID, userId).putInt(Job.EXTRA_ID, jobId).build(),
                            true));
        }
    }

    /*
     *	Private helpers
      */

    private void openAwardDetails(int position) {
        // The position comes straight from the grid, so it indexes the adapter's current items.
        Award award = (Award) adapter.getItem(position);
        Intent intent = new Intent(getActivity(), AwardDetailsActivity.class);
        intent.putExtra(Award.EXTRA_AWARD, award);
        intent.putExtra(UserContact.EXTRA_ID, userId);
        intent.putExtra(Job.EXTRA_ID, jobId);
        startActivity(intent);
    }


	/*
	 * UpdateableFragment implementation
	 */

    @Override
    public void setValues(Bundle extras) {
        // Missing keys read as 0, which fails the check below and leaves the adapter untouched.
        userId = extras.getInt(UserContact.EXTRA_ID);
        jobId = extras.getInt(UserJob.EXTRA_JOB);

        if (userId > 0 && jobId > 0) {
            // Clearing before restartAppending keeps the previous user's awards from mixing with
            // the newly fetched ones.
            adapter.clear();
            adapter.setJobId(jobId);
            adapter.setUserId(userId);
            adapter.restartAppending();

            // When no view exists yet, onCreateView attaches the adapter and starts the animation
            // itself.
            if (getView() != null) {
                gridView.setAdapter(adapter);
                animationUtil.startLoading();
            }
        }
    }

    private void displayHideAwardDialog(int position) {
        // The award is captured now, so the dialog acts on this award even if the list changes
        // while it is open.
        final Award award = (Award) adapter.getItem(position);

        new AlertDialog.Builder(getActivity())
                .setTitle("Remove Award?")
                .setMessage("This will permanently remove the award from your profile")
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The removal request uses the current job stored in preferences, not this
                        // fragment's jobId, and it identifies the award by its icon ref code.
                        getActivity().startService(
                                BackgroundOperationService.createIntent(
                                        getActivity(),
                                        BackgroundOperationService.BackgroundOperationType.RemoveAward,
                                        new BundleBuilder()
                                                .putString(Award.EXTRA_REF_CODE, award.getIconRefCode())
                                                .putInt(UserJob.EXTRA_JOB, PreferencesHelper.getCurrentJobId(getActivity()))
                                                .build(),

                                        new ResultReceiver(new Handler()) {

                                            @Override
                                            protected void onReceiveResult(int resultCode, android.os.Bundle resultData) {
                                                // 1 = success, 2 = failure
                                                switch (resultCode) {
                                                    case BackgroundOperationService.RESULT_OK:
                                                        @SuppressWarnings("unused")
                                                        int awardId = resultData.getInt(Award.EXTRA_ID);
                                                        String refCode = resultData.getString(Award.EXTRA_REF_CODE);
                                                        // Removal uses the ref code returned in the result,
                                                        // not the position that was long-pressed.
                                                        adapter.remove(refCode);
                                                        adapter.notifyDataSetChanged();
                                                        break;

                                                    case BackgroundOperationService.RESULT_ERROR:
                                                        // If the result carries no reason, the failure is
                                                        // ignored without any message.
                                                        AsyncRequestException reason = (AsyncRequestException) resultData.getSerializable(BackgroundOperationService.EXTRA_REASON);
                                                        if (reason != null) {
                                                            CyririoErrorHelper.handleError(getActivity(), reason);
                                                        }
                                                        break;

                                                    default:
                                                        break;
                                                }
                                            }
                                        }
                                )
                        );
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create()
                .show();
    }

}
