/*
 * Binds the conversation activity's three views: inject finds each required view by id in the
 * source through the Butter Knife finder and assigns it to the matching field, casting the loading
 * and banner views to their field types, and reset clears the same three fields to null.
 */
package com.cyririo.android.channels.view;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.cyririo.android.R;
import com.cyririo.android.views.LoadingInfoView;

public class ChannelConversationActivity$$ViewInjector<T extends com.cyririo.android.channels.view.ChannelConversationActivity> implements ButterKnife.Injector<T> {
    @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.fragment_loading, "field 'fragmentLoadingInfoView'");
        target.fragmentLoadingInfoView = finder.castView(view, R.id.fragment_loading, "field 'fragmentLoadingInfoView'");
        view = finder.findRequiredView(source, R.id.no_internet_connection_banner, "field 'noInternetConnectionBanner'");
        target.noInternetConnectionBanner = finder.castView(view, R.id.no_internet_connection_banner, "field 'noInternetConnectionBanner'");
        // The container field is a plain View, so it is assigned without a cast.
        view = finder.findRequiredView(source, R.id.channel_fragment_container, "field 'fragmentContainerView'");
        target.fragmentContainerView = view;
    }

    @Override public void reset(T target) {
        target.fragmentLoadingInfoView = null;
        target.noInternetConnectionBanner = null;
        target.fragmentContainerView = null;
    }
}
