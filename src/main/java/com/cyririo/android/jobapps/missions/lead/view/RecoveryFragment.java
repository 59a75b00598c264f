/*
 * Shows one lost item with recover, edit and delete buttons for it. onCreate builds the presenter
 * and hands it the saved state or the arguments. onCreateView inflates and binds the views, and
 * onViewCreated then has the presenter push the item into setItem, which fills in the texts, photo
 * and button label. Button clicks go back to the presenter through onClick. Most detail lines come
 * from generateTwoLinesText, which puts a value line over a smaller grey label line using spans
 * prepared in onCreate.
 */
package com.cyririo.android.jobapps.missions.lead.view;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.cyririo.android.R;
import com.cyririo.android.jobapps.missions.lead.presenter.RecoveryPresenter;
import com.cyririo.android.jobapps.missions.lead.presenter.RecoveryPresenterImpl;
import com.cyririo.android.jobapps.missions.model.MissionOtherClassFeatureSet;
import com.cyririo.android.missions.model.MissionOtherClass;
import com.cyririo.android.missions.model.MissionOtherItem;
import com.cyririo.android.missions.model.MissionOtherItemsProperties;
import com.cyririo.android.missions.service.GlobalMissionService;
import com.cyririo.android.util.BitmapCache;
import com.cyririo.android.util.EllipsizeLineSpan;
import com.cyririo.android.util.KeyValueAsStringDTO;
import com.cyririo.android.util.PreferencesHelper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RecoveryFragment extends Fragment implements RecoveryView, View.OnClickListener {

    public static final String TAG = "RecoveryFragment";

    /**
     * A fresh feature set whose flag decides in setItem whether the row and seat lines are hidden.
     */
    MissionOtherClassFeatureSet categoryFeatureSet = new MissionOtherClassFeatureSet();

    private RecoveryPresenter mPresenter;

    /**
     * These spans are shared by every two-line text. They are created in onCreate, so they exist
     * before setItem runs.
     */
    private ForegroundColorSpan colorSpan;
    private AbsoluteSizeSpan sizeSpan;

    /**
     * The fields stay package-private so the view injector in this package can assign them.
     */
    @InjectView(R.id.recoveryItemCategory)
    TextView itemCategory;
    @InjectView(R.id.recoveryItemPhoto)
    ImageView itemPhoto;
    @InjectView(R.id.recoveryItemDescription)
    TextView itemDescription;
    @InjectView(R.id.recoveryItemType)
    TextView itemType;
    @InjectView(R.id.recoveryItemRow)
    TextView itemRow;
    @InjectView(R.id.recoveryItemSeat)
    TextView itemSeat;
    @InjectView(R.id.recoveryAgentName)
    TextView agentName;
    @InjectView(R.id.recoveryRecoverButton)
    Button recoverButton;
    @InjectView(R.id.recoveryEditButton)
    Button editButton;
    @InjectView(R.id.recoveryDeleteButton)
    Button deleteButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        mPresenter = new RecoveryPresenterImpl(this, getActivity());

        // When saved state is present, it is used instead of the arguments.
        if (savedInstanceState != null) {
            mPresenter.onCreate(savedInstanceState);
        } else {
            mPresenter.onCreate(getArguments());
        }

        // Size and colour for the label line. AbsoluteSizeSpan with dip set to false takes the
        // size in pixels.
        int profileFontSmall = getResources().getDimensionPixelOffset(R.dimen.profileFontSmall);
        int cyririoDarkerBorderGray = getResources().getColor(R.color.cyririoDarkerBorderGray);

        sizeSpan = new AbsoluteSizeSpan(profileFontSmall, false);
        colorSpan = new ForegroundColorSpan(cyririoDarkerBorderGray);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.recovery_fragment, container, false);
        // Binding must happen here, before onViewCreated, because setItem and the click listeners
        // use these fields.
        ButterKnife.inject(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        mPresenter.onViewCreated();

        resizeButtonIcon(recoverButton);
        resizeButtonIcon(editButton);
        resizeButtonIcon(deleteButton);

        recoverButton.setOnClickListener(this);
        editButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
    }

    /**
     * Shrinks the button's left compound drawable to the icon size minus its padding; for example,
     * 48 px minus 8 px gives a 40 by 40 icon. setCompoundDrawables keeps these bounds, while the
     * intrinsic-bounds variant would reset them. The layout must give each button a left drawable,
     * or icon is null.
     */
    private void resizeButtonIcon(Button b) {
        Drawable icon = b.getCompoundDrawables()[0];
        int imageSize = getResources().getDimensionPixelOffset(R.dimen.profile_stats_icon_size) -
                getResources().getDimensionPixelOffset(R.dimen.profile_stats_icon_padding);
        icon.setBounds(0, 0, imageSize, imageSize);
        b.setCompoundDrawables(icon, null, null, null);
    }

    @Override
    public void setItem(MissionOtherItem item) {

        String itemRowStr = "";
        String itemSeatStr = "";
        String photoUrl = "";

        // Scans the item's name/value properties. When a name repeats, the last value wins for
        // photo, row and seat, and the description shows the last free text. Any other property
        // names are ignored.
        for(int i = 0; i < item.getPropertiesValues().size(); i++) {

            KeyValueAsStringDTO propertyValue = item.getPropertiesValues().get(i);

            if(propertyValue.getName().equals(MissionOtherItemsProperties.PHOTO_URL.getName())){
                photoUrl = propertyValue.getValue();
            } else if(propertyValue.getName().equals(MissionOtherItemsProperties.FREE_TEXT.getName())) {
                itemDescription.setText(propertyValue.getValue());
            } else if(propertyValue.getName().equals(MissionOtherItemsProperties.AIRCRAFT_ITEM_ROW.getName())) {
                itemRowStr = propertyValue.getValue();
            } else if(propertyValue.getName().equals(MissionOtherItemsProperties.AIRCRAFT_ITEM_SEAT.getName())) {
                itemSeatStr = propertyValue.getValue();
            }
        }

        // An unknown category id leaves the category label empty.
        MissionOtherClass category = GlobalMissionService.getInstance().getMissionOtherClassById(item.category);
        itemCategory.setText(category != null ? category.getName() : "");
        // Overwrites the item's category id with the id of its category object, which changes the
        // item that was passed in.
        item.category = item.categoryObject.getId();

        // The photo URI joins the configured images base URL with the photo property, or with the
        // empty string when there is none. Picasso loads the image asynchronously into the image
        // view.
        Uri uri = BitmapCache.buildBitmapUri(PreferencesHelper.getAmazonImagesUrl(getActivity()), photoUrl);
        BitmapCache.getPicassoInstance(getActivity()).load(uri).into(itemPhoto);

        item.picture = photoUrl;
        itemPhoto.setVisibility(View.VISIBLE);

        SpannableStringBuilder itemTypeStr = generateTwoLinesText(MissionOtherItem.getItemName(item.itemType, item.categoryObject.getId()), getString(R.string.scorecard_airplane_type_label));
        itemType.setText(itemTypeStr);

        itemRow.setText(generateTwoLinesText(itemRowStr, getString(R.string.row_area_text)));
        itemSeat.setText(generateTwoLinesText(itemSeatStr, getString(R.string.seat_location_text)));

        agentName.setText(generateTwoLinesText(item.teamMember.getFirstName() + " " + item.teamMember.getLastName(), getString(R.string.recover_item_discoverer)));

        // Only the category reference code MOC#1 gets the lost-and-found label. Every other code
        // gets the security label.
        switch (item.categoryObject.getRefCode()) {
            case "MOC#1":
                recoverButton.setText(getString(R.string.lost_and_found_recovery_button));
                break;
            default:
                recoverButton.setText(getString(R.string.security_recovery_button));
                break;
        }

        // A flag of zero hides the row and seat lines, and any other value leaves them visible.
        if(categoryFeatureSet.hasReportingWorkObjectItemType() == 0) {

            itemRow.setVisibility(View.GONE);
            itemSeat.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        // Lets the presenter release its activity reference once the fragment is gone.
        mPresenter.destroy();
    }

    /**
     * Puts text1 on a first line and text2 on a second line, with the second line smaller and
     * grey; a null part becomes --. Temporary #1. and #2. markers let a regex find the first line.
     * Example: text1 12 and text2 Row give #1.12\n#2.Row, of length 12. The size and colour spans
     * cover 5 to 12, which is the newline and the whole second line.
     */
    private SpannableStringBuilder generateTwoLinesText(String text1, String text2) {

        text2 = (text2 == null) ? "--" : text2;
        text1 = (text1 == null) ? "--" : text1;

        String line1 = "#1." + text1;
        String line2 = "#2." + text2;

        SpannableStringBuilder str = new SpannableStringBuilder(line1 + "\n" + line2);
        str.setSpan(sizeSpan, line1.length(), str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        str.setSpan(colorSpan, line1.length(), str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        EllipsizeLineSpan ellipsizeLineSpan = new EllipsizeLineSpan();
        // The dot does not match a newline, so the pattern runs from a # up to the first newline;
        // in the example that is only #1.12\n, at 0 to 6. The second line has no trailing newline,
        // so only the first line receives the ellipsize span.
        Matcher matcher = Pattern.compile("#.*\\n", Pattern.CASE_INSENSITIVE).matcher(str);
        while (matcher.find()) {

            // The same span object is set on every match. Setting a span that is already on the
            // text moves it, so only the last match keeps it.
            str.setSpan(ellipsizeLineSpan, matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // strip the "#1." and "#2." line markers used for matching
        str.replace(0,3,"");
        // After #1. is removed, the text is 12\n#2.Row and the last # is at 3. Removing 3 to 6
        // leaves 12\nRow, and the spans shift along with the text.
        int index = str.toString().lastIndexOf("#");
        str.replace(index, index + 3, "");

        return str;
    }

    @Override
    public void onClick(View view) {

        // Clicks from any other view are ignored.
        switch(view.getId()) {

            case R.id.recoveryRecoverButton:
                mPresenter.recover();
                break;
            case R.id.recoveryEditButton:
                mPresenter.edit();
                break;
            case R.id.recoveryDeleteButton:
                mPresenter.delete();
                break;
        }
    }
}
