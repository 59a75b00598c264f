/*
 * Binds the work screen's views to fields of a WorkActivity and clears them again. inject first
 * runs the parent binder, then looks up each view by id, casts it to the field's type and assigns
 * it. reset runs the parent reset and then sets the same four fields to null.
 */
package com.cyririo.android.jobapps.missions.lead;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.cyririo.android.R;
import com.cyririo.android.home.AbstractGlobalActivity$$ViewInjector;
import com.cyririo.android.views.LoadingInfoView;

public class WorkActivity$$ViewInjector<T extends com.cyririo.android.jobapps.missions.lead.WorkActivity>
		extends AbstractGlobalActivity$$ViewInjector<T> {

	@Override
	public void inject(ButterKnife.Finder finder, T target, Object source) {
		super.inject(finder, target, source);

		View view;
		// Each lookup is required, and ButterKnife names the field given here when the id cannot
		// be found.
		view = (View) finder.findRequiredView(source,
				R.id.workNotification, "field 'notificationCounter'");
		target.notificationCounter = (TextView) finder.castView(view,
				R.id.workNotification, "field 'notificationCounter'");
		view = (View) finder.findRequiredView(source,
				R.id.loadingInfoView, "field 'loadingInfoView'");
		target.loadingInfoView = (LoadingInfoView) finder.castView(view, R.id.loadingInfoView,
				"field 'loadingInfoView'");
		view = (View) finder.findRequiredView(source,
				R.id.workMenuListView, "field 'menuListView'");
		target.menuListView = (ListView) finder.castView(view, R.id.workMenuListView,
				"field 'menuListView'");
		view = (View) finder.findRequiredView(source,
				R.id.workAirportSelectionIcon, "field 'airportSelectionIcon'");
		// No cast is done because the field is declared as a plain View.
		target.airportSelectionIcon = view;
	}

	@Override
	public void reset(T target) {
		super.reset(target);

		target.notificationCounter = null;
		target.loadingInfoView = null;
		target.menuListView = null;
		target.airportSelectionIcon = null;
	}
}
