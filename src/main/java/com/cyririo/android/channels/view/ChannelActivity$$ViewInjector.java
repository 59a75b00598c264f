/*
 * Binds five views of a ChannelActivity layout to the activity's fields after the parent injector
 * binds its own, and clears them again on reset. Each lookup uses findRequiredView, so a layout
 * missing any of these ids fails during inject instead of leaving a null field; castView then
 * casts each view to its field's type.
 */
package com.cyririo.android.channels.view;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.cyririo.android.R;
import com.cyririo.android.home.AbstractGlobalActivity$$ViewInjector;
import com.cyririo.android.views.LoadingInfoView;

public class ChannelActivity$$ViewInjector<T extends ChannelActivity> extends AbstractGlobalActivity$$ViewInjector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    // The parent runs first so the base activity's views are bound before these.
    super.inject(finder, target, source);

    View view;
    // The quoted text names the field in the error raised when the id is missing or the cast
    // fails.
    view = finder.findRequiredView(source, R.id.channel_swipe_refresh, "field 'swipeRefreshLayout'");
    target.swipeRefreshLayout = finder.castView(view, R.id.channel_swipe_refresh, "field 'swipeRefreshLayout'");
    view = finder.findRequiredView(source, R.id.no_internet_connection_banner, "field 'noInternetConnectionBanner'");
    target.noInternetConnectionBanner = finder.castView(view, R.id.no_internet_connection_banner, "field 'noInternetConnectionBanner'");
    view = finder.findRequiredView(source, R.id.action_bar_title, "field 'txtActionBarTitle'");
    target.txtActionBarTitle = finder.castView(view, R.id.action_bar_title, "field 'txtActionBarTitle'");
    view = finder.findRequiredView(source, R.id.list_view_channel, "field 'channelListView'");
    target.channelListView = finder.castView(view, R.id.list_view_channel, "field 'channelListView'");
    view = finder.findRequiredView(source, R.id.view_loading, "field 'loadingInfoView'");
    target.loadingInfoView = finder.castView(view, R.id.view_loading, "field 'loadingInfoView'");
  }

  @Override public void reset(T target) {
    // The parent reset runs first, then these five fields are nulled so the activity no longer
    // holds the views.
    super.reset(target);

    target.swipeRefreshLayout = null;
    target.noInternetConnectionBanner = null;
    target.txtActionBarTitle = null;
    target.channelListView = null;
    target.loadingInfoView = null;
  }
}
