/*
 * Shows a user's profile header (photo, name, job and level) and, when that user is the signed-in
 * one, drives changing the profile photo. Contact, level, job and airport come from arguments or
 * saved state, then a loader fetches the full profile and refreshes the header through update().
 * The photo change runs as a chain: a dialog offers camera or gallery, onActivityResult hands the
 * image to a background resize service, a ResizeEvent starts a square crop, a confirm dialog
 * starts the upload service, and UploadEvent or its Exception finishes the sequence. EventBus
 * delivers those events between onCreate and onDetach.
 */
package com.cyririo.android.profile.view;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.soundcloud.android.crop.Crop;
import com.cyririo.android.R;
import com.cyririo.android.CyriRioApplication;
import com.cyririo.android.contacts.model.CompanyUserContact;
import com.cyririo.android.contacts.model.UserContact;
import com.cyririo.android.errors.ApplicationException;
import com.cyririo.android.errors.AsyncRequestException;
import com.cyririo.android.errors.ClientErrorCodes;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.lead.mission.views.CustomToast;
import com.cyririo.android.login.model.GlobalUserService;
import com.cyririo.android.login.model.UserJob;
import com.cyririo.android.profile.model.Airport;
import com.cyririo.android.profile.model.CompanyUserProfile;
import com.cyririo.android.profile.model.controller.ProfileInfoLoader;
import com.cyririo.android.profile.ProfileActivity;
import com.cyririo.android.server.ProfileService;
import com.cyririo.android.server.ServiceResult;
import com.cyririo.android.services.BackgroundOperationService;
import com.cyririo.android.util.BitmapCache;
import com.cyririo.android.util.BitmapEncoderUtil;
import com.cyririo.android.util.BundleBuilder;
import com.cyririo.android.util.PermissionUtil;
import com.cyririo.android.util.PreferencesHelper;
import com.squareup.picasso.PicassoTools;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;

/**
 * The loader callbacks serve the single profile loader started in onActivityCreated and feed their
 * result into update().
 */
public class ProfileInfoFragment extends Fragment implements LoaderManager.LoaderCallbacks<CompanyUserProfile> {

	/**
	 * The view fields are package-visible so the generated injector can assign them; they are null
	 * before onCreateView and after onDestroy.
	 */
	@InjectView(R.id.profilePhoto)
	ImageView profile;
	@InjectView(R.id.profileEditIcon)
	ImageView editIcon;
	@InjectView(R.id.profileName)
	TextView name;
	@InjectView(R.id.profileJob)
	TextView jobText;;
	@InjectView(R.id.profileLevel)
	TextView levelText;;
	/**
	 * Profile state is filled by setValues from arguments, saved state or loaded data and written
	 * back in onSaveInstanceState. user must be set before onActivityCreated and onCreateView,
	 * which read it without a null check.
	 */
	private CompanyUserContact user;
	private int level;
	private String jobName;
	private Airport airport;
	public static final String EXTRA_LEVEL = ProfileInfoFragment.class
			.getName() + "extraLevel";
	public static final String EXTRA_PATH = ProfileInfoFragment.class
			.getSimpleName() + "extraPath";
	private static final int IMAGE_CAPTURE_REQUEST_CODE = 1;
	private static final int IMAGE_CROP_REQUEST_CODE = 6709;

	/**
	 * Optional callback, notified after each successful profile load; it may stay null.
	 */
	private ProfileInfoListener companyProfileListener;
    private View mainLayout;

