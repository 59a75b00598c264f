/*
 * Lets the user describe one other item of a category on the current mission and submit it, either
 * as a new item or as an edit of an existing one. onCreateView resolves the category, builds the
 * views, then either restores saved state or asks BackgroundOperationService for the aircraft's
 * item locations. The asynchronous result feeds loadAvailablePropertyValuesForDisplay, which
 * builds the row, seat and item-type dialogs. The dialogs, checkSubmitEnabled and the submit
 * listener all share the selection fields (selectedRow, selectedSeat, selectedItemType). On
 * submit, fillOtherItemPropertyValues turns the selections and text into name/value pairs that are
 * sent straight to the service, handed to AcceptPhoto, or sent as an update before
 * MissionOtherRecoveryActivity opens.
 */
package com.cyririo.android.jobapps.missions;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyririo.android.NotifiedFragment;
import com.cyririo.android.R;
import com.cyririo.android.CyriRioApplication;
import com.cyririo.android.errors.AsyncRequestException;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.jobapps.missions.model.MissionOtherClassFeatureSet;
import com.cyririo.android.jobapps.missions.model.MissionOtherLocationRowItem;
import com.cyririo.android.jobapps.view.CustomAlertDialogAdapter;
import com.cyririo.android.jobapps.view.CustomAlertDialogCreator;
import com.cyririo.android.missions.model.AirplaneItemLocation;
import com.cyririo.android.missions.model.ItemTypes;
import com.cyririo.android.missions.model.Mission;
import com.cyririo.android.missions.model.MissionOtherClass;
import com.cyririo.android.missions.model.MissionOtherItem;
import com.cyririo.android.missions.model.MissionOtherItemsProperties;
import com.cyririo.android.missions.model.OtherItemPropertyConfiguration;
import com.cyririo.android.missions.model.WorkObjectItemType;
import com.cyririo.android.missions.service.GlobalMissionService;
import com.cyririo.android.server.MissionService;
import com.cyririo.android.services.ActivityType;
import com.cyririo.android.services.BackgroundOperationService;
import com.cyririo.android.util.BundleBuilder;
import com.cyririo.android.util.DialogUtil;
import com.cyririo.android.util.IntentBuilder;
import com.cyririo.android.util.KeyValueAsStringDTO;
import com.cyririo.android.util.Log;
import com.cyririo.android.util.PermissionUtil;
import com.cyririo.android.util.PreferencesHelper;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Handles Classes of Other Items
 */

public class MissionOtherItemsFragment extends NotifiedFragment {
    private static final String TAG = MissionOtherItemsFragment.class.getName();
    /**
     * Keys under which onSaveInstanceState stores the feature set, the chosen row's location type
     * and title, the seat, the item type and the location array; handleSavedInstanceState reads
     * them back.
     */
    private static final String CLASS_FEATURES_SET = "classFeaturesSet";
    private static final String SELECTED_LOCATION_TYPE = "selectedLocationType";
    private static final String SELECTED_ROW = "selectedRow";
    private static final String SELECTED_SEAT = "selectedSeat";
    private static final String SELECTED_ITEM_TYPE = "selectedItemType";
    private static final String AIRPLANE_LOCATIONS = "airplaneLocations";
    /**
     * Maps a location's Type id to its WorkObjectItemType. It is rebuilt with
     * AirplaneItemLocation.inferTypesMap whenever airplaneItemLocations is replaced, and
     * createRows reads it to attach a type to each row.
     */
    protected Map<Integer, WorkObjectItemType> locationTypesMap;
    /**
     * All locations of the aircraft, either delivered by the GetAirplaneItemLocations operation or
     * restored from state; null until one of those happens. Both assignments store an ArrayList,
     * and onSaveInstanceState relies on that when it casts.
     */
    protected Collection<AirplaneItemLocation> airplaneItemLocations;
    /**
     * Pickers for row, seat and item type. Each is rebuilt whenever its backing array (rows,
     * seats, items) changes, and the label listeners show them only when that array is non-empty.
     */
    private AlertDialog rowAlertDialog;
    private AlertDialog seatAlertDialog;
    private AlertDialog itemAlertDialog;
    /**
     * Set in onCreateView when the arguments contain the item-to-edit key; it makes submit send an
     * update instead of creating an item.
     */
    private Boolean editMode = false;
    private EditText description;
    /**
     * Says which inputs the category reports. The code treats 0 as hidden; for work-object item
     * type and boarding pass it treats 2 as required and 1 as optional. The whole object is
     * replaced by the saved parcel on restore.
     */
    private MissionOtherClassFeatureSet classFeatureSet = new MissionOtherClassFeatureSet();
    private MissionOtherSelector row;
    private MissionOtherSelector seat;
    private MissionOtherSelector type;
    /**
     * Current row choice; together with selectedSeat it identifies one AirplaneItemLocation
     * through findAirplaneItemLocation.
     */
    private MissionOtherLocationRowItem selectedRow;
    /**
     * Seat label as shown in the seat picker; 'N/A' for a location type without dimensions.
     */
    private String selectedSeat;
    /**
     * Titles offered by the three pickers. seats depends on selectedRow and is rebuilt by
     * createSeats on each row change.
     */
    private MissionOtherLocationRowItem[] rows;
    private String[] seats;
    private String[] items;
    private Button submitButton;
    private EditText firstNameView;
    private EditText lastNameView;
    private EditText confirmationNumberView;
    private View mRootView;
    private ProgressDialog progressDialog;
    /**
     * Boarding pass text taken from the 'boardingPass' argument when the category reports boarding
     * passes; processScannedBarCode parses it and it is forwarded as 'scannedData'.
     */
    private String rawBarcode;
    /**
     * Host activity, set in onAttach; used for dialogs, services and the shared title-bar button.
     */
    private AbstractBaseActivity mActivity;
    private Mission mission;
    /**
     * Id of the chosen item type. The starting value -1 means nothing is chosen, and
     * checkSubmitEnabled enables submit only for values of at least 1.
     */
    private Integer selectedItemType = -1;
    private BroadcastReceiver receiver;
    private ImageView leftButton;
    /**
     * Item being edited, set by populateItemValuesForEdit; on submit its property list is updated
     * in place.
     */
    private MissionOtherItem itemToEdit;
    private MissionOtherClass missionOtherClass;
    /**
     * Class name of the host activity kind. submitWithoutPhoto uses it to pick where to return,
     * and it is passed to AcceptPhoto.
     */
    private String mActivityName;
    private String itemCategoryRefCode;
    private String itemCategoryName;
    /**
     * Category id. A value below 1 means the category is given by ref code, and the id is then
     * replaced by the resolved class's id.
     */
    private int itemCategoryId;
    private TextView itemCategoryTitle;

    /**
     * Builds an instance for editing. The item is stored under the edit key, and onCreateView
     * tests only whether that key is present, so this factory always starts edit mode.
     */
    public static MissionOtherItemsFragment getInstance(int itemCategoryId, String itemCategoryRefCode, MissionOtherItem item) {
        MissionOtherItemsFragment missionOtherItemsFragment = new MissionOtherItemsFragment();
        Bundle args = new Bundle();
        args.putInt(MissionConstants.ITEM_CATEGORY_EXTRA, itemCategoryId);
        args.putString(MissionConstants.ITEM_CATEGORY_REF_CODE_EXTRA, itemCategoryRefCode);
        args.putParcelable(MissionConstants.ITEM_TO_EDIT_EXTRA, item);
        missionOtherItemsFragment.setArguments(args);
        return missionOtherItemsFragment;
    }

    /**
     * Builds an instance for a new item. The ref code is stored only when non-null, and
     * onCreateView reads a missing one as an empty string.
     */
    public static MissionOtherItemsFragment getInstance(int itemCategoryId, String itemCategoryRefCode) {
        MissionOtherItemsFragment missionOtherItemsFragment = new MissionOtherItemsFragment();
        Bundle args = new Bundle();
        args.putInt(MissionConstants.ITEM_CATEGORY_EXTRA, itemCategoryId);
        if(itemCategoryRefCode != null) {
            args.putString(MissionConstants.ITEM_CATEGORY_REF_CODE_EXTRA, itemCategoryRefCode);
        }
        missionOtherItemsFragment.setArguments(args);
        return missionOtherItemsFragment;
    }

