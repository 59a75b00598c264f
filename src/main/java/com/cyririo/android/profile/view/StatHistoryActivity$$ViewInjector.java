/*
 * Binds StatHistoryActivity's title text view, list and loading view from its layout, and routes
 * list item taps to the activity's listItemClicked with the tapped position; reset only nulls the
 * three fields. Each id must be found or findRequiredView throws, and the list view must be an
 * AdapterView for the listener cast to hold.
 */
package com.cyririo.android.profile.view;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.cyririo.android.R;
import com.cyririo.android.views.LoadingInfoView;

public class StatHistoryActivity$$ViewInjector<T extends com.cyririo.android.profile.view.StatHistoryActivity> implements ButterKnife.Injector<T> {
    @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.action_bar_title, "field 'headerTitle'");
        target.headerTitle = finder.castView(view, R.id.action_bar_title, "field 'headerTitle'");
        // The description names both the field and the click handler, because this one lookup
        // serves both bindings.
        view = finder.findRequiredView(source, R.id.listView, "field 'listView' and method 'listItemClicked'");
        target.listView = finder.castView(view, R.id.listView, "field 'listView'");
        ((AdapterView<?>) view).setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override public void onItemClick(
                            AdapterView<?> parent,
                            View itemView,
                            int position,
                            long id
                    ) {
                        // Only the position is passed on; the parent, row view and row id are
                        // dropped.
                        target.listItemClicked(position);
                    }
                });
        view = finder.findRequiredView(source, R.id.loadingInfoView, "field 'loadingInfoView'");
        target.loadingInfoView = finder.castView(view, R.id.loadingInfoView, "field 'loadingInfoView'");
    }

    @Override public void reset(T target) {
        target.headerTitle = null;
        target.listView = null;
        target.loadingInfoView = null;
    }
}
