/*
 * Binds the four views of NewPasswordActivity's layout into the activity's package-private fields,
 * and clears them again. inject looks up each id in the given source and casts the view, and
 * ButterKnife throws with the quoted field description if a view is missing or has the wrong type.
 * reset nulls the same four fields so the activity stops referencing its views.
 */
package com.cyririo.android.login;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.cyririo.android.R;

public class NewPasswordActivity$$ViewInjector<T extends com.cyririo.android.login.NewPasswordActivity> implements ButterKnife.Injector<T>
{

    @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.passwordText, "field 'passwordText'");
        target.passwordText = (EditText) finder.castView(view, R.id.passwordText, "field 'passwordText'");
        view = finder.findRequiredView(source, R.id.confirmPasswordText, "field 'confirmPasswordText'");
        target.confirmPasswordText = (EditText) finder.castView(view, R.id.confirmPasswordText, "field 'confirmPasswordText'");
        view = finder.findRequiredView(source, R.id.password_submit, "field 'passwordSubmit'");
        target.passwordSubmit = (Button) finder.castView(view, R.id.password_submit, "field 'passwordSubmit'");
        // The id newPasswordDescription feeds the field passwordDesText. The quoted text names the
        // field, not the id.
        view = finder.findRequiredView(source, R.id.newPasswordDescription, "field 'passwordDesText'");
        target.passwordDesText = (TextView) finder.castView(view, R.id.newPasswordDescription, "field 'passwordDesText'");
    }

    @Override public void reset(T target) {
        target.passwordText = null;
        target.confirmPasswordText = null;
        target.passwordSubmit = null;
        target.passwordDesText = null;
    }
}
