/*
 * Binds the view with id direct_info_user_list_view into the fragment's userListView on inject and
 * sets that field back to null on reset.
 */
package com.cyririo.android.channels.view;

import android.view.View;
import android.widget.ListView;

import butterknife.ButterKnife;

import com.cyririo.android.R;

public class DirectMessageInfoFragment$$ViewInjector<T extends DirectMessageInfoFragment> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The description names the field in the error findRequiredView raises when the layout lacks
    // this id.
    view = finder.findRequiredView(source, R.id.direct_info_user_list_view, "field 'userListView'");
    target.userListView = finder.castView(view, R.id.direct_info_user_list_view, "field 'userListView'");
  }

  @Override public void reset(T target) {
    target.userListView = null;
  }
}
