/*
 * Binds the five child views of a GlobalBottomNavigationButton for ButterKnife. inject finds each
 * by id in the source as a required view and casts it to the field's type, and reset sets them
 * back to null. The button's constructor inflates its item layout before injecting, so that layout
 * must supply the icon, background, label, notificationText and notification_asterisk ids, or
 * findRequiredView fails naming the field.
 */
package com.cyririo.android.home;

import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.cyririo.android.R;

public class GlobalBottomNavigationButton$$ViewInjector<T extends GlobalBottomNavigationButton> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    target.iconImageView = (ImageView) finder.castView(finder.findRequiredView(source, R.id.icon, "field 'iconImageView'"), R.id.icon, "field 'iconImageView'");
    target.relativeLayout = (RelativeLayout) finder.castView(finder.findRequiredView(source, R.id.background, "field 'relativeLayout'"), R.id.background, "field 'relativeLayout'");
    target.buttonType = (TextView) finder.castView(finder.findRequiredView(source, R.id.label, "field 'buttonType'"), R.id.label, "field 'buttonType'");
    target.notificationText = (TextView) finder.castView(finder.findRequiredView(source, R.id.notificationText, "field 'notificationText'"), R.id.notificationText, "field 'notificationText'");
    target.notificationAsterisk = (ImageView) finder.castView(finder.findRequiredView(source, R.id.notification_asterisk, "field 'notificationAsterisk'"), R.id.notification_asterisk, "field 'notificationAsterisk'");
  }

  @Override public void reset(T target) {
    target.iconImageView = null;
    target.relativeLayout = null;
    target.buttonType = null;
    target.notificationText = null;
    target.notificationAsterisk = null;
  }
}
