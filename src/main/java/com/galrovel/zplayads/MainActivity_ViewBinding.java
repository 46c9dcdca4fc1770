/*
 * Copies views from a layout into MainActivity's fields when constructed and nulls them again on
 * unbind, so one instance serves a single bind-then-unbind cycle.
 */
package com.galrovel.zplayads;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class MainActivity_ViewBinding implements Unbinder {
  private MainActivity target;

  /**
   * Each required lookup throws if its id is absent from source, naming the quoted field in the
   * message, and the typed lookups also cast the view to TextView.
   */
  public MainActivity_ViewBinding(MainActivity target, View source) {
    this.target = target;

    target.info = Utils.findRequiredViewAsType(source, R.id.text, "field 'info'", TextView.class);
    target.textContainer = Utils.findRequiredView(source, R.id.text_container, "field 'textContainer'");
    target.textView = Utils.findRequiredViewAsType(source, R.id.am_textView, "field 'textView'", TextView.class);
    target.mLoadingContainer = Utils.findRequiredView(source, R.id.am_loadingContainer, "field 'mLoadingContainer'");
    target.mLoadingInfo = Utils.findRequiredViewAsType(source, R.id.am_loadingInfo, "field 'mLoadingInfo'", TextView.class);
    target.mFragmentContainer = Utils.findRequiredView(source, R.id.fl_my_container, "field 'mFragmentContainer'");
    target.mTopTextView = Utils.findRequiredView(source, R.id.am_topTextView, "field 'mTopTextView'");
    target.mCopyrightText = Utils.findRequiredViewAsType(source, R.id.copyright, "field 'mCopyrightText'", TextView.class);
  }

  @Override
  public void unbind() {
    MainActivity target = this.target;
    // A second unbind throws, because the first one has already nulled target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Every field set in the constructor is cleared here, so the activity keeps no view references
    // after unbinding.
    target.info = null;
    target.textContainer = null;
    target.textView = null;
    target.mLoadingContainer = null;
    target.mLoadingInfo = null;
    target.mFragmentContainer = null;
    target.mTopTextView = null;
    target.mCopyrightText = null;
  }
}
