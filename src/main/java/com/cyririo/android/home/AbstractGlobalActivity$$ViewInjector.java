/*
 * Binds the five bottom-bar buttons of an AbstractGlobalActivity for ButterKnife. inject finds
 * each button by id as a required view and casts it, and reset sets the same five fields back to
 * null.
 */
package com.cyririo.android.home;

import butterknife.ButterKnife;

import com.cyririo.android.R;

public class AbstractGlobalActivity$$ViewInjector<T extends AbstractGlobalActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    // findRequiredView fails, naming the field, when the id is absent, so every layout a subclass
    // returns from getLayoutId must contain all five ids.
    target.newsFeed = (GlobalBottomNavigationButton) finder.castView(finder.findRequiredView(source, R.id.newsfeed, "field 'newsFeed'"), R.id.newsfeed, "field 'newsFeed'");
    target.work = (GlobalBottomNavigationButton) finder.castView(finder.findRequiredView(source, R.id.work, "field 'work'"), R.id.work, "field 'work'");
    target.messages = (GlobalBottomNavigationButton) finder.castView(finder.findRequiredView(source, R.id.messages, "field 'messages'"), R.id.messages, "field 'messages'");
    target.bulletins = (GlobalBottomNavigationButton) finder.castView(finder.findRequiredView(source, R.id.bulletins, "field 'bulletins'"), R.id.bulletins, "field 'bulletins'");
    target.more = (GlobalBottomNavigationButton) finder.castView(finder.findRequiredView(source, R.id.more, "field 'more'"), R.id.more, "field 'more'");
  }

  @Override public void reset(T target) {
    target.newsFeed = null;
    target.work = null;
    target.messages = null;
    target.bulletins = null;
    target.more = null;
  }
}
