/*
 * First screen of the app: it either resets the app locale to the system locale and relaunches
 * itself, or shows a spinner and walks through startup. Startup asks for location, phone-state and
 * storage permissions and for a battery-optimization exemption, then stores the device phone
 * number. It then writes the server URLs, with defaults, into preferences and runs the database
 * loader. When the loader finishes, the installed version is checked against the server, and
 * start() routes the user to login, the audit screen or the newsfeed based on the stored token and
 * the user's jobs. permissionsRequested makes this chain run once per activity instance, even
 * though onCreate and onResume both enter it.
 */
package com.cyririo.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;

import com.cyririo.android.auditor.NewAuditActivity;
import com.cyririo.android.cache.controller.WakeServiceController;
import com.cyririo.android.contacts.model.UserContact;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.login.LoginActivity;
import com.cyririo.android.login.model.GlobalUserService;
import com.cyririo.android.login.model.Job;
import com.cyririo.android.login.model.UserRight;
import com.cyririo.android.newsfeed.redesign.NewsfeedRedesignActivity;
import com.cyririo.android.offline.CreateDatabaseLoader;
import com.cyririo.android.offline.LoadingSource;
import com.cyririo.android.retrofitservices.CompanyServiceRetrofit;
import com.cyririo.android.retrofitservices.ConfigurationServiceRetrofit;
import com.cyririo.android.server.ConfigurationService;
import com.cyririo.android.server.ServiceResult;
import com.cyririo.android.server.UserService;
import com.cyririo.android.services.BackgroundOperationService;
import com.cyririo.android.util.Log;
import com.cyririo.android.util.LoginUtils;
import com.cyririo.android.util.PermissionUtil;
import com.cyririo.android.util.PreferencesHelper;

import java.util.Date;
import java.util.List;
import java.util.Locale;

public class InitialUploadActivity extends FragmentActivity {

	/**
	 * Intent extra key; when it is present and true, onCreate restores the system locale and
	 * relaunches this activity without the extra.
	 */
	public static final String RESET_LANGUAGE = "resetLanguage";
	private static final String TAG = InitialUploadActivity.class.getName();