	/**
	 * The arguments should carry UserContact.EXTRA_CONTACT, because onCreate copies them through
	 * setValues and the later steps read the contact unguarded.
	 */
	public static ProfileInfoFragment newInstance(Bundle args) {
		ProfileInfoFragment fragment = new ProfileInfoFragment();
		fragment.setArguments(args);
		return fragment;
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDetach, so resize and upload events reach the
        // onEventMainThread handlers only while the fragment is attached.
        EventBus.getDefault().register(this);

        // After recreation the saved state wins, so values loaded earlier survive a rotation
        // instead of reverting to the launch arguments.
        if (savedInstanceState == null) {
            setValues(getArguments());
        } else {
            setValues(savedInstanceState);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The loader uses id 3 and receives the contact's user id in its args bundle. After
        // recreation, initLoader reconnects to an existing loader with that id instead of creating
        // another.
        getLoaderManager().initLoader(
                3,
                new BundleBuilder().putInt(UserContact.EXTRA_ID, user.getUserId())
                        .build(), this);
    }

    @Override
	public void onSaveInstanceState(Bundle outState) {
		// Writes the same four keys that setValues reads, so a restore rebuilds the same state.
		outState.putParcelable(UserContact.EXTRA_CONTACT, user);
		outState.putInt(EXTRA_LEVEL, level);
		outState.putString(UserJob.EXTRA_JOB, jobName);
		outState.putParcelable("com.cyririo.android.profile.model.airport", airport);
		super.onSaveInstanceState(outState);
	}

    @Override
    public void onDetach() {
        super.onDetach();
        EventBus.getDefault().unregister(this);
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Views must be injected before updateView and setProfilePhoto, because both write to the
		// injected fields.
		this.mainLayout = inflater
				.inflate(R.layout.profile_data, container, false);
		ButterKnife.inject(this, this.mainLayout);
		updateView();
		setProfilePhoto();
		return this.mainLayout;
	}

	/**
	 * Only values that are present overwrite fields: a missing parcelable or string reads as null
	 * and a missing level reads as 0. A partial bundle, such as the one built in onLoadFinished
	 * with only contact and airport, therefore keeps the current level and job. A level of 0 or
	 * less counts as absent, so a stored level 4 stays 4 when lev is 0.
	 */
	private void setValues(Bundle savedInstanceState) {
		CompanyUserContact contact = savedInstanceState
				.getParcelable(UserContact.EXTRA_CONTACT);
		int lev = savedInstanceState.getInt(EXTRA_LEVEL);
		String jN = savedInstanceState.getString(UserJob.EXTRA_JOB);
		Airport port = savedInstanceState
				.getParcelable("com.cyririo.android.profile.model.airport");
		if (contact != null) {
			this.user = contact;
		}
		if (lev > 0) {
			level = lev;
		}
		if (jN != null) {
			this.jobName = jN;
		}
		if (port != null) {
			this.airport = port;
		}
	}

	private void updateView() {
        // Editing is offered only when the shown contact is the signed-in user, matched against
        // the user id kept in preferences.
        if (user.getUserId() == PreferencesHelper.getUserId(getActivity().getApplicationContext())) {
            toggleEdit(true);
		} else {
			toggleEdit(false);
		}

		// The name is written as the uppercase first name, a newline, then the uppercase last
		// name. A null or empty first name leaves the previous text in place.
		if (this.user.getFirstName() != null && this.user.getFirstName().length() > 0) {
			name.setText(user.getFirstName().toUpperCase() + "\n"
                    + user.getLastName().toUpperCase());
		}

		if (this.jobName != null) {
			jobText.setText(jobName);
		}
		// Builds "LEVEL n" and enlarges only the number. The span starts one past the label length
		// to skip the space: with a five-character label and level 7, the text is "LEVEL 7" and
		// the span covers index 6 to 7. Passing true makes AbsoluteSizeSpan read the size as
		// density-independent pixels.
		SpannableString str = new SpannableString(getString(R.string.level).toUpperCase()
				+ " " + String.valueOf(level));
		str.setSpan(
				new AbsoluteSizeSpan(
                        (int) getResources().getDimension(R.dimen.profileFontLarge), true),
				getString(R.string.level).length() + 1, str.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		levelText.setText(str);
	}

	/**
	 * The edit icon's visibility and both click listeners are switched together, so with editing
	 * off neither the photo nor the icon reacts to taps.
	 */
	public void toggleEdit(boolean doEdit) {
		if (doEdit) {
			this.editIcon.setVisibility(View.VISIBLE);
			this.profile.setOnClickListener(editProfileListener);
			this.editIcon.setOnClickListener(editProfileListener);
		} else {
			this.editIcon.setVisibility(View.GONE);
			this.profile.setOnClickListener(null);
			this.editIcon.setOnClickListener(null);
		}
	}

	/**
	 * Takes the bitmap currently shown in the photo view and passes it to
	 * PicassoTools.updateBitmap along with the portrait cache URI built from the user's photo key.
	 * The cast requires the view to hold a BitmapDrawable.
	 */
	public void cacheCurrentProfilePhoto() {
		PicassoTools.updateBitmap(
                BitmapCache.getPicassoInstance(getActivity()),
                BitmapCache.buildBitmapUri(BitmapCache.CacheType.Portrait, user.getAmazonPhoto()),
                ((BitmapDrawable) profile.getDrawable()).getBitmap());
	}

	public void setProfilePhoto() {
        // ProfileService does the loading, given the user's stored photo key and the target
        // ImageView.
        ProfileService.getInstance().setUserProfilePhoto(user.getAmazonPhoto(), profile);
	}

    @Override
    public void onDestroy() {
        super.onDestroy();
        ButterKnife.reset(this);
    }

    /**
     * Entry point for new data: values are merged through setValues, and the views refresh only
     * when the view exists. Otherwise onCreateView draws the merged values later.
     */
    public void update(Bundle bundle) {
		setValues(bundle);
		if (getView() != null) {
			updateView();
		}
	}

	/**
	 * Shared by the photo and the edit icon; toggleEdit attaches or detaches it.
	 */
	private View.OnClickListener editProfileListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			startEditPhotoSequence();
		}
	};

