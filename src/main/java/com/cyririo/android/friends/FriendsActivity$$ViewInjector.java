/*
 * Binds FriendsActivity's view fields from the layout by id after the parent injector has bound
 * the base activity's fields, and reset() sets them back to null. findRequiredView fails when an
 * id is absent, using the field-name description in its error.
 */
package com.cyririo.android.friends;

import butterknife.ButterKnife;

import com.cyririo.android.R;
import com.cyririo.android.home.AbstractGlobalActivity$$ViewInjector;

public class FriendsActivity$$ViewInjector<T extends FriendsActivity> extends AbstractGlobalActivity$$ViewInjector<T> {
    /**
     * Each castView converts the found view to the declared field type. The descriptions only
     * label errors.
     */
    @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
        super.inject(finder, target, source);
        target.searchFrame = finder.castView(finder.findRequiredView(source, R.id.search_frame, "field 'searchFrame'"), R.id.search_frame, "field 'searchFrame'");
        target.friendsRequestLabel = finder.castView(finder.findRequiredView(source, R.id.friends_requests_label, "field 'friendsRequestLabel'"), R.id.friends_requests_label, "field 'friendsRequestLabel'");
        target.friendsRequestRecycleView = finder.castView(finder.findRequiredView(source, R.id.friend_requests_list, "field 'friendsRequestRecycleView'"), R.id.friend_requests_list, "field 'friendsRequestRecycleView'");
        target.friendsRecyclerView = finder.castView(finder.findRequiredView(source, R.id.friends_list, "field 'friendsRecyclerView'"), R.id.friends_list, "field 'friendsRecyclerView'");
        target.loading = finder.castView(finder.findRequiredView(source, R.id.loading_info_view_friends, "field 'loading'"), R.id.loading_info_view_friends, "field 'loading'");
        target.friendRequests = finder.castView(finder.findRequiredView(source, R.id.friend_requests, "field 'friendRequests'"), R.id.friend_requests, "field 'friendRequests'");
        // divider is a plain View, so it needs no cast.
        target.divider = finder.findRequiredView(source, R.id.divider, "field 'divider'");
    }

    /**
     * Calls the parent reset first, then nulls the same seven fields that inject sets.
     */
    @Override public void reset(T target) {
        super.reset(target);
        target.searchFrame = null;
        target.friendsRequestLabel = null;
        target.friendsRequestRecycleView = null;
        target.friendsRecyclerView = null;
        target.loading = null;
        target.friendRequests = null;
        target.divider = null;
    }
}
