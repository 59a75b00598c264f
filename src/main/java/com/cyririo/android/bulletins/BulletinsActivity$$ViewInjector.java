/*
 * Binds the four views of the bulletins screen onto a BulletinsActivity and releases them again,
 * on top of the global activity injector. inject lets the parent bind its inherited fields first,
 * then looks up each id in the source and casts the view to the field's type. reset calls the
 * parent's reset, then nulls the same four fields.
 */
package com.cyririo.android.bulletins;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.cyririo.android.R;
import com.cyririo.android.home.AbstractGlobalActivity$$ViewInjector;

public class BulletinsActivity$$ViewInjector<T extends BulletinsActivity> extends AbstractGlobalActivity$$ViewInjector<T> {
  @Override public void inject(ButterKnife.Finder finder, T target, Object source) {
    // The parent runs first so the inherited views are bound before the subclass fields.
    super.inject(finder, target, source);

    View view;
    // findRequiredView fails with the quoted description if the layout lacks this id, so any field
    // renamed here must keep its id in the layout.
    view = finder.findRequiredView(source, R.id.bulletins_list, "field 'bulletinsRecycleView'");
    target.bulletinsRecycleView = finder.castView(view, R.id.bulletins_list, "field 'bulletinsRecycleView'");
    view = finder.findRequiredView(source, R.id.search_bar, "field 'searchView'");
    target.searchView = finder.castView(view, R.id.search_bar, "field 'searchView'");
    view = finder.findRequiredView(source, R.id.no_bulletins, "field 'noBulletins'");
    target.noBulletins = finder.castView(view, R.id.no_bulletins, "field 'noBulletins'");
    view = finder.findRequiredView(source, R.id.adapterProgressBar, "field 'progressBar'");
    target.progressBar = finder.castView(view, R.id.adapterProgressBar, "field 'progressBar'");
  }

  @Override public void reset(T target) {
    super.reset(target);

    target.bulletinsRecycleView = null;
    target.searchView = null;
    target.noBulletins = null;
    target.progressBar = null;
  }
}