    @Override
    public Loader<CompanyUserProfile> onCreateLoader(int i, Bundle bundle) {
        // The user id comes from the args bundle passed to initLoader in onActivityCreated.
        Loader<CompanyUserProfile> result = new ProfileInfoLoader(
                getActivity(), bundle.getInt(UserContact.EXTRA_ID));
        return result;
    }

    @Override
    public void onLoadFinished(Loader<CompanyUserProfile> companyUserProfileLoader,
                               CompanyUserProfile companyUserProfile) {
        // On success, the loaded profile itself is stored as the contact together with its
        // airport. Level and job are absent from this bundle, so setValues keeps their current
        // values.
        if (companyUserProfile != null) {
            update(new BundleBuilder().putParcelable(UserContact.EXTRA_CONTACT, companyUserProfile)
                    .putParcelable("com.cyririo.android.profile.model.airport", companyUserProfile.getAirport())
                    .build());
            if (companyProfileListener != null) {
                companyProfileListener.onCompanyProfileLoaded(companyUserProfile);
            }
        } else {
            // A null result is treated as failure. The cast assumes the ProfileInfoLoader made in
            // onCreateLoader, and a null profile with no stored exception is silently ignored.
            ProfileInfoLoader loader = (ProfileInfoLoader) companyUserProfileLoader;
            AsyncRequestException exception = loader.getException();
            if (exception != null) {
                CyririoErrorHelper.handleError(getActivity(), exception);
            }
        }
    }

