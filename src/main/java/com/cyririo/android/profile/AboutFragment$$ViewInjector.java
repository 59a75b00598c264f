/*
 * Binds the eight AboutFragment view fields to a layout and clears them again. inject looks up
 * each id through the finder as a required view and casts it to the field's declared type. reset
 * sets every one of those same fields back to null. The quoted field names are passed so the
 * finder can describe which field a lookup was for.
 */
package com.cyririo.android.profile;

import butterknife.ButterKnife;

import com.cyririo.android.R;

public class AboutFragment$$ViewInjector<T extends AboutFragment> implements ButterKnife.Injector<T> {
  /**
   * Every lookup goes through findRequiredView, so a layout lacking any of these ids fails during
   * injection instead of leaving a null field. The scrollView field is bound to the
   * certificationScrollView id, not to an id of its own name.
   */
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    target.scrollView = finder.castView(finder.findRequiredView(source, R.id.certificationScrollView, "field 'scrollView'"), R.id.certificationScrollView, "field 'scrollView'");
    target.aboutCard = finder.castView(finder.findRequiredView(source, R.id.aboutCard, "field 'aboutCard'"), R.id.aboutCard, "field 'aboutCard'");
    target.credentialsCard = finder.castView(finder.findRequiredView(source, R.id.credentialsCard, "field 'credentialsCard'"), R.id.credentialsCard, "field 'credentialsCard'");
    target.currentCompanyItem = finder.castView(finder.findRequiredView(source, R.id.currentCompany, "field 'currentCompanyItem'"), R.id.currentCompany, "field 'currentCompanyItem'");
    target.currentAirportItem = finder.castView(finder.findRequiredView(source, R.id.currentAirport, "field 'currentAirportItem'"), R.id.currentAirport, "field 'currentAirportItem'");
    target.cyririoNumberItem = finder.castView(finder.findRequiredView(source, R.id.cyririoId, "field 'cyririoNumberItem'"), R.id.cyririoId, "field 'cyririoNumberItem'");
    target.credentialsGridView = finder.castView(finder.findRequiredView(source, R.id.certificationsGridView, "field 'credentialsGridView'"), R.id.certificationsGridView, "field 'credentialsGridView'");
    target.loadingInfoView = finder.castView(finder.findRequiredView(source, R.id.loadingInfoView, "field 'loadingInfoView'"), R.id.loadingInfoView, "field 'loadingInfoView'");
  }

  /**
   * Undoes inject so the fragment keeps no references into a discarded view hierarchy; it must
   * clear the same eight fields that inject assigns.
   */
  @Override public void reset(T target) {
    target.scrollView = null;
    target.aboutCard = null;
    target.credentialsCard = null;
    target.currentCompanyItem = null;
    target.currentAirportItem = null;
    target.cyririoNumberItem = null;
    target.credentialsGridView = null;
    target.loadingInfoView = null;
  }
}
