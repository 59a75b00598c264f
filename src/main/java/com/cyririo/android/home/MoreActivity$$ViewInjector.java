/*
 * Binds the thirteen view fields of MoreActivity to their layout ids after the base class binds
 * its own fields, and sets the same thirteen back to null on reset.
 */
package com.cyririo.android.home;

import android.view.View;

import butterknife.ButterKnife;

import com.cyririo.android.R;

// Generated code from Butter Knife. Do not modify!
public class MoreActivity$$ViewInjector<T extends com.cyririo.android.home.MoreActivity> extends AbstractGlobalActivity$$ViewInjector<T> {
  /**
   * Runs when ButterKnife.inject is given a MoreActivity. The source is the activity itself.
   */
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    // The base injector goes first so the inherited views are bound before this screen's own
    // views.
    super.inject(finder, target, source);

    View view;
    // findRequiredView throws if the layout has no view with this id, and the quoted field name
    // appears in that error. castView casts the view to the field's declared type.
    view = finder.findRequiredView(source, R.id.action_bar_title, "field 'actionBarTitle'");
    target.actionBarTitle = finder.castView(view, R.id.action_bar_title, "field 'actionBarTitle'");
    // Field names do not always follow the ids: user_background_picture fills fadeUserPicture and
    // thumbnail_user_picture fills userPhotoThumbnail.
    view = finder.findRequiredView(source, R.id.user_background_picture, "field 'fadeUserPicture'");
    target.fadeUserPicture = finder.castView(view, R.id.user_background_picture, "field 'fadeUserPicture'");
    view = finder.findRequiredView(source, R.id.thumbnail_user_picture, "field 'userPhotoThumbnail'");
    target.userPhotoThumbnail = finder.castView(view, R.id.thumbnail_user_picture, "field 'userPhotoThumbnail'");
    view = finder.findRequiredView(source, R.id.level_count, "field 'levelCount'");
    target.levelCount = finder.castView(view, R.id.level_count, "field 'levelCount'");
    view = finder.findRequiredView(source, R.id.user_name, "field 'userName'");
    target.userName = finder.castView(view, R.id.user_name, "field 'userName'");
    view = finder.findRequiredView(source, R.id.btn_profile, "field 'profileBtn'");
    target.profileBtn = finder.castView(view, R.id.btn_profile, "field 'profileBtn'");
    // The option rows (friends, talk, settings, help, logout) are cast to OptionButton, so each id
    // must point to that view type in activity_more.
    view = finder.findRequiredView(source, R.id.friends, "field 'friendsBtn'");
    target.friendsBtn = finder.castView(view, R.id.friends, "field 'friendsBtn'");
    view = finder.findRequiredView(source, R.id.talk, "field 'talkBtn'");
    target.talkBtn = finder.castView(view, R.id.talk, "field 'talkBtn'");
    view = finder.findRequiredView(source, R.id.settings, "field 'settingsBtn'");
    target.settingsBtn = finder.castView(view, R.id.settings, "field 'settingsBtn'");
    view = finder.findRequiredView(source, R.id.help, "field 'help'");
    target.help = finder.castView(view, R.id.help, "field 'help'");
    view = finder.findRequiredView(source, R.id.logout, "field 'logoutBtn'");
    target.logoutBtn = finder.castView(view, R.id.logout, "field 'logoutBtn'");
    // The two developer rows are also required bindings, even though MoreActivity hides them. The
    // layout must still contain devSqlSettings and devSettings.
    view = finder.findRequiredView(source, R.id.devSqlSettings, "field 'sqlSettings'");
    target.sqlSettings = finder.castView(view, R.id.devSqlSettings, "field 'sqlSettings'");
    view = finder.findRequiredView(source, R.id.devSettings, "field 'devSettings'");
    target.devSettings = finder.castView(view, R.id.devSettings, "field 'devSettings'");
  }

  /**
   * Runs the base reset and then nulls each field bound above, so the activity keeps no references
   * to its views.
   */
  @Override public void reset(T target) {
    super.reset(target);

    target.actionBarTitle = null;
    target.fadeUserPicture = null;
    target.userPhotoThumbnail = null;
    target.levelCount = null;
    target.userName = null;
    target.profileBtn = null;
    target.friendsBtn = null;
    target.talkBtn = null;
    target.settingsBtn = null;
    target.help = null;
    target.logoutBtn = null;
    target.sqlSettings = null;
    target.devSettings = null;
  }
}
