/*
 * Binds the three buttons, the list view and the swipe-refresh layout of an
 * ObservationWorkFragment to the views with matching ids in a given source, and nulls them on
 * reset.
 */
package com.cyririo.android.jobapps.view;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import butterknife.ButterKnife;

import com.cyririo.android.R;

public class ObservationWorkFragment$$ViewInjector<T extends ObservationWorkFragment> implements ButterKnife.Injector<T> {
    @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.myObservation, "field 'myObservationBtn'");
        // The explicit type argument casts the found view to the field's type. A missing view, or
        // one of another type, makes the injection fail with the quoted field name in the error.
        target.myObservationBtn = finder.<Button>castView(view, R.id.myObservation, "field 'myObservationBtn'");
        view = finder.findRequiredView(source, R.id.otherObservation, "field 'otherObservationBtn'");
        target.otherObservationBtn = finder.<Button>castView(view, R.id.otherObservation, "field 'otherObservationBtn'");
        view = finder.findRequiredView(source, R.id.createObservationButton, "field 'createObservationBtn'");
        target.createObservationBtn = finder.<Button>castView(view, R.id.createObservationButton, "field 'createObservationBtn'");
        view = finder.findRequiredView(source, R.id.observationListView, "field 'observationListView'");
        target.observationListView = finder.<ListView>castView(view, R.id.observationListView, "field 'observationListView'");
        view = finder.findRequiredView(source, R.id.observationSwipeRefresh, "field 'swipeRefreshLayout'");
        target.swipeRefreshLayout = finder.<SwipeRefreshLayout>castView(view, R.id.observationSwipeRefresh, "field 'swipeRefreshLayout'");
    }

    /**
     * Clears every bound field so the target stops holding views from the released layout.
     */
    @Override public void reset(T target) {
        target.myObservationBtn = null;
        target.otherObservationBtn = null;
        target.createObservationBtn = null;
        target.observationListView = null;
        target.swipeRefreshLayout = null;
    }
}
