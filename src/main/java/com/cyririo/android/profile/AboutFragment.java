/*
 * Shows a user's about tab: company, airport and id tiles above a grid of certifications fed by a
 * CertificationEndlessAdapter. setValues reads the user id, the job id and a parcelable profile.
 * It gets them from the fragment arguments at creation, otherwise from a saved bundle, or later
 * from the tab adapter, and it restarts the adapter when both ids are positive. onCreateView binds
 * the views, links the adapter to a loading animation and calls updateView. updateView fills the
 * tiles and loads the company logo with Picasso. onSaveInstanceState writes the same three keys
 * that setValues reads.
 */
package com.cyririo.android.profile;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.cyririo.android.R;
import com.cyririo.android.profile.model.CertificationEndlessAdapter;
import com.cyririo.android.profile.model.CompanyUserProfile;
import com.cyririo.android.profile.model.controller.TabAdapter;
import com.cyririo.android.profile.view.ProfileCard;
import com.cyririo.android.profile.view.ProfileStatsIntView;
import com.cyririo.android.util.BitmapCache;
import com.cyririo.android.util.PreferencesHelper;
import com.cyririo.android.views.ExpandableHeightGridView;
import com.cyririo.android.views.LoadingInfoView;
import com.cyririo.android.views.controller.LoadingAnimationUtil;
import com.cyririo.android.contacts.model.UserContact;
import com.cyririo.android.login.model.UserJob;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class AboutFragment extends Fragment implements TabAdapter.UpdateableFragment {

	/*
	 * UI references
	 */

	@InjectView(R.id.aboutCard) ProfileCard aboutCard;
	@InjectView(R.id.credentialsCard) ProfileCard credentialsCard;
	@InjectView(R.id.currentCompany) ProfileStatsIntView currentCompanyItem;
	@InjectView(R.id.currentAirport) ProfileStatsIntView currentAirportItem;
	@InjectView(R.id.cyririoId) ProfileStatsIntView cyririoNumberItem;
	@InjectView(R.id.certificationsGridView) ExpandableHeightGridView credentialsGridView;
	@InjectView(R.id.loadingInfoView) LoadingInfoView loadingInfoView;
	@InjectView(R.id.certificationScrollView) ScrollView scrollView;

	
	/*
	 * Instance variables
	 */
	
	private CertificationEndlessAdapter mAdapter;
	private LoadingAnimationUtil animationUtil;
	
	private CompanyUserProfile companyUserProfile;
	
	private Target logoTarget;
	
	private int userId;
	private int jobId;
	
	
	/* 
	 * Lifecycle
	 */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The adapter must exist before setValues runs just below, because setValues configures it
		// and reloads it.
		this.mAdapter = new CertificationEndlessAdapter(getActivity());

		// Arguments win over saved state: if arguments are present, the saved bundle is not read
		// at all.
		if (getArguments() != null) {
			setValues(getArguments());
		} else if (savedInstanceState != null) {
            setValues(savedInstanceState);
        }
	}
	
	@Override
	public void onSaveInstanceState(Bundle state) {
		// These keys are the ones setValues reads, so a recreated fragment without arguments
		// restores the same ids and profile.
		state.putInt(UserContact.EXTRA_ID, userId);
		state.putInt(UserJob.EXTRA_JOB, jobId);
		state.putParcelable(UserContact.EXTRA_CONTACT, companyUserProfile);
		super.onSaveInstanceState(state);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.profile_about, container, false);
		
		ButterKnife.inject(this, v);
		
		aboutCard.setTitle(getString(R.string.about).toUpperCase());
		credentialsCard.setTitle(getString(R.string.credentials).toUpperCase());
		currentCompanyItem.setValueVisibility(View.GONE);
		currentCompanyItem.setIconPadding(getResources().getDimensionPixelSize(R.dimen.profile_stats_icon_less_padding));
		currentAirportItem.setValueVisibility(View.GONE);
		cyririoNumberItem.setValueVisibility(View.GONE);
		
		// The adapter is attached here whatever the ids are; the conditional setAdapter in
		// updateView only attaches it again.
		credentialsGridView.setAdapter(mAdapter);
		credentialsGridView.setExpanded(true);
		
		loadingInfoView.setLoadingStyle(R.style.profileLoadingInfoDescription);
		loadingInfoView.setErrorStyle(R.style.profileLoadingInfoError);
		loadingInfoView.setNoContentStyle(R.style.profileLoadingInfoNoContent);

		// animationUtil switches between the loading view and the grid, and the adapter reports
		// empty results to it.
		this.animationUtil = new LoadingAnimationUtil(loadingInfoView, credentialsGridView);
		this.mAdapter.setOnEmptyAdapterListener(animationUtil);
		this.mAdapter.setDataAddedListener(new CertificationEndlessAdapter.OnDataAddedListener() {

			@Override
			public void onLoad() {
				// After each data load, scrolls back to the top 300 ms later. The scroll is posted
				// on the container rather than run inside the callback.
				container.postDelayed(new Runnable() {

					@Override
					public void run() {
						scrollView.scrollTo(0, 0);
					}
				}, 300);

			}
		});

		animationUtil.startLoading();
		updateView();
		
		return v;
	}

	/**
	 * Needs the injected views, so it is called only from onCreateView or from setValues once
	 * getView is non-null.
	 */
	private void updateView() {

		if (mAdapter.getJobId() > 0 && mAdapter.getUserId() > 0) {
			credentialsGridView.setAdapter(mAdapter);
		}
		
		if (companyUserProfile != null) {
			currentCompanyItem.setTitle(companyUserProfile.getCompany().getName());
			currentAirportItem.setTitle(companyUserProfile.getAirport().getName());
			// For example, a city of Denver with state code CO gives the description "Denver, CO".
			currentAirportItem.setDescription(companyUserProfile.getAirport().getCity() + ", " + companyUserProfile.getAirport().getStateCode());

			// The logo URI joins the images base URL stored in preferences with the company's logo
			// path.
			Uri iconUri = BitmapCache.buildBitmapUri(PreferencesHelper.getAmazonImagesUrl(getActivity()), companyUserProfile.getCompany()
					.getLogoUri());
			Picasso.with(getActivity())
				.load(iconUri).placeholder(R.drawable.default_airline)
					.into(logoTarget = new Target() {
						
						@Override
						public void onPrepareLoad(Drawable placeholder) {}
						
						@Override
						public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
							currentCompanyItem.setIconBitmap(bitmap);
						}
						
						@Override
						public void onBitmapFailed(Drawable errorDrawable) {}
					});
		} else {
			// Without a profile, the tiles show "--" placeholders; no logo load is started, so the
			// icon stays as it was.
			currentCompanyItem.setTitle("--");
			currentAirportItem.setTitle("--");
			currentAirportItem.setDescription("");
		}
		currentCompanyItem.setDescription(getResources().getString(R.string.company_label));
		// The id tile always shows the stored userId, so "# 0" appears until an id has been set.
		cyririoNumberItem.setTitle("# " + userId);
	}
	
	
	/*
	 * UpdateableFragment implementation
	 */
	
	@Override
	public void setValues(Bundle extras) {
		
		// Keys missing from the bundle read as 0 for the ids and null for the profile. When they
		// are missing, the fields are still overwritten, but no reload happens.
		userId = extras.getInt(UserContact.EXTRA_ID);
		jobId = extras.getInt(UserJob.EXTRA_JOB);
		companyUserProfile = extras.getParcelable(UserContact.EXTRA_CONTACT);
		
		// reload only when both a user and a job are known
		if (userId > 0 && jobId > 0) {
			mAdapter.setJobId(jobId);
			mAdapter.setUserId(userId);
			mAdapter.reload();
			
			// Before onCreateView, getView is null; onCreateView calls updateView itself, so the
			// new values are shown then.
			if (getView() != null) {
				updateView();
			}
		}
	}
}
