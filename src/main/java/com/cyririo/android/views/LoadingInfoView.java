/*
 * Shows a spinning image and loading text while work runs, then swaps to a message and text style
 * chosen by the outcome. Texts come from XML attributes or setters. The error text defaults to the
 * server_error string until an attribute or setter replaces it. initLayout inflates the child
 * views and loads the rotation, and every constructor calls it, so startLoading and stopLoading
 * can be used once the view exists. Styles are assigned only in initAttributes, so a view built
 * from code alone keeps them at 0.
 */
package com.cyririo.android.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyririo.android.R;
import com.cyririo.android.errors.CyririoErrorHelper;

public class LoadingInfoView extends RelativeLayout {

    /**
     * None hides the animation and leaves the text and style as they are.
     */
    public enum LoadingResult{
        None,
        Success,
        NoContent,
        Error
    }

    private Animation rotate;

    private ImageView loadingAnimation;
    private TextView loadingInfo;

    private String noContentText;
    private String loadingInfoText;
    private String errorText;

    private int loadingStyle;
    private int noContentStyle;
    private int errorStyle;

    public LoadingInfoView(Context context) {
        super(context);

        // Set before initAttributes so that an XML value can override it.
        errorText = context.getString(R.string.server_error);

        initLayout(context);
    }

    public LoadingInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);

        errorText = context.getString(R.string.server_error);

        initAttributes(context, attrs);
        initLayout(context);
    }

    public LoadingInfoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        errorText = context.getString(R.string.server_error);

        initAttributes(context, attrs);
        initLayout(context);
    }

    public void startLoading(){

        loadingInfo.setVisibility(View.VISIBLE);
        loadingInfo.setText(loadingInfoText);
        loadingInfo.setTextAppearance(loadingInfo.getContext(), loadingStyle);

        loadingAnimation.setVisibility(View.VISIBLE);
        loadingAnimation.startAnimation(rotate);
    }

    /**
     * success is unboxed, so it must not be null; false maps to NoContent, not to Error.
     */
    public void stopLoading(Boolean success){

        LoadingResult result = success ? LoadingResult.Success : LoadingResult.NoContent;
        stopLoading(result);
    }

    public void stopLoading(LoadingResult result){

        loadingAnimation.setVisibility(View.GONE);
        loadingAnimation.clearAnimation();

        int style = 0;

        switch (result){
            case Error:
                style = errorStyle;
                loadingInfo.setText(errorText);
                break;
            case NoContent:
                style = noContentStyle;
                loadingInfo.setText(noContentText);
                break;
            // Success keeps the current loading text and only reapplies the loading style.
            case Success:
                style = loadingStyle;
                break;
        }

        // Resource ids are positive, so 0 means no style was set and the current appearance stays.
        if(style > 0){
            loadingInfo.setTextAppearance(loadingInfo.getContext(), style);
        }
    }

    private void initLayout(Context context){

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.loading_info_view, this);

        loadingAnimation = (ImageView)findViewById(R.id.loadingAnimation);
        loadingInfo = (TextView)findViewById(R.id.loadingInfoText);

        rotate = AnimationUtils.loadAnimation(context, R.anim.rotation);
    }

    private void initAttributes(Context context, AttributeSet attrs) {

        try {

            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LoadingInfoView);
            // Only the attributes actually present in the XML are visited.
            final int N = a.getIndexCount();

            int id;

            for (int i = 0; i < N; ++i)
            {
                id = a.getIndex(i);

                switch (id){
                    case R.styleable.LoadingInfoView_txtLoadingError:
                        // The error and no-content texts are read as resource ids, so only string
                        // references take effect; -1 marks a literal or missing value, which is
                        // skipped.
                        id = a.getResourceId(id, -1);

                        if (id > 0){
                            errorText = context.getString(id);
                        }
                        break;
                    case R.styleable.LoadingInfoView_txtLoadingInfo:

                        // Unlike the other two texts, this one accepts a literal string as well as
                        // a reference.
                        loadingInfoText = a.getString(id);

                        break;
                    case R.styleable.LoadingInfoView_txtNoContent:
                        id = a.getResourceId(id, -1);

                        if (id > 0){
                            noContentText = context.getString(id);
                        }
                        break;
                }
            }
            // Releases the TypedArray, which is not used after this point.
            a.recycle();

            loadingStyle = R.style.loadingInfoDescription;

            noContentStyle = R.style.loadingInfoNoContent;

            errorStyle = R.style.loadingInfoError;
        }
        catch (Exception e){
            CyririoErrorHelper.logException("SPRING", null, e);
        }
    }

    public String getNoContentText() {
        return noContentText;
    }

    public void setNoContentText(String noContentText) {
        this.noContentText = noContentText;
    }

    public String getLoadingInfoText() {
        return loadingInfoText;
    }

    public void setLoadingInfoText(String loadingInfoText) {
        this.loadingInfoText = loadingInfoText;
    }

    public String getErrorText() {
        return errorText;
    }

    public void setErrorText(String errorText) {
        this.errorText = errorText;
    }

    public int getLoadingStyle() {
        return loadingStyle;
    }

    public void setLoadingStyle(int loadingStyle) {
        this.loadingStyle = loadingStyle;
    }

    public int getNoContentStyle() {
        return noContentStyle;
    }

    public void setNoContentStyle(int noContentStyle) {
        this.noContentStyle = noContentStyle;
    }

    public int getErrorStyle() {
        return errorStyle;
    }

    public void setErrorStyle(int errorStyle) {
        this.errorStyle = errorStyle;
    }
}
