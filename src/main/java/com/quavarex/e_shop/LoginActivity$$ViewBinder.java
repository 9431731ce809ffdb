/*
 * Binds the four LoginActivity views by ID. bind looks up each required view in source through the
 * finder, casts it to the field's type and assigns it to the target, so a missing ID fails during
 * binding with the field name in the message.
 */
package com.quavarex.e_shop;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;

// Generated code from Butter Knife. Do not modify!
public class LoginActivity$$ViewBinder<T extends com.quavarex.e_shop.LoginActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.input_email, "field '_emailText'");
    target._emailText = finder.castView(view, R.id.input_email, "field '_emailText'");
    view = finder.findRequiredView(source, R.id.input_password, "field '_passwordText'");
    target._passwordText = finder.castView(view, R.id.input_password, "field '_passwordText'");
    view = finder.findRequiredView(source, R.id.btn_login, "field '_loginButton'");
    target._loginButton = finder.castView(view, R.id.btn_login, "field '_loginButton'");
    view = finder.findRequiredView(source, R.id.link_signup, "field '_signupLink'");
    target._signupLink = finder.castView(view, R.id.link_signup, "field '_signupLink'");
  }

  /**
   * Nulls the same four fields bind filled, so the target stops holding references to the views.
   */
  @Override public void unbind(T target) {
    target._emailText = null;
    target._passwordText = null;
    target._loginButton = null;
    target._signupLink = null;
  }
}
