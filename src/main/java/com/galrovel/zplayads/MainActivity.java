/*
 * Inflates activity_main and binds its views with ButterKnife for the activity's lifetime,
 * releasing the binding when the activity is destroyed.
 */
package com.galrovel.zplayads;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.Unbinder;

public class MainActivity extends Activity {
  TextView info;
  View textContainer;
  TextView textView;
  View mLoadingContainer;
  TextView mLoadingInfo;
  View mFragmentContainer;
  View mTopTextView;
  TextView mCopyrightText;
  private Unbinder unbinder;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
    // Must follow setContentView, since binding looks up views in the inflated layout.
    unbinder = ButterKnife.bind(this);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    unbinder.unbind();
  }
}