	/**
	 * Built by createDatabaseLoader for loader id 1; its onLoadFinished is what moves startup on
	 * to the version check.
	 */
	private LoaderManager.LoaderCallbacks<Object> databaseLoaderCallbacks;
	private View mainView;
	private ImageView loadingAnimation;
	/**
	 * Set on the first requestPermissions call and never cleared here, so later onResume calls
	 * return early.
	 */
	private boolean permissionsRequested;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		if (getIntent().hasExtra(RESET_LANGUAGE)
				&& getIntent().getBooleanExtra(RESET_LANGUAGE, false)) {
			
			// Resources.getSystem() reads the device configuration, not this app's possibly
			// overridden one, so this restores the device language and country.
			setNewLocale(Resources.getSystem().getConfiguration().locale.getLanguage(), Resources.getSystem().getConfiguration().locale.getCountry());

			// Calling finish() inside onCreate makes the system skip onStart and onResume, so the
			// views left unset in this branch are never touched; the relaunched instance has no
			// extra and takes the else branch.
			finish();

			startActivity(new Intent(this, InitialUploadActivity.class));
		} else {
			setContentView(R.layout.initial);
			mainView = findViewById(R.id.LinearLayout1);
			loadingAnimation = (ImageView) findViewById(R.id.loadingAnimation);
			requestPermissions();
		}
	}

	/**
	 * Called from onCreate and from every onResume, but runs only once per activity instance.
	 */
	private void requestPermissions() {
		if (permissionsRequested)
			return;
		permissionsRequested = true;
		// The battery-optimization prompt is launched before the permission check, so it can
		// appear even when permissions still have to be requested.
		checkBackgroundPermission();
		if (ActivityCompat.checkSelfPermission(this,
				android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				&& ActivityCompat.checkSelfPermission(this,
						android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
				&& ActivityCompat.checkSelfPermission(this,
						android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			
			// The stored number and its source are cleared first, so a number saved by an earlier
			// run does not survive if the lookup below finds nothing.
			PreferencesHelper.setPhoneNumber(this, null);
			PreferencesHelper.setPhoneNumberSource(this, LoginActivity.PhoneNumberSource.Unknown);
			String phoneNumber = getPhoneNumber();
			if (phoneNumber != null && phoneNumber.length() >= 1) {
				PreferencesHelper.setPhoneNumber(this, phoneNumber);
				PreferencesHelper.setPhoneNumberSource(this, LoginActivity.PhoneNumberSource.Device);
			}
			else{
				// With no usable number, the device id is handed to BackgroundOperationService as
				// operation data; nothing is started when getDeviceId returns null.
				TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
				String IMEI = telephonyManager.getDeviceId();
				if(IMEI!=null){
				    Bundle info = new Bundle();
				    info.putString(BackgroundOperationService.EXTRA_OPERATION_DATA, IMEI);
					startService(BackgroundOperationService.createIntent(getApplicationContext(), BackgroundOperationService.BackgroundOperationType.GetPhoneForImei, info , true));
				}
			}
			
			initializeData();
		} 
		else {
			// The request and its rationale are delegated to PermissionUtil; the outcome comes
			// back through onRequestPermissionsResult, which calls initializeData on success.
			PermissionUtil.handlePermissionRequestsPhoneStateLocation(this,mainView , R.string.permissions_description);
		}
	}

	/**
	 * On API 23+ it opens the system dialog asking to exempt this package from battery
	 * optimization, using request code 7; onActivityResult only forwards to super, so the user's
	 * answer is not acted on.
	 */
	private void checkBackgroundPermission() {
		// only ask if API 23+
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			return;

		final Intent intent = new Intent();
		final String packageName = this.getPackageName();
		PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
		if (pm != null && !pm.isIgnoringBatteryOptimizations(packageName)) {

			intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
			intent.setData(Uri.parse("package:" + packageName));
			startActivityForResult(intent, 7);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

		// Any denied result shows a toast, opens this app's settings page and closes the activity.
		// The request codes below each re-check two named permissions through
		// checkGrantedPermission, while code 0 starts initialization directly.
		if (PermissionUtil.verifyPermissions(grantResults)) {
			switch (requestCode) {
				case 5:
					checkGrantedPermission(grantResults, android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.READ_PHONE_STATE);
					break;
				case 3:
					checkGrantedPermission(grantResults, android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
					break;
				case 4:
					checkGrantedPermission(grantResults, android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_PHONE_STATE);
					break;
				case 0:
					initializeData();
					checkBackgroundPermission();
					break;
				default:
					super.onRequestPermissionsResult(requestCode, permissions, grantResults);
					break;
			}
		} else {
			Toast.makeText(this, "Please grant Cyririo permissions in order to use the application.", Toast.LENGTH_LONG).show();
			startSettingsActivity();
			finish();
		}
	}
	
	/**
	 * Proceeds only if the first grant result is granted and both named permissions are held right
	 * now. For example, code 3 with grantResults[0] granted but storage still denied leads to the
	 * toast, the settings page and finish().
	 */
	private void checkGrantedPermission(int[] grantResults, String permission1, String permission2)
	{
		if (grantResults[0] == PackageManager.PERMISSION_GRANTED
				&& ActivityCompat.checkSelfPermission(this,
						permission1) == PackageManager.PERMISSION_GRANTED
				&& ActivityCompat.checkSelfPermission(this,
						permission2) == PackageManager.PERMISSION_GRANTED) {
			initializeData();
			checkBackgroundPermission();
		}
		else{
			Toast.makeText(this, "Please grant Cyririo permissions in order to use the application.", Toast.LENGTH_LONG).show();
			startSettingsActivity();
			finish();
		}
	}
	
	private String getPhoneNumber() {
		TelephonyManager tMgr =(TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		//first try using the old way
		if(tMgr.getLine1Number() != null && tMgr.getLine1Number().matches(LoginActivity.PHONE_VALIDATION_REGEX)){
			return tMgr.getLine1Number();
		}
		//or the new way, if available
		else if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			SubscriptionManager subManager = SubscriptionManager.from(getApplicationContext());
			List<SubscriptionInfo> subInfoList = subManager.getActiveSubscriptionInfoList();
			if (subInfoList!=null && !subInfoList.isEmpty()) {
				for (int i = 0; i < subInfoList.size(); i++) {
					SubscriptionInfo subscriptionInfo = subInfoList.get(i);
					if(subscriptionInfo.getNumber() != null && subscriptionInfo.getNumber().matches(LoginActivity.PHONE_VALIDATION_REGEX)) {
						return subscriptionInfo.getNumber();
					}
				}
			}
		}
		return null;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);		
	}
	
	/**
	 * Opens the system application-details screen for this package, where the user can grant the
	 * denied permissions by hand.
	 */
	private void startSettingsActivity() {
		Intent i = new Intent();
		i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		i.setData(Uri.fromParts("package", getPackageName(), null));
		startActivity(i);
	}

	/**
	 * URLs are written before the loader runs, so that the code started after loading reads the
	 * filled-in values. restartLoader forces a fresh database load even if loader 1 already exists
	 * from an earlier call.
	 */
	private void initializeData() {
		setUpServerUrls();
		createDatabaseLoader();
		// Initialize or restart the database, wait until done
		getSupportLoaderManager().restartLoader(1,
				null, databaseLoaderCallbacks);
	}

	private void createDatabaseLoader() {
		databaseLoaderCallbacks = new LoaderManager.LoaderCallbacks<Object>() {

			@Override
			public Loader<Object> onCreateLoader(int id, Bundle args) {
				// Only id 1 is served; any other id gets no loader.
				if (id == 1) {
					Loader<Object> loader = new CreateDatabaseLoader(
							getBaseContext());
					return loader;
				}
				return null;
			}

			@Override
			public void onLoadFinished(Loader<Object> loader, Object data) {
				verifyVersionNumber();
			}

			@Override
			public void onLoaderReset(Loader<Object> loader) {

			}
		};

		getSupportLoaderManager().initLoader(1,
				null, databaseLoaderCallbacks);

	}

	/**
	 * Each URL comes from default preferences or PreferencesHelper, and a null or empty value
	 * falls back to the matching string resource. The environment defaults to "Production". Every
	 * value is then written back through PreferencesHelper, where start() and later screens read
	 * it.
	 */
	private void setUpServerUrls() {

		Log.d(TAG, "setUpServerUrls");

		SharedPreferences defaultPreferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		String serverUrl = defaultPreferences.getString(
				getString(R.string.server_url_key), null);
		String firebaseUrl = defaultPreferences.getString(
				getString(R.string.firebase_url_key), null);
		String observationUrl = defaultPreferences.getString(
				getString(R.string.observation_url_key), null);
		String channelUrl = PreferencesHelper.getChannelUrl(this);
		String matterMostUrl = PreferencesHelper.getMatterMostUrl(this);
		String environment = PreferencesHelper.getEnvironment(this);

		String amazonUrl = defaultPreferences.getString(
				getString(R.string.amazon_images_url_key), null);

		defaultPreferences.getString(
				getString(R.string.tracking_url_key), null);

		// TextUtils.isEmpty treats null and "" alike, so a blank saved URL is also replaced by the
		// default.
		if (TextUtils.isEmpty(serverUrl)) {
			serverUrl = getString(R.string.server_url);
		}

		if (TextUtils.isEmpty(firebaseUrl)) {
			firebaseUrl = getString(R.string.firebase_url);
		}

		if (TextUtils.isEmpty(amazonUrl)) {
			amazonUrl = getString(R.string.amazon_images_url);
		}

		if (TextUtils.isEmpty(observationUrl)) {
			observationUrl = getString(R.string.observation_url);
		}

		if (TextUtils.isEmpty(channelUrl)) {
			channelUrl = getString(R.string.channel_url);
		}
		if (TextUtils.isEmpty(matterMostUrl)) {
			matterMostUrl = getString(R.string.mattermost_url);
		}

		if (TextUtils.isEmpty(environment)) {
			environment = "Production";
		}

		PreferencesHelper.setServerURL(this, serverUrl);
		PreferencesHelper.setFirebaseURL(this, firebaseUrl);
		PreferencesHelper.setAmazonImagesUrl(this, amazonUrl);
		PreferencesHelper.setObservationURL(this, observationUrl);
		PreferencesHelper.setChannelUrl(this, channelUrl);
		PreferencesHelper.setMatterMostUrl(this, matterMostUrl);
		PreferencesHelper.setEnvironment(getApplicationContext(), environment);

	}

	@Override
	protected void onStart() {
		// load visible progress icon
		super.onStart();

		// The spinner is shown on each start; the version dialogs below hide it and the "no
		// thanks" button shows it again.
		loadingAnimation.setVisibility(View.VISIBLE);
		Animation animation = AnimationUtils.loadAnimation(this,
				R.anim.rotation);
		loadingAnimation.startAnimation(animation);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Registers this activity as current; handleJobResult later reads getCurrentActivity to
		// decide whether to open the newsfeed.
		CyriRioApplication.getInstance().setCurrentActivity(this);
		
		requestPermissions();

	}

	/**
	 * Sends the installed versionCode and the ANDROID_ID to the server and branches on the reply.
	 * With versionCode 40: minVersion 42 blocks with a store dialog; minVersion 38 and newVersion
	 * 45 offer an optional update; minVersion 38 and newVersion 40 go straight to start().
	 */
	private void verifyVersionNumber() {
		try {
			final int versionCode = getPackageManager().getPackageInfo(
					getPackageName(), 0).versionCode;

			UserService.getInstance().getMinimumSupportedVersion(
					new UserService.Callback() {
						@Override
						public void onMinimumVersionNumberResult(
								int newVersion, int minVersion,
								Throwable cause) {
							super.onMinimumVersionNumberResult(newVersion,
									minVersion, cause);

							Log.d(TAG, "Version check: minimum is "
									+ minVersion + ", having " + versionCode);

							// A minVersion of -1 means the check failed; the failure is logged (a
							// generic exception when cause is null) and startup continues.
							if (minVersion == -1) {
								if (cause != null) {
									CyririoErrorHelper.logException(cause);
								} else {
									CyririoErrorHelper.logException(new Exception(
											"Failed to get supported version due to an unknown error"));
								}
								start();
							} else if (minVersion > versionCode) {
								loadingAnimation.clearAnimation();
								loadingAnimation.setVisibility(View.INVISIBLE);

								AlertDialog.Builder alert = new AlertDialog.Builder(
										InitialUploadActivity.this);
								// A non-cancelable dialog whose only button opens the store, so
								// start() is not reached from this branch.
								alert.setCancelable(false);
								alert.setMessage(R.string.version_not_supported);

								alert.setPositiveButton(
										getString(R.string.version_not_supported_update),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int whichButton) {

												dialog.dismiss();

												final Intent marketIntent = new Intent(
														Intent.ACTION_VIEW);
												marketIntent
														.setData(Uri
																.parse("market://details?id="
																		+ getApplicationInfo().packageName));

												startActivity(marketIntent);
											}
										});

								alert.create().show();

							} else {
								if (newVersion > versionCode) {
									// show dialog but have option to continue later
									loadingAnimation.clearAnimation();
									loadingAnimation
											.setVisibility(View.INVISIBLE);
									new AlertDialog.Builder(
											InitialUploadActivity.this)
											.setTitle(
													getString(R.string.newest_version_dialog_title))
											.setMessage(
													getString(R.string.newest_version_dialog_message))
											.setPositiveButton(
													getString(R.string.newest_version_dialog_install),
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(
																DialogInterface dialog,
																int whichButton) {
															dialog.dismiss();
															final Intent marketIntent = new Intent(
																	Intent.ACTION_VIEW);
															marketIntent
																	.setData(Uri
																			.parse("market://details?id="
																					+ getApplicationInfo().packageName));

															startActivity(marketIntent);
														}
													})
											.setNegativeButton(
													getString(R.string.newest_version_dialog_no_thanks),
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(
																DialogInterface dialog,
																int whichButton) {

															// Declining the update restores the spinner and
															// continues startup as if no newer version existed.
															dialog.dismiss();
															loadingAnimation
																	.setVisibility(View.VISIBLE);
															Animation animation = AnimationUtils
																	.loadAnimation(
																			getApplicationContext(),
																			R.anim.rotation);
															loadingAnimation
																	.startAnimation(animation);
															start();
														}
													}).create().show();
								} else {
									start();
								}
							}
						}

					}, versionCode,
					Settings.Secure.getString(getContentResolver(),
							Settings.Secure.ANDROID_ID));
		} catch (PackageManager.NameNotFoundException e) {
			// Reading this app's own package info failed; it is logged and startup continues
			// without a version check.
			CyririoErrorHelper.logException(e);
			start();
		}
	}

	/**
	 * Routes to LoginActivity when no server URL is set, when the user is not marked logged in or
	 * the token is empty, or when credentials must be changed. Otherwise it checks the token with
	 * the server before loading the session data.
	 */
	private void start() {
		// fall back to the login screen when the server URL is not set
		if (PreferencesHelper.getServerURL(this) != null) {
			// check if login data is valid ?
			String tokenString = PreferencesHelper.getToken(this);
			if (PreferencesHelper.getLoggedIn(this)
					&& (!TextUtils.isEmpty(tokenString))) {

				// not null, valid:
				GlobalUserService.getInstance().setMe(
						UserContact.getCurrent(this));

				// The team-lead flag is reset to false at each session start.
				PreferencesHelper.setUserIsTeamLead(this, false);

				
				
				// Checked before the token request, so this case goes to login without a network
				// call.
				if (PreferencesHelper.getMustChangeCredentials(getApplicationContext())) {
					startActivity(new Intent(InitialUploadActivity.this,
							LoginActivity.class));
					return;
				}

				UserService.getInstance().checkTokenLoggedIn(new UserService.Callback() {

					@Override
					public void onCheckedLoggedIn(ServiceResult result,
													Throwable cause) {
						if (result != null) {
							// A valid token runs the picture-cache refresh and airport detection
							// at once and also schedules both as alarms. It then starts loading
							// airports, airlines, settings, task types and job details, clears the
							// data-cleared flag and stamps the last activity time in epoch
							// milliseconds. The user's jobs are loaded last, and their result
							// decides the next screen.
							if (result.isSuccess()) {

								// success

								// Force run WakeService
								WakeServiceController
										.executeOperation(
												getApplicationContext(),
												WakeServiceController.Operation.RefreshPictureCache);
								WakeServiceController.setAlarm(
										getApplicationContext(),
										WakeServiceController.Operation.RefreshPictureCache);
								WakeServiceController.setAlarm(
										getApplicationContext(),
										WakeServiceController.Operation.DetectCurrentAirport);
								WakeServiceController
										.executeOperation(
												getApplicationContext(),
												WakeServiceController.Operation.DetectCurrentAirport);

								GlobalUserService.getInstance()
										.setPendingCheckAwards(true);

								GlobalUserService.getInstance().loadAirports(null, LoadingSource.ServerWithDbFallback);
								GlobalUserService.getInstance().loadAirlines(null, LoadingSource.ServerWithDbFallback);
								GlobalUserService.getInstance().loadFavoriteAirlines(LoadingSource.Prefs);
								
								ConfigurationServiceRetrofit.getInstance().loadAppearanceSettings();
								ConfigurationService.getInstance().refreshTaskTypes();
								CompanyServiceRetrofit.getInstance().loadJobDetails();

								PreferencesHelper.setDataCleared(
										getApplicationContext(), false);
								PreferencesHelper.setLastActivityDate(
										getApplicationContext(), (new Date())
												.getTime());
								
								GlobalUserService.getInstance().loadUserJobs(new GlobalUserService.OnLoadListener() {
									@Override
									public void onLoadResult(Boolean result) {
										handleJobResult(result);
									}
								}, LoadingSource.ServerWithDbFallback);

							} else {
								// user is not logged in anymore
								PreferencesHelper
										.resetUserValues(InitialUploadActivity.this);
								startActivity(new Intent(
										InitialUploadActivity.this,
										LoginActivity.class));
							}
						} else {
							// A null result means the check itself failed; the cause is logged,
							// its message is shown, and the user is sent to login.
							CyririoErrorHelper.logException("CheckLogin", null,
									cause);

							Toast.makeText(InitialUploadActivity.this,
									cause.getMessage(), Toast.LENGTH_SHORT)
									.show();

							startActivity(new Intent(InitialUploadActivity.this,
									LoginActivity.class));
						}
					}
				}, tokenString);

			} else {
				startActivity(new Intent(this, LoginActivity.class));
				return;
			}
		} else {
			Toast.makeText(this, "Please set the server URL", Toast.LENGTH_SHORT)
					.show();
			startActivity(new Intent(this, LoginActivity.class));
			return;
		}
	}

	/**
	 * On success, LoginUtils.login() runs first. A flight attendant with a job has its id stored
	 * and goes to NewAuditActivity. A flight attendant without a job, or another user while a
	 * current activity is registered, goes to the newsfeed. On failure only a toast is shown, and
	 * this activity stays open with its spinner.
	 */
	private void handleJobResult(Boolean result){
		if (result) {

			LoginUtils.login();

			if(GlobalUserService.getInstance().hasRole(UserRight.Name.FlightAttendant))
			{
				Job job = GlobalUserService.getInstance().getJobForRole(UserRight.Name.FlightAttendant);
				if(job != null)
				{
					PreferencesHelper.setCurrentJobId(getApplicationContext(),job.getId());
					startActivity(new Intent(this, NewAuditActivity.class));
					finish();
				}
				else
				{
					Intent i = new Intent(this, NewsfeedRedesignActivity.class);
					// NEW_TASK with CLEAR_TASK removes the existing back stack, so Back from the
					// newsfeed cannot return here.
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(i);
					finish();
				}
			}
			else
			{
				if (CyriRioApplication.getInstance().getCurrentActivity() != null)
				{
					Intent i = new Intent(this, NewsfeedRedesignActivity.class);
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(i);
					finish();
				}
				else{
					// With no registered current activity, this screen closes without opening the
					// newsfeed.
					finish();
				}
			}
			
		} else {
			// failed
			Toast.makeText(getApplicationContext(),
					"Couldn't download job data", Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * Saves the language under the prefUserLanguage key and the country under
	 * PreferencesHelper.COUNTRY. It then sets the JVM default locale and updates the base
	 * context's resource configuration. commit() writes synchronously, so the values are stored
	 * before onCreate finishes and relaunches the activity.
	 */
	protected void setNewLocale(String language, String country) {
		SharedPreferences preferenceManager = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = preferenceManager.edit();
		String prefUserLanguage = getResources().getString(R.string.prefUserLanguage);
		editor.putString(prefUserLanguage, language);
		editor.putString(PreferencesHelper.COUNTRY, country);
		editor.commit();
		Locale myLocale = new Locale(language, country);
		Locale.setDefault(myLocale);
		Configuration config = getBaseContext().getResources()
				.getConfiguration();
		config.locale = myLocale;
		getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
	}
}
