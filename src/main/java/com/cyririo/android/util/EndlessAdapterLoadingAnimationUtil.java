package com.cyririo.android.util;

import android.content.Context;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyririo.android.R;
import com.cyririo.android.contacts.model.EndlessContactsAdapter;

/**
 * Shows a paged list's first load over the list: the spinning image while loading, then nothing,
 * or the "nothing here" text when the list stays empty (the error message on an error). The list
 * itself stays visible, since its pending row is what asks for the next page.
 */
public class EndlessAdapterLoadingAnimationUtil implements EndlessContactsAdapter.OnEmptyAdapterListener {

    private final Context context;
    private final ImageView loadingImage;
    private final TextView emptyText;

    public EndlessAdapterLoadingAnimationUtil(Context context, ImageView loadingImage, TextView emptyText, ListView list) {
        this.context = context;
        this.loadingImage = loadingImage;
        this.emptyText = emptyText;
    }

    @Override
    public void onStartLoading() {
        emptyText.setVisibility(View.GONE);
        loadingImage.setVisibility(View.VISIBLE);
        loadingImage.startAnimation(AnimationUtils.loadAnimation(context, R.anim.rotation));
    }

    @Override
    public void onEmpty() {
        stopLoading();
        emptyText.setVisibility(View.VISIBLE);
    }

    @Override
    public void onNotEmpty() {
        stopLoading();
        emptyText.setVisibility(View.GONE);
    }

    @Override
    public void onError(String errorMessage) {
        stopLoading();
        emptyText.setText(errorMessage);
        emptyText.setVisibility(View.VISIBLE);
    }

    @Override
    public void onError(int errorCode, String message) {
        onError(message);
    }

    private void stopLoading() {
        loadingImage.clearAnimation();
        loadingImage.setVisibility(View.GONE);
    }
}
