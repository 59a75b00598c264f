/*
 * Shows one failed outcome of an audit as a single page. onCreate reads the outcome item, the
 * audit id and a photo index from the fragment arguments. onCreateView then fills the layout with
 * the user's portrait, the selected photo, the agent, section, seat, item name, description and an
 * optional comment. Because the photo is picked by index, several fragments can show the same
 * item, each with a different photo. Picasso loads the photo while a rotation animation runs on
 * the image view, and its callback stops the spin. A nested TypefaceSpan subclass is also declared
 * here.
 */
package com.cyririo.android.auditor;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.TypefaceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyririo.android.R;
import com.cyririo.android.auditor.model.FailedOutputItem;
import com.cyririo.android.server.ProfileService;
import com.cyririo.android.util.BitmapCache;
import com.cyririo.android.util.PreferencesHelper;
import com.cyririo.android.util.ResizableImageView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class FailedOutcomeFragment extends Fragment {

    /**
     * These are the argument keys used by the pager screen. The audit id uses
     * FailedOutcomesScreen.EXTRA_AUDIT_ID rather than a key of its own.
     */
    public static final String EXTRA_OUTCOME = "extraOutcome";
    public static final String EXTRA_PHOTO_INDEX = "extraPhotoIndex";
    private FailedOutputItem failedOutputItem;
    private int auditId;
    private int index;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // onCreateView reads failedOutputItem with no null check. The arguments must therefore
            // carry EXTRA_OUTCOME, or the view cannot be built.
            failedOutputItem = getArguments().getParcelable(EXTRA_OUTCOME);
            auditId = getArguments().getInt(FailedOutcomesScreen.EXTRA_AUDIT_ID);
            // When the key is absent the index is 0, the first photo. Pages built for items
            // without photos leave this key out.
            index = getArguments().getInt(EXTRA_PHOTO_INDEX, 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.failed_outcome_fragment, container, false);

        ImageView avatar = (ImageView) view.findViewById(R.id.userPortrait);
        // The portrait is shown only when the item has a photo key. Otherwise it is set to GONE,
        // so it takes no space in the layout.
        if (!TextUtils.isEmpty(failedOutputItem.getAmazonPhoto())) {
            ProfileService.getInstance().setUserProfilePhoto(failedOutputItem.getAmazonPhoto(), avatar);
        } else {
            avatar.setVisibility(View.GONE);
        }

        final ResizableImageView outcomePicture = (ResizableImageView) view.findViewById(R.id.outcomePicture);
        if (failedOutputItem.getPhotoFileNames() != null && failedOutputItem.getPhotoFileNames().size() > 0) {
            // index must lie within the photo list, or get throws IndexOutOfBoundsException.
            // FailedOutcomesScreen builds one page for each index from 0 to size-1.
            Uri bitmapUri = BitmapCache.buildBitmapUri(PreferencesHelper.getAmazonImagesUrl(getActivity()),
                    failedOutputItem.getPhotoFileNames().get(index));

            // The spin runs on the target view itself while the placeholder shows. Both callbacks
            // clear it, so it stops once either the photo or the error drawable is in place.
            Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotation);
            outcomePicture.startAnimation(animation);

            Picasso.with(container.getContext()).load(bitmapUri).placeholder(R.drawable.loading_animation_blue)
                    .error(R.drawable.call_error).into(outcomePicture, new com.squareup.picasso.Callback() {
                @Override
                public void onSuccess() {
                    outcomePicture.clearAnimation();
                    // Top-aligned fit-to-width scaling is applied only after a successful load.
                    // The placeholder and error drawables keep the layout's own scaling.
                    outcomePicture.setScaleType(ImageView.ScaleType.FIT_START);
                    outcomePicture.setFitToWidth(true);
                }

                @Override
                public void onError() {
                    outcomePicture.clearAnimation();
                }
            });
        } else {
            // With no photo file names, the picture area is filled with a plain light gray color
            // resource.
            outcomePicture.setImageResource(R.color.cyririoVeryLightGray);
        }

        TextView outcomeTitle = (TextView) view.findViewById(R.id.outcomeTitle);
        TextView agentName = (TextView) view.findViewById(R.id.agentName);
        TextView sectionName = (TextView) view.findViewById(R.id.sectionName);
        TextView seat = (TextView) view.findViewById(R.id.second_text);
        TextView outcomeName = (TextView) view.findViewById(R.id.outcomeName);
        TextView outcomeDescription = (TextView) view.findViewById(R.id.outcomeDescription);
        TextView failedOutcomeComment = (TextView) view.findViewById(R.id.failedOutcomeComment);

        agentName.setText(failedOutputItem.getUserName());
        sectionName.setText(failedOutputItem.getSectionName());
        // getLocationRowNumber must not be null here. For example, row "12" with location "B"
        // formats R.string.seat with ("12", "B"), while row "0" shows only "B".
        if (!failedOutputItem.getLocationRowNumber().equalsIgnoreCase("0")) { //Row "0" means there is no seat
            String failedOutcomeSeat = getString(R.string.seat, failedOutputItem.getLocationRowNumber(), failedOutputItem.getLocationName());
            seat.setText(failedOutcomeSeat);
        } else {
            seat.setText(failedOutputItem.getLocationName());
        }
        outcomeName.setText(failedOutputItem.getItemName());
        outcomeDescription.setText(failedOutputItem.getDescription());

        // The comment is parsed as HTML and appended after the label text, keeping its spans. It
        // is made visible only when it is non-empty; otherwise the view keeps its layout
        // visibility.
        if (failedOutputItem.getComment() != null && failedOutputItem.getComment().length() > 0) {
            SpannableStringBuilder comment = new SpannableStringBuilder(getString(R.string.failed_outcome_comments));
            comment.append(Html.fromHtml(failedOutputItem.getComment()));
            failedOutcomeComment.setText(comment);
            failedOutcomeComment.setVisibility(View.VISIBLE);
        }

        return view;
    }

    /**
     * Stores a Typeface given at construction. Its draw-state and measure-state overrides have
     * empty bodies, so applying this span leaves the paint as it is.
     */
    public static class CustomTypefaceSpan extends TypefaceSpan {
        private final Typeface newType;

        public CustomTypefaceSpan(String family, Typeface type) {
            super(family);
            newType = type;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
        }

        @Override
        public void updateMeasureState(TextPaint paint) {
        }

        /**
         * Sets tf on the paint and simulates any style the old typeface had that tf lacks. For
         * example, old BOLD_ITALIC (3) with tf BOLD (1) gives fake = 3 & ~1 = 2, which is ITALIC.
         * That case only adds a -0.25 skew, not fake bold. A null old typeface counts as style 0,
         * so nothing is simulated.
         */
        private static void applyCustomTypeFace(Paint paint, Typeface tf) {
            int oldStyle;
            Typeface old = paint.getTypeface();
            if (old == null) {
                oldStyle = 0;
            } else {
                oldStyle = old.getStyle();
            }

            int fake = oldStyle & ~tf.getStyle();
            if ((fake & Typeface.BOLD) != 0) {
                paint.setFakeBoldText(true);
            }

            if ((fake & Typeface.ITALIC) != 0) {
                paint.setTextSkewX(-0.25f);
            }

            paint.setTypeface(tf);
        }
    }
}