    private void startEditPhotoSequence() {
        // Any dialog already shown under the "dialog" tag is removed in the same transaction
        // before the new one is shown. The transaction goes on the back stack, so Back pops it.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag(
                "dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        ChangeProfilePhotoDialog changePhotoDialog = ChangeProfilePhotoDialog
                .newInstance(user.getUserId());
        changePhotoDialog
                .setListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(
                            DialogInterface dialog,
                            int which) {
                        switch (which) {
                            // take a photo
                            case 1:


                                // Capture needs both camera and storage permissions. If either is
                                // missing, PermissionUtil handles the request and no capture
                                // starts at this point.
                                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                                        ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                    dispatchTakePictureIntent();
                                } else {
                                    PermissionUtil.handleRequestCameraAndStoragePermission(
                                            ProfileInfoFragment.this, mainLayout, R.string.permissions_description);
                                }
                                break;
                            // choose from device
                            case 2:
                                // The picker result returns to this fragment's onActivityResult
                                // under Crop.REQUEST_PICK.
                                Crop.pickImage(getActivity(), ProfileInfoFragment.this);
                                break;
                        }
                    }
                });
        ft.remove(changePhotoDialog);
        if (!changePhotoDialog.isAdded()) {
            changePhotoDialog.show(ft, "dialog");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Case 1 captures only when every result is granted. Cases 2 and 5 each check one granted
        // permission and then the other one through checkGrantedPermission, and case 5 also
        // reaches super.
        switch (requestCode) {
            case 1:
                if (PermissionUtil.verifyPermissions(grantResults)) {
                    dispatchTakePictureIntent();
                } else {
                    Toast.makeText(getActivity(), "Permission denied", Toast.LENGTH_LONG).show();
                }
                break;
            case 2:
                checkGrantedPermission(grantResults, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        R.string.permission_camera, 2);
                break;
            case 5:
                checkGrantedPermission(grantResults, Manifest.permission.CAMERA,
                        R.string.permission_storage, 5);
                // falls through
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Reads only the first grant result; an empty grantResults counts as denied. Once granted, the
     * other permission is checked: capture starts if it is already held, otherwise it is requested
     * with a rationale.
     */
    private void checkGrantedPermission(int[] grantResults, String permission, int stringId,
                                        int requestCode) {
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(getActivity(), "Permission denied", Toast.LENGTH_LONG).show();
        } else {
            if (ActivityCompat.checkSelfPermission(getActivity(),
                    permission) == PackageManager.PERMISSION_GRANTED) {
                dispatchTakePictureIntent();
            } else {
                PermissionUtil.shouldRequestRationalPermissionFragment(
                        ProfileInfoFragment.this, mainLayout, stringId,
                        permission, requestCode);
            }
        }
    }

    private File createImageFile() throws IOException {
        File storageDir;
        // Uses the external cache directory when external storage is mounted, otherwise the
        // internal cache. The fixed file name means each capture overwrites the previous temporary
        // photo.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            storageDir = CyriRioApplication.getInstance().getApplicationContext().getExternalCacheDir();
        } else {
            storageDir = CyriRioApplication.getInstance().getApplicationContext().getCacheDir();
        }
        File image = new File(storageDir,"tempportrait.jpg");
        return image;
    }

    private void dispatchTakePictureIntent() {
        // If no app can handle the capture intent, nothing happens and no message is shown. If
        // creating the file fails, the error is logged and shown as a toast, and the intent is not
        // started.
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                CyririoErrorHelper.logException("Couldn't create temporary file", ex);
                Toast.makeText(getActivity(), "Couldn't create temporary file",
                        Toast.LENGTH_SHORT).show();
            }
            if (photoFile != null) {
                // With EXTRA_OUTPUT the camera writes the full-size photo to this file URI instead
                // of returning a thumbnail in the result data.
                takePictureIntent.putExtra(
                        MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                startActivityForResult(takePictureIntent, IMAGE_CAPTURE_REQUEST_CODE);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results are handled; cancelled results of any request are dropped here.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case IMAGE_CAPTURE_REQUEST_CODE:
                    // The photo is read back from the path given by
                    // ChangeProfilePhotoDialog.getTempImagePath(). If that file is missing, an
                    // error toast is shown instead of resizing.
                    String imagePath = ChangeProfilePhotoDialog.getTempImagePath();
                    File imageFile = new File(imagePath);
                    if (imageFile.exists()) {
                        resizePhoto(Uri.fromFile(imageFile));
                    } else {
                        CustomToast
                                .makeText(getActivity(), "File error",
                                        "Couldn't open the photo file",
                                        Toast.LENGTH_SHORT).show();
                    }
                    break;
                case Crop.REQUEST_PICK:
                    // A gallery pick passes the selected URI straight to the resize step.
                    resizePhoto(data.getData());
                    break;
                case IMAGE_CROP_REQUEST_CODE:
                    handleCrop(resultCode, data);
                    break;
            }
        }
    }

    /**
     * Resizing runs in BackgroundOperationService: the intent carries the source URI and a new
     * JPEG temp path under EXTRA_PATH. An IOException while creating that path is logged and shown
     * as a CouldntCreateFile error, and no service starts.
     */
    private void resizePhoto(Uri data) {
        try {
            getActivity().startService(
                    BackgroundOperationService.createIntent(
                            getActivity(),
                            BackgroundOperationService.BackgroundOperationType.ResizePhoto,
                            new BundleBuilder().putParcelable(
                                    BackgroundOperationService.EXTRA_OPERATION_DATA,
                                    data).putString(EXTRA_PATH,
                                    BitmapEncoderUtil.getTempImagePath(
                                            Bitmap.CompressFormat.JPEG))
                                    .build(), true));
        } catch (IOException e) {
            CyririoErrorHelper.logExceptionAndDisplayClientErrorToast(e, getActivity(),
                    ClientErrorCodes.ClientError.CouldntCreateFile);
        }
    }

    /**
     * Writes the square crop to a fixed cropped.jpg in the external cache, overwriting any earlier
     * crop. Passing this fragment sends the result to its onActivityResult.
     */
    private void beginCrop(Uri source) {
        Uri dest = Uri.fromFile(new File(getActivity().getExternalCacheDir(),
                "cropped.jpg"));
        Crop.of(source, dest).asSquare().start(
                getActivity().getApplicationContext(), this);
    }

    private void handleCrop(int resultCode, final Intent result) {
        // On positive confirmation, the cropped image is shown at once and the upload service
        // starts with the cropped file path, the user id and the current photo key. On negative
        // nothing changes and the old photo stays.
        if (resultCode == Activity.RESULT_OK) {
            final Uri croppedUri = Crop.getOutput(result);
            showConfirmDialog(croppedUri,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    profile.setImageURI(croppedUri);
                                    Intent intent = BackgroundOperationService
                                            .createIntent(
                                                    getActivity()
                                                            .getApplicationContext(),
                                                    BackgroundOperationService.BackgroundOperationType.UpdateProfilePhoto,
                                                    new BundleBuilder()
                                                            .putString(
                                                                    ProfileActivity.EXTRA_PATH,
                                                                    croppedUri
                                                                            .getPath())
                                                            .putInt(UserContact.EXTRA_ID,
                                                                    user.getUserId())
                                                            .putString(
                                                                    UserContact.EXTRA_AMAZON_PHOTO,
                                                                    user.getAmazonPhoto())
                                                            .build(), true);

                                    getActivity().startService(intent);
                                    Toast.makeText(
                                            getActivity(),
                                            getString(R.string.profile_photo_upload_progress),
                                            Toast.LENGTH_SHORT).show();
                                    break;
                            }
                        }
                    });
        } else if (resultCode == Crop.RESULT_ERROR) {
            Toast.makeText(getActivity(), Crop.getError(result).getMessage(),
                    Toast.LENGTH_SHORT).show();
        }
    }

    private void showConfirmDialog(Uri bitmapUri,
                                   DialogInterface.OnClickListener listener) {
        // Each call shows a new confirm dialog under the "confirmPhoto" tag; the given listener
        // decides what each button does.
        ConfirmPhotoDialogFragment fragment = ConfirmPhotoDialogFragment
                .newInstance();
        fragment.setBitmapUri(bitmapUri);
        fragment.setDialogListener(listener);
        fragment.show(getFragmentManager(), "confirmPhoto");
    }

    /**
     * Pass null to stop notifications; onLoadFinished checks for null before calling.
     */
    public void setCompanyProfileListener(ProfileInfoListener companyProfileListener) {
        this.companyProfileListener = companyProfileListener;
    }

    /**
     * Nothing needs releasing, since the fragment keeps only the values that update() copied out
     * of the loaded profile.
     */
    @Override
    public void onLoaderReset(Loader<CompanyUserProfile> loader) {

    }

    /**
     * Carries the upload service result; the handler below acts only when the result reports
     * success.
     */
    public static class UploadEvent {

		private ServiceResult result;

		public UploadEvent(ServiceResult result) {
			this.result = result;
		}

		public ServiceResult getResult() {
			return this.result;
		}

		public static class Exception extends AsyncRequestException {
			public Exception(Throwable e) {
				super(e);
			}
		}

	}

	/**
	 * Carries the URI of a resized photo, which the handler below starts cropping. The nested
	 * Exception's error string selects the client error that is shown.
	 */
	public static class ResizeEvent {

		public Uri uri;

		public ResizeEvent(Uri uri) {
			this.uri = uri;
		}

		public static class Exception extends ApplicationException {
			public Exception(String message) {
				super(message);
			}

			public Exception(String message, String errorString) {
				super(message, errorString);
			}

			public Exception(Throwable cause) {
				super(cause);
			}

			public Exception(String message, Throwable cause) {
				super(message, cause);
			}
		}

	}

	/**
	 * EventBus calls onEventMainThread methods on the main thread, which lets these handlers touch
	 * views; it dispatches to them by the event's type.
	 */
	public void onEventMainThread(ResizeEvent resizeEvent) {
		beginCrop(resizeEvent.uri);
	}

	public void onEventMainThread(ResizeEvent.Exception e) {
		// Unknown is the default; only the CouldntCreateFile error string maps to a specific
		// client error.
		ClientErrorCodes.ClientError error = ClientErrorCodes.ClientError.Unknown;
		if (ApplicationException.CouldntCreateFile.equals(e
				.getErrorString())) {
			error = ClientErrorCodes.ClientError.CouldntCreateFile;
		}
        CyririoErrorHelper.logExceptionAndDisplayClientErrorToast(e, getActivity(), error);
    }

	public void onEventMainThread(UploadEvent uploadEvent) {
		// On success, the displayed cropped photo is cached and GlobalUserService is flagged to
		// refresh the profile photo. A result that is not a success shows nothing.
		if (uploadEvent.getResult().isSuccess()) {
			this.cacheCurrentProfilePhoto();
            GlobalUserService.getInstance().setShouldRefreshProfilePhoto(true);
			Toast.makeText(getActivity(),
					getString(R.string.profile_photo_update_success),
					Toast.LENGTH_SHORT).show();
		}
	}

	public void onEventMainThread(UploadEvent.Exception e) {
		// Undoes the image set early in handleCrop by reloading the stored photo from the images
		// URL plus the user's photo key. The portrait drawable serves as both placeholder and
		// error image, and then the failure is reported.
		String pictureUrl = PreferencesHelper
                .getAmazonImagesUrl(getActivity());
		Uri bitmapCacheUri = BitmapCache.buildBitmapUri(pictureUrl,
				this.user.getAmazonPhoto());
		BitmapCache.getPicassoInstance(getActivity())
                .load(bitmapCacheUri)
                .error(R.drawable.portrait)
                .placeholder(R.drawable.portrait).into(profile);
		Toast.makeText(getActivity(),
				getString(R.string.profile_photo_update_failed),
				Toast.LENGTH_SHORT).show();
		CyririoErrorHelper.handleError(getActivity(), e);
	}

	/**
	 * Implemented by the host to receive each successfully loaded profile.
	 */
	public interface ProfileInfoListener {
		void onCompanyProfileLoaded(CompanyUserProfile profile);
	}

}
