/*
 * A compound view that inflates its own layout and exposes a title setter and the cancel button.
 * The caller attaches its own click handling to that button. All three constructors run setUpUI,
 * so the fields are set whichever constructor the framework uses.
 */
package com.torrorio.android.torrorio.ui.waypoint;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrorio.android.torrorio.R;

public class HMMediaTransferMinimizedView extends LinearLayout {
  private TextView titleView;
  private ImageView cancelButton;

  public HMMediaTransferMinimizedView(Context context) {
    super(context);
    setUpUI();
  }

  public HMMediaTransferMinimizedView(Context context, AttributeSet attrs) {
    super(context, attrs);
    setUpUI();
  }

  public HMMediaTransferMinimizedView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    setUpUI();
  }

  public void setTitle(String title) {
    titleView.setText(title);
  }

  public View getCancelButton() {
    return cancelButton;
  }

  private void setUpUI() {
    // Passing this as the root attaches the inflated children to this view, which lets the
    // findViewById calls below find them.
    inflate(getContext(), R.layout.media_transfer_minimized_view, this);
    titleView = (TextView)findViewById(R.id.media_transfer_minimized_view_title);
    cancelButton = (ImageView)findViewById(R.id.media_transfer_minimized_view_cancel);
  }
}
