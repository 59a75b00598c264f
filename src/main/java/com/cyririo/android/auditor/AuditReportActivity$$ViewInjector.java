/*
 * Binds the two views that AuditReportActivity needs from its layout into its fields, and clears
 * them again. inject finds each view by id, which fails through the finder if the view is missing,
 * and casts it to the field's type. reset nulls both fields so the activity no longer holds the
 * views.
 */
package com.cyririo.android.auditor;

import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;

import butterknife.ButterKnife;

import com.cyririo.android.R;

public class AuditReportActivity$$ViewInjector<T extends com.cyririo.android.auditor.AuditReportActivity> implements ButterKnife.Injector<T> {
    @Override
    public void inject(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.auditReportLoadingAnimation, "field 'loadingAnimation'");
        target.loadingAnimation = (ImageView) finder.castView(view, R.id.auditReportLoadingAnimation, "field 'loadingAnimation'");
        view = finder.findRequiredView(source, R.id.auditReportWrapper, "field 'wrapperScrollView'");
        target.wrapperScrollView = (ScrollView) finder.castView(view, R.id.auditReportWrapper, "field 'wrapperScrollView'");
    }

    @Override
    public void reset(T target) {
        target.loadingAnimation = null;
        target.wrapperScrollView = null;
    }
}