    public static MissionOtherItemsFragment getInstance(int itemCategoryId, String missionSelected, String itemCategoryRefCode) {
        MissionOtherItemsFragment missionOtherItemsFragment = new MissionOtherItemsFragment();
        Bundle args = new Bundle();
        args.putInt(MissionConstants.ITEM_CATEGORY_EXTRA, itemCategoryId);
        args.putString(MissionConstants.ITEM_CATEGORY_REF_CODE_EXTRA, itemCategoryRefCode);
        missionOtherItemsFragment.setArguments(args);
        return missionOtherItemsFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Keeps the keyboard visible and resizes the window around it, so the form fields stay
        // reachable while typing.
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        mRootView = inflater.inflate(R.layout.mission_other_activity,
                container, false);
        itemCategoryId = getArguments().getInt(MissionConstants.ITEM_CATEGORY_EXTRA);
        // A missing ref code becomes an empty string, so the later checks only need the empty
        // test.
        itemCategoryRefCode = getArguments().getString(MissionConstants.ITEM_CATEGORY_REF_CODE_EXTRA) == null ? "" : getArguments().getString(MissionConstants.ITEM_CATEGORY_REF_CODE_EXTRA);
        // Without a positive id or a ref code the category cannot be resolved, so the host
        // activity is closed. Example: id 0 with ref code '' ends here; id 0 with a ref code
        // continues and gets its id from the resolved class.
        if(itemCategoryId < 1 && (itemCategoryRefCode == null || itemCategoryRefCode.isEmpty())) {
            Log.e(TAG, "Other item class category unspecified");
            Toast.makeText(getActivity(), "Other item class category unspecified", Toast.LENGTH_LONG).show();
            getActivity().finish();
            return mRootView;
        }
        // Only the presence of the key matters here; its value is read later.
        if (getArguments().containsKey(MissionConstants.ITEM_TO_EDIT_EXTRA)) {
            editMode = true;
        }
        mission = GlobalMissionService.getInstance().getCurrentMission();
        // Must run before initView and initDropDowns, because both read classFeatureSet to choose
        // which fields to show.
        if(!loadOtherItemClassProperties()) {
            getActivity().finish();
            return mRootView;
        }
        // initView creates submitButton, which initDropDowns and checkSubmitEnabled use, so these
        // two calls must keep this order. State handling then fills the selectors they set up.
        initView();
        initDropDowns();
        handleSavedInstanceState(savedInstanceState);
        // On a fresh start the locations arrive asynchronously, so this value is already set when
        // loadAvailablePropertyValuesForDisplay calls processScannedBarCode. On the restore path
        // with saved locations, that call has already run before this line.
        if(classFeatureSet.hasReportingBoardingPass() > 0) {
            rawBarcode = getArguments().getString("boardingPass");
        }
        return mRootView;
    }

    /**
     * Resolves the category to a MissionOtherClass from the id or ref code and copies its
     * reporting flags into classFeatureSet. It then fills in whichever of id, ref code and name is
     * missing. When no class matches, it logs, shows a toast and returns false, and the caller
     * then finishes the activity.
     */
    @NonNull
    private boolean loadOtherItemClassProperties() {
        missionOtherClass = GlobalMissionService.getInstance().resolveMissionOtherClass(itemCategoryId, itemCategoryRefCode);
        classFeatureSet.updateFromMissionOtherClass(missionOtherClass);
        if(missionOtherClass == null) {
            String message = getString(R.string.error_mission_other_class_not_found);
            Log.e(TAG, message);
            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
            return false;
        }
        if(itemCategoryId < 1) {
            itemCategoryId = missionOtherClass.getId();
        }
        if(itemCategoryRefCode == null || itemCategoryRefCode.isEmpty()) {
            itemCategoryRefCode = missionOtherClass.getRefCode();
        }
        if(itemCategoryName == null || itemCategoryName.isEmpty()) {
            itemCategoryName = missionOtherClass.getName();
        }
        return true;
    }

    /**
     * Restores selections after recreation, or starts the location download on a first start. With
     * saved locations it rebuilds the pickers without a service call:
     * loadAvailablePropertyValuesForDisplay gets the saved location type and row title to reselect
     * the same row, and edit mode then reapplies the item's values on top. Without saved locations
     * it falls back to the download, whose result handler does the same work.
     */
    private void handleSavedInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            classFeatureSet = savedInstanceState.getParcelable(CLASS_FEATURES_SET);
            // getInt yields 0 when no row was saved, and loadAvailablePropertyValuesForDisplay
            // treats 0 as 'select the first row'.
            int locationType = savedInstanceState.getInt(SELECTED_LOCATION_TYPE);
            String rowTitle = savedInstanceState.getString(SELECTED_ROW);
            selectedSeat = savedInstanceState.getString(SELECTED_SEAT);
            selectedItemType = savedInstanceState.getInt(SELECTED_ITEM_TYPE);
            row.setValue(rowTitle);
            row.setSelectedColor(true);
            // With no saved seat the selector shows 'N/A'.
            if (selectedSeat != null && selectedSeat != "")
                seat.setValue(selectedSeat);
            else
                seat.setValue("N/A");
            seat.setSelectedColor(true);
            // Only a real type id (above 0) is shown; the default -1 leaves the selector
            // untouched.
            if (selectedItemType > 0) {
                type.setValue(MissionOtherItem.getItemName(selectedItemType, itemCategoryId));
                type.setSelectedColor(true);
            }
            Parcelable[] airplaneLocations = savedInstanceState.getParcelableArray(AIRPLANE_LOCATIONS);
            if (airplaneLocations == null) {
                getAirplaneItemLocations();
                return;
            }
            airplaneItemLocations = new ArrayList<>(airplaneLocations.length);
            for (Parcelable airplaneLocation : airplaneLocations) {
                airplaneItemLocations.add((AirplaneItemLocation) airplaneLocation);
            }
            // The type map is not saved, so it is rebuilt from the restored locations before
            // createRows needs it.
            locationTypesMap = AirplaneItemLocation.inferTypesMap(airplaneItemLocations);
            loadAvailablePropertyValuesForDisplay(locationType, rowTitle);
            if(editMode) {
                populateItemValuesForEdit((MissionOtherItem) getArguments().getParcelable(MissionConstants.ITEM_TO_EDIT_EXTRA));
            }
        } else {
            getAirplaneItemLocations();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        registerForNotification();
    }

    /**
     * Records the host and its kind for later navigation. MissionArrive is tested first, and every
     * other host, including MissionTimeActivity, is stored through a MissionBaseActivity cast.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof MissionArrive) {
            mActivity = (MissionArrive) activity;
            mActivityName = MissionArrive.class.getName();
        } else if (activity instanceof MissionTimeActivity) {
            mActivity = (MissionBaseActivity) activity;
            mActivityName = MissionTimeActivity.class.getName();
        } else {
            mActivity = (MissionBaseActivity) activity;
            mActivityName = MissionBaseActivity.class.getName();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onPause. The title-bar button is hidden while this
        // fragment is shown, and handleBackButton deals with it again on pause.
        EventBus.getDefault().register(this);
        leftButton.setVisibility(View.GONE);
    }

    private void initView() {
        itemCategoryTitle = (TextView) mRootView.findViewById(R.id.missionOtherCategoryTitle);
        description = (EditText) mRootView.findViewById(R.id.missionOtherItemDescription);
        setDescriptionFocusChangeListener();
        initSubmitButton();
        // The boarding-pass fields are looked up only in this case; otherwise firstNameView and
        // the other two stay null, and every later read of them sits behind the same flag.
        if(classFeatureSet.hasReportingBoardingPass() > 0) {
            mRootView.findViewById(R.id.linear_layout_boarding_pass_data).setVisibility(View.VISIBLE);
            firstNameView = (EditText) mRootView.findViewById(R.id.mission_other_first_name);
            lastNameView = (EditText) mRootView.findViewById(R.id.mission_other_last_name);
            confirmationNumberView = (EditText) mRootView.findViewById(R.id.mission_other_confirmation_number);
        }
        if(itemCategoryName != null && !itemCategoryName.isEmpty()) {
            itemCategoryTitle.setText(itemCategoryName);
        }
        // The button belongs to the activity layout, not the fragment's; tapping it clicks the
        // activity's currently selected view again.
        leftButton = (ImageView) mActivity.findViewById(R.id.missionsButton);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.currentSelectedView.performClick();
            }
        });
    }

    private void initSubmitButton() {
        submitButton = (Button) mRootView.findViewById(R.id.missionOtherEnter);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Validation runs in order: an item type is always required, then the location
                // rules for the flag, then the boarding-pass fields. With flag 1, choosing no row
                // passes, but a row and seat that match no location fail with the 'no airplane
                // location' message. With flag 2, any missing or unmatched location fails with the
                // generic message.
                boolean selectionsCompleted = type.isSelected(); // This should be done for every possible data that can be configured
                String errorMessage = null;
                if (selectionsCompleted) {
                    if(classFeatureSet.hasReportingWorkObjectItemType() == 2) {
                        selectionsCompleted =
                                row.isSelected() && seat.isSelected()
                                        && selectedRow != null && selectedSeat != null;
                        if (null == findAirplaneItemLocation(selectedRow, selectedSeat)) {
                            selectionsCompleted = false;
                        }
                    } else if (classFeatureSet.hasReportingWorkObjectItemType() == 1) {
                        if(row.isSelected() && seat.isSelected()
                                && selectedRow != null && selectedSeat != null) {
                            if (null == findAirplaneItemLocation(selectedRow, selectedSeat)) {
                                errorMessage = getString(R.string.there_is_no_airplane_location_text);
                                selectionsCompleted = false;
                            }
                        }
                    }
                }
                // Only a value of 2 makes the three passenger fields mandatory; whitespace-only
                // input counts as empty.
                if(selectionsCompleted && classFeatureSet.hasReportingBoardingPass() == 2) {
                    String firstName = firstNameView.getText().toString();
                    String lastName = lastNameView.getText().toString();
                    String confirmationNumber = confirmationNumberView.getText().toString();
                    if(firstName.trim().length() < 1 || lastName.trim().length() < 1 || confirmationNumber.trim().length() < 1){
                        selectionsCompleted = false;
                    }
                }
                if (selectionsCompleted) {
                    // Edit mode never goes through the camera; a new item takes a photo only when
                    // the class reports one.
                    if (editMode) {
                        sendEditItemRequest();
                    } else {
                        if (classFeatureSet.hasReportingPhoto() > 0) {
                            openCamera();
                        } else {
                            submitWithoutPhoto();
                        }
                    }
                } else {
                    // Falls back to the generic message unless a location-specific one was set
                    // above.
                    if(errorMessage == null || errorMessage.length() < 1) {
                        errorMessage = getString(R.string.mission_other_please_enter_all_item_data);
                    }
                    Toast.makeText(mActivity, errorMessage, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * All three selectors start disabled, and submit starts off, until locations load. A
     * boarding-pass category hides the type selector and picks the category's first item type at
     * once. A category without work-object locations hides row and seat and enables the type
     * selector straight away.
     */
    private void initDropDowns() {
        row = (MissionOtherSelector) mRootView.findViewById(R.id.rowSelector);
        seat = (MissionOtherSelector) mRootView
                .findViewById(R.id.seatSelector);
        type = (MissionOtherSelector) mRootView
                .findViewById(R.id.itemTypeSelector);
        row.setEnabled(false);
        seat.setEnabled(false);
        type.setEnabled(false);
        row.setLabel(getString(R.string.row_area_text));
        seat.setLabel(getString(R.string.seat_location_text));
        type.setLabel(getString(R.string.item_type_text));
        row.setIconResource(R.drawable.row_icon);
        seat.setIconResource(R.drawable.seat_icon);
        // The dialogs are built only after data arrives, so each listener first checks that its
        // backing array is non-null and non-empty.
        row.setLabelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != rows && rows.length > 0)
                    rowAlertDialog.show();
            }
        });
        seat.setLabelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != seats && seats.length > 0)
                    seatAlertDialog.show();
            }
        });
        type.setLabelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != items && items.length > 0)
                    itemAlertDialog.show();
            }
        });
        submitButton.setEnabled(false);
        if(classFeatureSet.hasReportingBoardingPass() > 0) {
            type.setVisibility(View.GONE);
            itemSelected(0); // Select the first item type of the category
        }
        if(classFeatureSet.hasReportingWorkObjectItemType() == 0) {
            row.setVisibility(View.GONE);
            seat.setVisibility(View.GONE);
            type.setEnabled(true);
        }
    }

    /**
     * Called once locations are known, with a location type and row title to reselect, or with (0,
     * null) to start at the first row. It enables row and seat only when the class reports
     * locations and some exist, builds the row dialog from createRows, chooses the row and builds
     * that row's seat dialog. It then fills in boarding-pass data, builds the item-type dialog and
     * recomputes whether submit is allowed.
     */
    private void loadAvailablePropertyValuesForDisplay(int locationType, String rowTitle) {
        row.setEnabled(false);
        seat.setEnabled(false);
        type.setEnabled(true);

        // load rows and seats if they are enabled
        if(classFeatureSet.hasReportingWorkObjectItemType() > 0
                && airplaneItemLocations != null && airplaneItemLocations.size() > 0) {
            row.setEnabled(true);
            seat.setEnabled(true);
            rows = createRows();
            rowAlertDialog = (new CustomAlertDialogCreator<MissionOtherLocationRowItem>()).createAlertDialog(
                    mActivity, rows, new CustomAlertDialogAdapter.OnItemSelectedListener<MissionOtherLocationRowItem>() {
                        @Override
                        public void onClick(MissionOtherLocationRowItem item) {
                            rowSelected(item);
                        }
                    });
            if(rows != null && rows.length > 0) {
                // A saved row is matched on both its title and its type id. If nothing matches,
                // selectedRow keeps its previous value and no seat dialog is built here.
                if(locationType > 0 && rowTitle != null) {
                    for (MissionOtherLocationRowItem item: rows) {
                        if(rowTitle.equals(item.getTitle()) && item.getWorkObjectItemType().getId() == locationType) {
                            selectedRow = item;
                            break;
                        }
                    }
                } else {
                    // Without a saved row the first sorted row is chosen, so the seat picker has a
                    // list at once.
                    selectedRow = rows[0];
                }
                if(selectedRow != null) {
                    seats = createSeats(selectedRow);
                    AlertDialog.Builder seatBuilder = new AlertDialog.Builder(mActivity);
                    seatBuilder.setItems(seats, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int pos) {
                            seatSelected(pos);
                        }
                    });
                    seatAlertDialog = seatBuilder.create();
                }
            }
        }

        if(classFeatureSet.hasReportingBoardingPass() > 0) {
            if(rawBarcode != null && rawBarcode.length() > 0) {
                processScannedBarCode();
            }
        }
        // Item-type names come from MissionOtherItem's loaded data. When that data is not loaded
        // yet, MissionOtherItem.downloadMissionOtherClassesButtonImages is called under a progress
        // dialog before the list is built.
        if(MissionOtherItem.getItemsLoaded()){
            initItemTypes();
        }else {
            progressDialog = DialogUtil.showProgress(mActivity, R.string.mission_other_initializing_values);
            MissionOtherItem.downloadMissionOtherClassesButtonImages();
            DialogUtil.dismissSafely(progressDialog);
            initItemTypes();
        }
        checkSubmitEnabled();
    }

    /**
     * Reads fixed character positions of the scanned text. Characters 2–21 are taken as the name
     * in the form surname/first name, 23–29 as the confirmation number, and 48–51 as the seat,
     * whose last character is the seat letter and the rest the row. Leading zeros of the row are
     * dropped: '012A' gives row '12' and seat 'A', and '003C' gives row '3'. Any parsing failure,
     * such as text that is too short or a name without '/', is logged and shown in a toast so the
     * user can enter the data by hand.
     */
    private void processScannedBarCode() {
        Log.d(TAG, "Scanned rawData " + rawBarcode);
        try {
            String nameString = rawBarcode.substring(2, 22);
            String[] name = nameString.split("/");
            String fName = name[1].trim();
            String lName = name[0].trim();
            String pnrCode = rawBarcode.substring(23, 30).trim();
            String seatString = rawBarcode.substring(48, 52).trim();
            String rowString = seatString.substring(0, seatString.length() - 1);
            if(rowString.charAt(0) == '0') {
                if(rowString.charAt(1) == '0') {
                    rowString = "" + rowString.charAt(2);
                } else {
                    rowString = rowString.substring(1, seatString.length() - 1);
                }
            }
            String seatLetter = "" + seatString.charAt(seatString.length() - 1);
            firstNameView.setText(fName);
            lastNameView.setText(lName);
            confirmationNumberView.setText(pnrCode);
            // Selects the category's first item type, as initDropDowns does for boarding-pass
            // categories.
            itemSelected(0);
            // Row and seat are shown only if the parsed row exists among the aircraft's rows;
            // otherwise the names stay filled and row and seat are left for the user to choose.
            selectedRow = MissionOtherLocationRowItem.getItemById(rows, rowString, 1);
            if(selectedRow != null) {
                row.setValue(rowString);
                row.setSelectedColor(true);
                seat.setValue(seatLetter);
                seat.setSelectedColor(true);
                row.setValue(selectedRow.getTitle());
                selectedSeat = seatLetter;
            }
        } catch (Exception e) {
            Log.d(TAG, "Wrong Boarding Pass " + e.getMessage());
            Toast.makeText(CyriRioApplication.getInstance().getApplicationContext(), "Wrong Barcode read, Enter Manually ", Toast.LENGTH_LONG).show();
            CyririoErrorHelper.logException("Wrong Boarding Pass or Error parsing RawScanned: " + rawBarcode,
                    new RuntimeException("Error Parsing Scanned BoardingPass"));
        }
    }

    /**
     * The location array is saved so a restore can rebuild the pickers without calling the service
     * again; the cast holds because every assignment to airplaneItemLocations stores an ArrayList.
     * Row, location type and seat are written only when a row is chosen; otherwise
     * SELECTED_LOCATION_TYPE reads back as 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(CLASS_FEATURES_SET, classFeatureSet);
        if(airplaneItemLocations != null) {
            AirplaneItemLocation[] airplaneLocations = new AirplaneItemLocation[airplaneItemLocations.size()];
            for (int i = 0; i < airplaneItemLocations.size(); i++) {
                airplaneLocations[i] = ((ArrayList<AirplaneItemLocation>)airplaneItemLocations).get(i);
            }
            outState.putParcelableArray(AIRPLANE_LOCATIONS, airplaneLocations);
        }
        if(selectedRow != null) {
            outState.putInt(SELECTED_LOCATION_TYPE, selectedRow.getWorkObjectItemType().getId());
            outState.putString(SELECTED_ROW, selectedRow.getTitle());
            outState.putString(SELECTED_SEAT, selectedSeat);
        }
        outState.putInt(SELECTED_ITEM_TYPE, selectedItemType);
    }

    protected void rowSelected(MissionOtherLocationRowItem item) {
        selectedRow = item;
        row.setValue(item.getTitle());
        row.setSelectedColor(true);
        // Have to clear the selected Seat and Seats here because the dimensions are associated
        seat.reset();
        selectedSeat = null;
        seats = createSeats(item);
        // set alert dialog for the seat
        AlertDialog.Builder seatBuilder = new AlertDialog.Builder(mActivity);
        seatBuilder.setItems(seats, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int pos) {
                seatSelected(pos);
            }
        });
        seatAlertDialog = seatBuilder.create();
        // Clearing the seat means a class that requires a location keeps submit disabled until a
        // seat in the new row is picked.
        checkSubmitEnabled();
    }

    /**
     * Reapplies a stored item's values to the form. The free text and the saved location id are
     * read from the property list and the item type is shown. Then one of three paths runs:
     * boarding-pass categories fill the passenger fields, categories without locations enable
     * submit at once, and all others look the location up by id and select its row and seat. If a
     * required location cannot be found, an error toast is shown and submit stays as
     * checkSubmitEnabled last set it.
     */
    private void populateItemValuesForEdit(MissionOtherItem missionItem) {
        itemToEdit  = missionItem; // Needed for other item recovery
        int selectedAirplaneLocationId = 0;
        for(int i = 0; i < missionItem.getPropertiesValues().size(); i++) {
            KeyValueAsStringDTO propertyValue = missionItem.getPropertiesValues().get(i);
            if (propertyValue.getName().equals(MissionOtherItemsProperties.FREE_TEXT.getName())) {
                description.setText(propertyValue.getValue());
            } else if(propertyValue.getName().equals(MissionOtherItemsProperties.AIRCRAFT_ITEM.getName())) {
                // Parsed as an integer id; 0 (no such property) skips the lookup below.
                selectedAirplaneLocationId = Integer.parseInt(propertyValue.getValue());
            }
        }
        selectedItemType = missionItem.itemType;
        type.setValue(MissionOtherItem.getItemName(selectedItemType, itemToEdit.categoryObject.getId()));
        type.setSelectedColor(true);
        if(classFeatureSet.hasReportingBoardingPass() > 0) {
            prepareBoardingPassForEdit();
            return;
        }
        if(classFeatureSet.hasReportingWorkObjectItemType() == 0) {
            submitButton.setEnabled(true);
            return;
        }
        AirplaneItemLocation selectedAirplaneItemLocation = null;
        if(selectedAirplaneLocationId > 0) {
            selectedAirplaneItemLocation = findAirplaneItemLocation(selectedAirplaneLocationId);
        }
        if(selectedAirplaneItemLocation == null && classFeatureSet.hasReportingWorkObjectItemType() == 2) {
            Toast.makeText(mActivity, "Error: This item's location was not found", Toast.LENGTH_SHORT).show();
            return;
        }
        // Non-matrix locations are matched to a row by type only; matrix ones also need the row
        // title to equal the location's row number. Example: a matrix location with RowNumber 14
        // and Name 'C' selects row '14' and seat 'C'.
        if (airplaneItemLocations!=null && airplaneItemLocations.size() > 0 && selectedAirplaneItemLocation != null) {
            if (rows != null) {
                for(MissionOtherLocationRowItem currentItem: rows) {
                    if(currentItem.getWorkObjectItemType().getId() == selectedAirplaneItemLocation.Type) {
                        if(!selectedAirplaneItemLocation.isOfMatrixLocationType()) {
                            selectedRow = currentItem;
                            // A dimensionless location shows 'N/A', which matches the single entry
                            // createSeats produces for it.
                            if(selectedAirplaneItemLocation.Dimensions == 0) {
                                selectedSeat = "N/A";
                            } else if(selectedAirplaneItemLocation.Dimensions == 1) {
                                selectedSeat = selectedAirplaneItemLocation.Name;
                            }
                            break;
                        } else {
                            if(String.valueOf(selectedAirplaneItemLocation.RowNumber).equals(currentItem.getTitle())) {
                                selectedRow = currentItem;
                                selectedSeat = selectedAirplaneItemLocation.Name;
                                break;
                            }
                        }
                    }
                }
            }
            row.setEnabled(true);
            seat.setEnabled(true);
            type.setEnabled(true);
            row.setValue(selectedRow.getTitle());
            seat.setValue(selectedSeat);
            row.setSelectedColor(true);
            seat.setSelectedColor(true);
            // The seat dialog is rebuilt for the restored row, so a later seat change lists that
            // row's seats.
            seats = createSeats(selectedRow);
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setItems(seats, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int pos) {
                    seatSelected(pos);
                }
            });
            seatAlertDialog = builder.create();
        }
        submitButton.setEnabled(true);
    }

    /**
     * Fills the passenger fields, row and seat from the stored properties and ignores properties
     * with other names. The row is looked up among the loaded rows, so rows must already be built;
     * if it is not found, the row selector keeps its old text. Submit is enabled without running
     * checkSubmitEnabled.
     */
    private void prepareBoardingPassForEdit() {
        for(KeyValueAsStringDTO propertyValue : itemToEdit.getPropertiesValues()) {
            MissionOtherItemsProperties propertyEnum = MissionOtherItemsProperties.obtainValue(propertyValue.getName());
            switch (propertyEnum) {
                case PASSENGER_FIRST_NAME:
                    firstNameView.setText(propertyValue.getValue());
                    break;
                case PASSENGER_LAST_NAME:
                    lastNameView.setText(propertyValue.getValue());
                    break;
                case PASSENGER_NAME_RECORD:
                    confirmationNumberView.setText(propertyValue.getValue());
                    break;
                case AIRCRAFT_ITEM_ROW:
                    selectedRow = MissionOtherLocationRowItem.getItemById(rows, propertyValue.getValue(), 1);
                    if (selectedRow != null) {
                        row.setValue(selectedRow.getTitle());
                    }
                    break;
                case AIRCRAFT_ITEM_SEAT:
                    selectedSeat = propertyValue.getValue();
                    seat.setValue(selectedSeat);
                    break;
            }
        }
        row.setSelectedColor(true);
        seat.setSelectedColor(true);
        submitButton.setEnabled(true);
    }

    /**
     * Collapses the locations into one picker row per title: a matrix location contributes its row
     * number and any other location its type name. The first location seen for a title decides
     * that row's type. Example: matrix seats 12A–12F plus a non-matrix type named 'Galley' give
     * two rows, '12' and 'Galley'.
     */
    private MissionOtherLocationRowItem[] createRows() {
        Map<String, MissionOtherLocationRowItem> rowsMap = new HashMap<>();
        // parse rows
        if (airplaneItemLocations != null) {
            for (AirplaneItemLocation airplaneItemLocation : airplaneItemLocations) {
                String rowTitle = null;
                WorkObjectItemType workObjectItemType = locationTypesMap.get(airplaneItemLocation.Type);
                if(airplaneItemLocation.isOfMatrixLocationType()) {
                    rowTitle = String.valueOf(airplaneItemLocation.RowNumber);
                } else {
                    rowTitle = airplaneItemLocation.TypeName;
                }
                if (rowTitle != null && !rowsMap.containsKey(rowTitle)) {
                    rowsMap.put(rowTitle, new MissionOtherLocationRowItem(rowTitle, workObjectItemType));
                    Log.d(TAG, "Added " + rowTitle);
                }
            }
        }
        // add rows in a list ordered by title
        List<MissionOtherLocationRowItem> tempList = new ArrayList<MissionOtherLocationRowItem>(rowsMap.values());
        // Non-matrix rows come before matrix rows. Matrix titles of one character are padded with
        // '0', so '9' sorts as '09' ahead of '10' instead of after it. Non-matrix titles compare
        // as plain strings.
        Collections.sort(tempList, new Comparator<MissionOtherLocationRowItem>() {
            @Override
            public int compare(MissionOtherLocationRowItem lhs, MissionOtherLocationRowItem rhs) {
                if(lhs.getWorkObjectItemType().isOfMatrixLocationType() && rhs.getWorkObjectItemType().isOfMatrixLocationType()) {
                    String first = lhs.getTitle();
                    String second = rhs.getTitle();
                    // if rows are really rows, they should be treated as matrix-like items
                    // anyways, just make the rows uniform in length
                    if(lhs.getTitle().length() == 1) {
                        first = "0" + first;
                    }
                    if(rhs.getTitle().length() == 1) {
                        second = "0" + second;
                    }
                    return first.compareTo(second);
                } else {
                    if(lhs.getWorkObjectItemType().isOfMatrixLocationType()) {
                        return 1;
                    } else if(rhs.getWorkObjectItemType().isOfMatrixLocationType()) {
                        return -1;
                    }
                }
                return lhs.getTitle().compareTo(rhs.getTitle());
            }
        });
        MissionOtherLocationRowItem[] rowsToReturn = new MissionOtherLocationRowItem[tempList.size()];
        for (int i = 0; i < tempList.size(); i++) {
            rowsToReturn[i] = tempList.get(i);
        }
        return rowsToReturn;
    }

    /**
     * Asks BackgroundOperationService for the aircraft's item locations and finishes setup in the
     * result callback. An edited item that belongs to another mission is looked up by that
     * mission's id, with airplane id 0. Otherwise the airplane id comes from the mission's
     * configuration or, if it has none, from its flight's tail number. The Handler is created on
     * the calling thread, the main thread here, so onReceiveResult can touch views.
     */
    private void getAirplaneItemLocations() {
        progressDialog = DialogUtil.showProgress(mActivity, R.string.mission_other_initializing_values);
        final MissionOtherItem item = getArguments().getParcelable(MissionConstants.ITEM_TO_EDIT_EXTRA);
        int airplaneId = 0;
        int teamMissionId = 0;
        if (editMode && item != null && item.missionId != mission.getId()) {
            teamMissionId = item.missionId;
        } else {
            airplaneId = mission.getAirplaneConfiguration() != null ?  mission.getAirplaneConfiguration().getTailNumber().getAirplaneId() :
                    mission.getFlight().getAirplaneTailNumber().getAirplaneId();
        }
        mActivity.startService(new IntentBuilder(mActivity, BackgroundOperationService.class)
                .putExtra(BackgroundOperationService.EXTRA_OPERATION_TYPE, BackgroundOperationService.BackgroundOperationType.GetAirplaneItemLocations)
                .putExtra(BackgroundOperationService.EXTRA_OPERATION_DATA, airplaneId)
                .putExtra(Mission.EXTRA_ID, teamMissionId)
                .putExtra(BackgroundOperationService.EXTRA_RECEIVER, new ResultReceiver(new Handler()) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        super.onReceiveResult(resultCode, resultData);
                        DialogUtil.dismissSafely(progressDialog);
                        switch (resultCode) {
                            // On error, a returned AsyncRequestException goes to the shared error
                            // helper; without one, a generic message is logged and shown.
                            case BackgroundOperationService.RESULT_ERROR: // failed
                                AsyncRequestException asyncError = (AsyncRequestException) resultData
                                        .getSerializable(BackgroundOperationService.EXTRA_REASON);
                                if(asyncError != null) {
                                    CyririoErrorHelper.handleError(mActivity, asyncError, false);
                                }else {
                                    CyririoErrorHelper.logAsyncRequestExceptionAndDisplayToast(asyncError, mActivity);
                                }
                                break;
                            case BackgroundOperationService.RESULT_OK: // success
                                // The type map must be rebuilt together with the list, because
                                // createRows and the row comparator read types from it.
                                airplaneItemLocations = resultData.getParcelableArrayList(BackgroundOperationService.EXTRA_RESULT);
                                locationTypesMap = AirplaneItemLocation.inferTypesMap(airplaneItemLocations);
                                // With no locations, a class that requires one cannot be
                                // completed, so the activity closes. Otherwise row and seat stay
                                // disabled and the type can still be chosen.
                                if(airplaneItemLocations == null || airplaneItemLocations.size() < 1) {
                                    if(classFeatureSet.hasReportingWorkObjectItemType() == 2) {
                                        Log.e(TAG, "Other item class category requires work object item selection but none found. Closing.");
                                        Toast.makeText(getActivity(), "Other item class category requires work object item selection but none found. Closing", Toast.LENGTH_LONG).show();
                                        getActivity().finish();
                                        return;
                                    } else {
                                        row.setEnabled(false);
                                        seat.setEnabled(false);
                                    }
                                }
                                loadAvailablePropertyValuesForDisplay(0, null);
                                // Edit values are applied only after the pickers exist, because
                                // populateItemValuesForEdit selects among the built rows.
                                if (editMode) {
                                    populateItemValuesForEdit(item);
                                }
                                break;
                        }
                    }
                }).build());
    }

    /**
     * pos is the index into the seats array that built the current seat dialog.
     */
    protected void seatSelected(int pos) {
        selectedSeat = seats[pos];
        seat.setValue(seats[pos]);
        seat.setSelectedColor(true);
        checkSubmitEnabled();
    }

    /**
     * Dialog positions follow the list GlobalMissionService returns for the category, and
     * itemSelected indexes the same list with the same position.
     */
    private void initItemTypes() {
        items = createItemTypeStrings();
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int pos) {
                itemSelected(pos);
            }
        });
        itemAlertDialog = builder.create();
    }

    /**
     * Resolves a dialog position to the category's item type. With no types for the category the
     * id keeps its value (initially -1), so submit stays disabled.
     */
    protected void itemSelected(int pos) {
        List<ItemTypes> missionOtherItemBasedOnCategoryId =  GlobalMissionService.getMissionOtherItemBasedOnCategoryId(itemCategoryId);
        if(missionOtherItemBasedOnCategoryId != null && !missionOtherItemBasedOnCategoryId.isEmpty()){
            selectedItemType = missionOtherItemBasedOnCategoryId.get(pos).getId();
            type.setValue(missionOtherItemBasedOnCategoryId.get(pos).getName());
        }
        type.setSelectedColor(true);
        checkSubmitEnabled();
    }

    /**
     * Submit is allowed when an item type is chosen and, for a class that requires a location, a
     * row and a non-empty seat are set. Example: type 5, flag 2, row chosen, seat null gives
     * disabled; the same with flag 1 gives enabled. Whether row and seat name a real location is
     * checked only on click.
     */
    private void checkSubmitEnabled() {
        boolean gatesClosed = false;
        if(selectedItemType < 1) {
            gatesClosed = true;
        }
        else if(classFeatureSet.hasReportingWorkObjectItemType() == 2
                && (selectedRow == null
                    || selectedSeat == null
                    || selectedSeat.length() < 1)) {
            gatesClosed = true;
        }
        submitButton.setEnabled(!gatesClosed);
    }

    /**
     * Returns an empty array when the category has no list, which keeps the type dialog from
     * opening.
     */
    private String[] createItemTypeStrings() {
        List<ItemTypes> missionOtherItemBasedOnCategoryId =  GlobalMissionService.getMissionOtherItemBasedOnCategoryId(itemCategoryId);
        String[] strings = new String[0];
        if(missionOtherItemBasedOnCategoryId != null) {
            strings = new String[missionOtherItemBasedOnCategoryId.size()];
            for (int i = 0; i < missionOtherItemBasedOnCategoryId.size(); i++) {
                strings[i] = missionOtherItemBasedOnCategoryId.get(i).getName();
            }
        }
        return strings;
    }

    /**
     * Lists the seat titles offered for a row: locations of the row's type, skipping those flagged
     * TypeOtherItemsDisabled. A dimensionless location yields 'N/A', a matrix location counts only
     * if its row number equals the row title, and any other location yields its name; repeats are
     * dropped. A missing row or type returns an empty array.
     */
    private String[] createSeats(final MissionOtherLocationRowItem clickedRow) {
        ArrayList<String> seatsList = new ArrayList<String>();
        if(clickedRow == null || clickedRow.getWorkObjectItemType() == null) {
            return new String[0];
        }
        for (AirplaneItemLocation airplaneItemLocation : airplaneItemLocations) {
            if(airplaneItemLocation.TypeOtherItemsDisabled) {
                continue;
            }
            if(airplaneItemLocation.Type == clickedRow.getWorkObjectItemType().getId()) {
                String seatTitle = null;
                if(airplaneItemLocation.Dimensions == 0) {
                    seatTitle = "N/A"; // Should only be one in the list
                } else {
                    if(airplaneItemLocation.isOfMatrixLocationType()) {
                        // Matrix row titles come from RowNumber in createRows, so the title parses
                        // as an integer.
                        if(airplaneItemLocation.RowNumber == Integer.valueOf(clickedRow.getTitle()).intValue()) {
                            seatTitle = airplaneItemLocation.Name;
                        }
                    } else {
                        seatTitle = airplaneItemLocation.Name;
                    }
                }
                if (seatTitle != null && !seatsList.contains(seatTitle)) {
                    seatsList.add(seatTitle);
                    Log.d(TAG, "Added " + seatTitle);
                }
            }
        }
        // For matrix rows, names longer than two characters are placed ahead of shorter ones, and
        // names of at most two characters compare alphabetically, e.g. 'A' before 'B'.
        if(clickedRow.getWorkObjectItemType().isOfMatrixLocationType()) {
            Collections.sort(seatsList, new Comparator<String>() {
                @Override
                public int compare(String lhs, String rhs) {
                    if(lhs.length() > 2) {
                        return -1;
                    }
                    if(rhs.length() > 2) {
                        return 1;
                    }
                    return lhs.compareTo(rhs);
                }
            });
        }
        String[] strings = new String[seatsList.size()];
        for (int i = 0; i < seatsList.size(); i++) {
            strings[i] = seatsList.get(i);
        }
        return strings;
    }

    /**
     * AcceptPhoto needs both camera and external-storage write permission. If either is missing,
     * PermissionUtil handles the request, and the photo starts later from
     * onRequestPermissionsResult.
     */
    protected void openCamera() {
        // Check if the Camera permission is already available.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            PermissionUtil.handleRequestCameraAndStoragePermission(this, mRootView, R.string.permissions_description);
        } else {
            startAcceptPhotoActivity();
        }
    }

    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Request code 1 covers both permissions at once; codes 2 and 5 are single-permission
        // requests that continue in checkGrantedPermission. Code 5 and any unknown code are also
        // passed to the superclass.
        switch (requestCode){
            case 1:
                // Check if all requested permissions have been granted
                if (PermissionUtil.verifyPermissions(grantResults)) {
                    startAcceptPhotoActivity();
                } else {
                    Toast.makeText(getActivity(), "Permission denied", Toast.LENGTH_LONG).show();
                }
                break;
            case 2:
                // Check if the only required permission has been granted
                checkGrantedPermission(grantResults, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        R.string.permission_camera, 2);
                break;
            case 5:
                // Check if the only required permission has been granted
                checkGrantedPermission(grantResults, Manifest.permission.CAMERA,
                        R.string.permission_storage, 5);
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Treats the first result as the permission just asked for. If it was denied, the flow stops
     * with a toast. If it was granted, the photo starts only when the other named permission is
     * also held; otherwise PermissionUtil is asked to request it with the given description and
     * request code.
     */
    private void checkGrantedPermission(@NonNull int[] grantResults, String permission, int description, int requestCode) {
        if (grantResults.length < 1 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(getActivity(), "Permission denied", Toast.LENGTH_LONG).show();
            return;
        }
        if (ActivityCompat.checkSelfPermission(getActivity(), permission) == PackageManager.PERMISSION_GRANTED) {
            startAcceptPhotoActivity();
        } else {
            PermissionUtil.shouldRequestRationalPermissionFragment(this, mRootView, description, permission, requestCode);
        }
    }

    /**
     * Hands the selection to AcceptPhoto, which takes the photo. The property list comes from
     * fillOtherItemPropertyValues, built on the edited item's list when there is one. With
     * CLEAR_TOP and SINGLE_TOP, an AcceptPhoto already in the task has the activities above it
     * cleared and receives this intent itself.
     */
    private void startAcceptPhotoActivity() {
        Intent acceptPhotoIntent = new Intent(mActivity, AcceptPhoto.class);

        acceptPhotoIntent.putExtra(MissionConstants.ITEM_TYPE_EXTRA, selectedItemType);
        acceptPhotoIntent.putParcelableArrayListExtra(MissionConstants.ITEM_TYPE_PROPERTY_VALUES_EXTRA,
                fillOtherItemPropertyValues(itemToEdit != null ? itemToEdit.getPropertiesValues() : null));
        acceptPhotoIntent.putExtra(MissionConstants.ITEM_CATEGORY_EXTRA, itemCategoryId);
        acceptPhotoIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        acceptPhotoIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        acceptPhotoIntent.putExtra(AcceptPhoto.EXTRA_TAKE_PHOTO, true);
        acceptPhotoIntent.putExtra("activity", mActivityName);
        if(classFeatureSet.hasReportingBoardingPass() > 0) {
            acceptPhotoIntent.putExtra("scannedData", rawBarcode);
        }

        startActivity(acceptPhotoIntent);
    }

    /**
     * Builds the name/value list describing the item from the current form. A non-null
     * existingValues is updated and returned rather than copied, so entries already present keep
     * their position and get new values. Location, passenger and free-text properties are added
     * only when the class reports them, and checkAndAddProperty also drops any the class has not
     * enabled. Finally each required class property still missing is appended with a default:
     * 'false' for boolean, '0' for integer, '' otherwise.
     */
    private ArrayList<KeyValueAsStringDTO> fillOtherItemPropertyValues(ArrayList<KeyValueAsStringDTO> existingValues) {
        Set<String> requiredSet = new HashSet<String>();
        boolean existingFound = existingValues != null && existingValues.size() > 0;
        ArrayList<KeyValueAsStringDTO> retVal = existingValues == null ? new ArrayList<KeyValueAsStringDTO>() : existingValues;
        boolean checkMissionTypeProperties = missionOtherClass != null && missionOtherClass.getProperties() != null && missionOtherClass.getProperties().size() > 0;
        if(classFeatureSet.hasReportingWorkObjectItemType() > 0) {
            // Looked up before the row test. A row and seat that match no location still record
            // row and seat, just without the location id and section.
            AirplaneItemLocation selectedLocation = findAirplaneItemLocation(selectedRow, selectedSeat);
            if(selectedRow != null && selectedRow.getTitle() != null && selectedRow.getTitle().length() > 0) {
                checkAndAddProperty(retVal, MissionOtherItemsProperties.AIRCRAFT_ITEM_ROW.getName(), selectedRow.getTitle(), existingFound, checkMissionTypeProperties, missionOtherClass);
                checkAndAddProperty(retVal, MissionOtherItemsProperties.AIRCRAFT_ITEM_SEAT.getName(), selectedSeat, existingFound, checkMissionTypeProperties, missionOtherClass);
                if(selectedLocation != null) {
                    checkAndAddProperty(retVal, MissionOtherItemsProperties.AIRCRAFT_ITEM.getName(), String.valueOf(selectedLocation.Id), existingFound, checkMissionTypeProperties, missionOtherClass);
                    checkAndAddProperty(retVal, MissionOtherItemsProperties.AIRCRAFT_ITEM_SECTION.getName(), selectedLocation.sectionName, existingFound, checkMissionTypeProperties, missionOtherClass);
                }
            }
        }
        if(classFeatureSet.hasReportingBoardingPass() > 0) {
            String firstName = firstNameView.getText().toString();
            checkAndAddProperty(retVal, MissionOtherItemsProperties.PASSENGER_FIRST_NAME.getName(),
                    firstName, existingFound, checkMissionTypeProperties, missionOtherClass);

            checkAndAddProperty(retVal, MissionOtherItemsProperties.PASSENGER_LAST_NAME.getName(),
                    lastNameView.getText().toString(), existingFound, checkMissionTypeProperties, missionOtherClass);

            checkAndAddProperty(retVal, MissionOtherItemsProperties.PASSENGER_NAME_RECORD.getName(),
                    confirmationNumberView.getText().toString(), existingFound, checkMissionTypeProperties, missionOtherClass);

            // The scan flag is written only for new items, from whether barcode text is present:
            // 'true' when it is non-empty.
            if(!existingFound) {
                String boardingPassSet = String.valueOf(rawBarcode != null && rawBarcode.length() > 0);
                checkAndAddProperty(retVal, MissionOtherItemsProperties.BARCODE_SCAN_COMPLETE.getName(),
                        boardingPassSet, existingFound, checkMissionTypeProperties, missionOtherClass);
            }
        }
        if (classFeatureSet.hasFreeText() > 0) {
            checkAndAddProperty(retVal, MissionOtherItemsProperties.FREE_TEXT.getName(),
                    description.getText().toString(), existingFound, checkMissionTypeProperties, missionOtherClass);
        }
        // Configurable Properties based off Other Class
        if(checkMissionTypeProperties) {
            // Collects the names already present, so required properties are not added twice.
            for (KeyValueAsStringDTO keyValueAsStringDTO : retVal) {
                if(!requiredSet.contains(keyValueAsStringDTO.getName())) {
                    requiredSet.add(keyValueAsStringDTO.getName());
                }
            }
            for (OtherItemPropertyConfiguration configurationItem : missionOtherClass.getProperties()) {
                if(!configurationItem.isRequired() || requiredSet.contains(configurationItem.getName())){
                    continue;
                }
                String newTypeValue = "";
                if(configurationItem.getType() != null) {
                    switch(configurationItem.getType()) {
                        case "boolean":
                            newTypeValue = String.valueOf(false);
                            break;
                        case "integer":
                            newTypeValue = String.valueOf(0);
                            break;
                    }
                }
                retVal.add(new KeyValueAsStringDTO(configurationItem.getName(), newTypeValue));
            }
        }
        return retVal;
    }

    /**
     * Linear search by exact name; returns the first match, or null for a null list or no match.
     */
    public static KeyValueAsStringDTO getPropertyValue(ArrayList<KeyValueAsStringDTO> propertyValues, String propertyName) {
        if(propertyValues == null) {
            return null;
        }
        for (KeyValueAsStringDTO property: propertyValues) {
            if (propertyName.equals(property.getName())){
                return property;
            }
        }
        return null;
    }

    /**
     * Adds or updates one property. When the class has its own property configuration and this
     * name is not enabled in it, nothing is added and null is returned. Otherwise an existing
     * entry of that name is reused when existingFound, or a new one is appended, and either way
     * the value is set. Example: an existing entry with value '3' and a new value '4' leaves one
     * entry with '4'.
     */
    public static KeyValueAsStringDTO checkAndAddProperty(
            ArrayList<KeyValueAsStringDTO> retVal,
            String propertyName,
            String propertyValue,
            boolean existingFound,
            boolean checkMissionTypeProperties,
            MissionOtherClass missionOtherClass) {
        KeyValueAsStringDTO retProperty = null;
        if(checkMissionTypeProperties && !missionOtherClass.hasPropertyEnabled(propertyName)) {
            return retProperty;
        }
        if(existingFound) {
            retProperty =  getPropertyValue(retVal, propertyName);
        }
        if (retProperty == null) {
            retProperty = new KeyValueAsStringDTO(propertyName, propertyValue);
            retVal.add(retProperty);
        }
        retProperty.setValue(propertyValue); // just in case existing has out of date value
        return retProperty;
    }

    /**
     * Sends the new item to BackgroundOperationService without a photo, then navigates away
     * without waiting for a result. A running mission assigned to this user returns to the base
     * screen: the roster section for the team lead who leads this mission, the home section
     * otherwise. Any other mission returns to the lead other-item menu in the same kind of
     * activity that hosted this fragment.
     */
    private void submitWithoutPhoto() {
        Intent actionOnClick = new Intent(mActivity, BackgroundOperationService.class);
        actionOnClick.putExtra(BackgroundOperationService.EXTRA_OPERATION_TYPE,
                BackgroundOperationService.BackgroundOperationType.SubmitMissionOther);
        actionOnClick.putExtra(Mission.EXTRA_ID, mission.getId());
        actionOnClick.putExtra(MissionConstants.ITEM_CATEGORY_EXTRA, itemCategoryId);
        actionOnClick.putExtra(MissionConstants.ITEM_TYPE_EXTRA, selectedItemType);
        // Passing null builds a fresh property list from the form.
        actionOnClick.putParcelableArrayListExtra(MissionConstants.ITEM_TYPE_PROPERTY_VALUES_EXTRA, fillOtherItemPropertyValues(null));
        actionOnClick.putExtra("HasPhoto", false);
        if(classFeatureSet.hasReportingBoardingPass() > 0) {
            actionOnClick.putExtra("scannedData", rawBarcode);
        }
        mActivity.startService(actionOnClick);

        Intent startActivityIntent = null;
        if (mission.isRunning() && mission.isAssignedToMe()) {
            if (PreferencesHelper.getUserIsTeamLead(getActivity())
                    && mission.getLeadId() == PreferencesHelper.getUserId(getActivity())) {
                startActivityIntent = new Intent(getActivity(), MissionBaseActivity.class);
                startActivityIntent.putExtra(MissionConstants.MISSION_SCREEN, MissionConstants.ROSTER_SECTION);
            } else {
                startActivityIntent = new Intent(getActivity(), MissionBaseActivity.class);
                startActivityIntent.putExtra(MissionConstants.MISSION_SCREEN, MissionConstants.HOME_SECTION);
            }
        } else {
            if(mActivityName.equals(MissionTimeActivity.class.getName())) {
                startActivityIntent = new Intent(getActivity(), MissionTimeActivity.class);
                startActivityIntent.putExtra(MissionConstants.MISSION_SCREEN, MissionConstants.LEAD_OTHER_ITEM_MENU);
            } else if(mActivityName.equals(MissionArrive.class.getName())) {
                startActivityIntent = new Intent(getActivity(), MissionArrive.class);
                startActivityIntent.putExtra(MissionConstants.MISSION_SCREEN, MissionConstants.LEAD_OTHER_ITEM_MENU);
            } else {
                startActivityIntent = new Intent(getActivity(), MissionBaseActivity.class);
                startActivityIntent.putExtra(MissionConstants.MISSION_SCREEN, MissionConstants.LEAD_OTHER_ITEM_MENU);
            }
        }

        // CLEAR_TOP drops the activities above the target if it is already in the task.
        startActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(startActivityIntent);
    }

    /**
     * Finds the location for a row and seat using the row type's dimensions. For 0 it returns the
     * first location of the type whatever the seat; for 1 the name must equal the seat ignoring
     * case; for 2 the row number must also equal the row title. Example: row '14' of a
     * two-dimension type with seat 'c' matches the location named 'C' in row 14. Returns null for
     * a null row, no locations, or no match.
     */
    private AirplaneItemLocation findAirplaneItemLocation(MissionOtherLocationRowItem selectedRow, String selectedSeat) {
        if(selectedRow == null) {
            return null;
        } else if (airplaneItemLocations == null) {
            return null;
        }
        for (AirplaneItemLocation location: airplaneItemLocations) {
            if (location.Type == selectedRow.getWorkObjectItemType().getId()) {
                if (selectedRow.getWorkObjectItemType().getDimensions() == 0) {
                    if (location.Name.equalsIgnoreCase(selectedRow.getTitle())) {
                        // a location without dimensions is returned whether or not its name matches
                    }
                    return location;
                }else if (selectedRow.getWorkObjectItemType().getDimensions() > 0 &&
                        null != selectedSeat && location.Name.equalsIgnoreCase(selectedSeat)) {
                    if (selectedRow.getWorkObjectItemType().getDimensions() == 1) {
                        return location;
                    } else if (selectedRow.getWorkObjectItemType().getDimensions() == 2 && String.valueOf(location.RowNumber).equalsIgnoreCase(selectedRow.getTitle())) {
                        return location;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the first location with this id, or null.
     */
    private AirplaneItemLocation findAirplaneItemLocation(int locationId) {
        for (AirplaneItemLocation location : airplaneItemLocations) {
            if (location.Id == locationId) {
                return location;
            }
        }
        return null;
    }

    /**
     * Forces the keyboard open when the description gains focus, and hides it from the field's
     * window when focus leaves.
     */
    private void setDescriptionFocusChangeListener() {
        description.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    ((InputMethodManager) mActivity.getSystemService(
                            Context.INPUT_METHOD_SERVICE)).toggleSoftInput(
                            InputMethodManager.SHOW_FORCED, 0);
                } else {
                    ((InputMethodManager) mActivity.getSystemService(
                            Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
                            v.getWindowToken(), 0);
                }
            }
        });
    }

    /**
     * Copies the chosen type and the category id onto the edited item, then sends its property
     * list, refreshed in place from the form, as an update.
     */
    protected void sendEditItemRequest() {
        itemToEdit.itemType = selectedItemType;
        itemToEdit.category = itemToEdit.categoryObject.getId();
        submitEdit(fillOtherItemPropertyValues(itemToEdit.getPropertiesValues()));
    }

    private void submitItemWithoutAircraftItemAndFreeTextEdit() {
        ArrayList<KeyValueAsStringDTO> editProperties = new ArrayList<KeyValueAsStringDTO>();
        editProperties.add(new KeyValueAsStringDTO(MissionOtherItemsProperties.FREE_TEXT.getName(), description.getText().toString()));
        submitEdit(editProperties);
    }

    private void submitBoardingPassEdited() {
        ArrayList<KeyValueAsStringDTO> editProperties = new ArrayList<KeyValueAsStringDTO>();
        editProperties.add(new KeyValueAsStringDTO(MissionOtherItemsProperties.FREE_TEXT.getName(), description.getText().toString()));
        editProperties.add(new KeyValueAsStringDTO(MissionOtherItemsProperties.PASSENGER_FIRST_NAME.getName(), firstNameView.getText().toString()));
        editProperties.add(new KeyValueAsStringDTO(MissionOtherItemsProperties.PASSENGER_LAST_NAME.getName(), lastNameView.getText().toString()));
        editProperties.add(new KeyValueAsStringDTO(MissionOtherItemsProperties.PASSENGER_NAME_RECORD.getName(), confirmationNumberView.getText().toString()));
        editProperties.add(new KeyValueAsStringDTO(MissionOtherItemsProperties.AIRCRAFT_ITEM_SEAT.getName(), selectedSeat));
        editProperties.add(new KeyValueAsStringDTO(MissionOtherItemsProperties.AIRCRAFT_ITEM_ROW.getName(), selectedRow.getTitle()));
        submitEdit(editProperties);
    }

    /**
     * Replaces the item's properties and starts a RecoverItem operation with the Update action.
     * The ResultReceiver passed does not override onReceiveResult, so nothing here reacts to the
     * outcome and the screen moves on right away.
     */
    private void submitEdit(ArrayList<KeyValueAsStringDTO> editProperties) {
        itemToEdit.setPropertiesValues(editProperties);
        mActivity.startService(BackgroundOperationService.createIntent(mActivity, BackgroundOperationService.BackgroundOperationType.RecoverItem,
                new BundleBuilder()
                        .putParcelable(MissionOtherItem.EXTRA_ITEM, itemToEdit)
                        .putInt(BackgroundOperationService.EXTRA_OPERATION_DATA, MissionOtherItem.Action.Update.getValue())
                        .build(),
                new ResultReceiver(new Handler())));
        returnToRecoveryActivity();
    }

    /**
     * Opens the recovery screen for the edited item; CLEAR_TOP removes the activities above it if
     * it is already in the task.
     */
    protected void returnToRecoveryActivity() {
        Intent intent = new Intent(mActivity, MissionOtherRecoveryActivity.class);
        intent.putExtra(MissionOtherItem.EXTRA_ITEM, itemToEdit);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /*
     * Defines notification types that are received on this fragment
     */
    private void registerForNotification(){
        registerNotification(ActivityType.MissionOtherItemAdded);
        registerNotification(ActivityType.MissionOtherItemRecovered, false);
        registerNotification(ActivityType.MissionOtherItemDeleted);
    }

    public void handleUpdatePendingMissionNotifications(
            MissionService.OtherPendingNotificationType... types) {
        // The requested types are not consulted: team leads refresh Notes and OtherItems, everyone
        // else Notes only.
        if(PreferencesHelper.getUserIsTeamLead(mActivity)){
            mActivity.updatePendingMissionNotifications(MissionService.OtherPendingNotificationType.Notes, MissionService.OtherPendingNotificationType.OtherItems);
        }
        else {
            mActivity.updatePendingMissionNotifications(MissionService.OtherPendingNotificationType.Notes);
        }
    }

    // This handles the current fragment obsolete status bound to MissionActivity Status.
    public void onEventMainThread(MissionStatusEvent event) {
        // A PAUSE event replaces the mission container with MissionHomeFragment; any other event
        // is only logged.
        switch (event) {
            case PAUSE:
                mActivity.getSupportFragmentManager().beginTransaction()
                        .replace(R.id.mission_base_container, new MissionHomeFragment(),
                                MissionHomeFragment.class.getName()).commit();
                break;
            default:
                Log.w(TAG, "Illegal argument");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Balances the registration in onResume. The keyboard is hidden so it does not stay open
        // over the next screen.
        EventBus.getDefault().unregister(this);
        ((InputMethodManager)mActivity.getSystemService(
                Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
                description.getWindowToken(), 0);

        handleBackButton();

    }

    /**
     * Hands the title-bar button back. Hosts other than MissionArrive keep it hidden, and a
     * MissionArrive host that is not a MissionTimeActivity gets it set up again through
     * setLeftTitleButton.
     */
    private void handleBackButton() {
        if (!(mActivity instanceof MissionArrive)) {
            leftButton.setVisibility(View.GONE);
        } else if (mActivity instanceof MissionArrive && !(mActivity instanceof MissionTimeActivity)) {
            mActivity.setLeftTitleButton(leftButton);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (receiver != null) {
            try {
                mActivity.unregisterReceiver(receiver);
            } catch (Exception e) {
                // Receiver was already unregistered here, just eat this.
            }
        }
        // Dismisses any progress dialog still showing from the location download or the item-type
        // loading.
        DialogUtil.dismissSafely(progressDialog);
    }

}
