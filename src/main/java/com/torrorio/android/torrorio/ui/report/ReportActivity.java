/*
 * Lets the user pick one of four issue-type buttons and optionally describe the issue, then passes
 * the type, its label text and the description on to ReportLocationActivity. issueTypeOnClick is
 * the single selection path: it clears all four buttons, marks the tapped one, stores its tag and
 * label, shows a matching definition string and logs a Mixpanel event. The chosen type and label
 * survive recreation through the saved-state bundle. onCreate replays the selection by finding the
 * button whose tag matches the saved type. next() will not continue until a type is chosen and
 * shows an alert instead.
 */
package com.torrorio.android.torrorio.ui.report;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrorio.android.torrorio.Application;
import com.torrorio.android.torrorio.R;
import com.torrorio.android.torrorio.tracking.Mixpanel;
import com.torrorio.android.torrorio.ui.HMActivity;
import com.torrorio.android.torrorio.ui.views.HMTitleBar;

import java.util.ArrayList;

import org.json.JSONObject;

public class ReportActivity extends HMActivity {

  private static final String TAG = ReportActivity.class.getSimpleName();

  private EditText description;
  private String selectedIssueType;
  private String selectedIssueText;

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.report_report);
    setUpUI();

    // This must run after setUpUI, because issueTypeOnClick hides the keyboard through the
    // description field, which setUpUI assigns.
    if (savedInstanceState != null) {
      if (savedInstanceState.containsKey("type")) {
        selectedIssueType = savedInstanceState.getString("type");
      }

      if (savedInstanceState.containsKey("text")) {
        selectedIssueText = savedInstanceState.getString("text");
      }

      ArrayList<View> buttons = new ArrayList<View>();
      buttons.add(findViewById(R.id.report_report_button_1));
      buttons.add(findViewById(R.id.report_report_button_2));
      buttons.add(findViewById(R.id.report_report_button_3));
      buttons.add(findViewById(R.id.report_report_button_4));

      for (View button : buttons) {
        // Every button needs a non-null tag or toString throws. If no type was saved,
        // selectedIssueType is null, so no tag matches and nothing is selected.
        if (TextUtils.equals(button.getTag().toString(), selectedIssueType)) {
          // Replaying the click also restores the highlight and definition text, and it logs the
          // Mixpanel event again.
          issueTypeOnClick(button);
          break;
        }
      }
    }
  }

  @Override protected void onSaveInstanceState(Bundle outState) {
    // Empty values are not saved, so a restore after no selection finds no keys and leaves both
    // fields null.
    if (!TextUtils.isEmpty(selectedIssueType)) {
      outState.putString("type", selectedIssueType);
    }

    if (!TextUtils.isEmpty(selectedIssueText)) {
      outState.putString("text", selectedIssueText);
    }

    super.onSaveInstanceState(outState);
  }

  private void setUpUI() {
    HMTitleBar titleBar = (HMTitleBar)findViewById(R.id.report_report_title_bar);
    titleBar.setRightButtonOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        onBackPressed();
      }
    });

    description = (EditText)findViewById(R.id.report_report_description);
    description.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only a non-null Enter key-down event hides the keyboard and is consumed. IME actions
        // arrive with a null event and return false, so default handling still applies.
        boolean handled = false;
        if (event != null &&
            event.getAction() == KeyEvent.ACTION_DOWN &&
            event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {

          InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
          imm.hideSoftInputFromWindow(description.getWindowToken(), 0);
          handled = true;
        }

        return handled;
      }
    });

    Button nextBtn = (Button)findViewById(R.id.report_report_next);
    nextBtn.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        next();
      }
    });
  }

  /**
   * Also called from onCreate to restore a selection. The view must be a LinearLayout with a tag
   * and a child tagged "text", or the casts fail.
   */
  public void issueTypeOnClick(View view) {
    InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(description.getWindowToken(), 0);

    unselectAll();

    // determine which type of problem it is
    LinearLayout button = (LinearLayout)view;
    button.setSelected(true);
    selectedIssueType = button.getTag().toString();
    TextView text = (TextView)button.findViewWithTag("text");
    selectedIssueText = text.getText().toString();
    int stringResId = 0;
    JSONObject mixpanelProps = new JSONObject();
    // The Mixpanel "Type" value is fixed per button id and is separate from the tag stored in
    // selectedIssueType. An unknown id leaves stringResId at 0 and the properties empty.
    switch (view.getId()) {
      case R.id.report_report_button_1:
        stringResId = R.string.report_report_issue_definition_1;
        try {
          mixpanelProps.put("Type", "Airport");
        } catch (Exception e) {}
        break;
      case R.id.report_report_button_2:
        stringResId = R.string.report_report_issue_definition_2;
        try {
          mixpanelProps.put("Type", "Authority");
        } catch (Exception e) {}
        break;
      case R.id.report_report_button_3:
        stringResId = R.string.report_report_issue_definition_3;
        try {
          mixpanelProps.put("Type", "Harassment");
        } catch (Exception e) {}
        break;
      case R.id.report_report_button_4:
        stringResId = R.string.report_report_issue_definition_4;
        try {
          mixpanelProps.put("Type", "Other");
        } catch (Exception e) {}
        break;
    }

    // When no definition matched, the text that unselectAll cleared stays empty.
    if (stringResId > 0) {
      ((TextView)findViewById(R.id.report_report_definition)).setText(stringResId);
    }

    Mixpanel.getInstance().recordEvent("Tap: Issue Type", mixpanelProps);
  }

  /**
   * Also blanks the definition text, so a stale definition never shows beside a new selection.
   */
  private void unselectAll() {
    findViewById(R.id.report_report_button_1).setSelected(false);
    findViewById(R.id.report_report_button_2).setSelected(false);
    findViewById(R.id.report_report_button_3).setSelected(false);
    findViewById(R.id.report_report_button_4).setSelected(false);
    ((TextView)findViewById(R.id.report_report_definition)).setText("");
  }

  private void next() {
    if (!TextUtils.isEmpty(selectedIssueType)) {
      // get description
      Editable descText = ((EditText)findViewById(R.id.report_report_description)).getText();

      Intent i = new Intent(this, ReportLocationActivity.class);
      i.putExtra("issueType", selectedIssueType);
      i.putExtra("issueText", selectedIssueText);
      // An empty or null description is sent as "" rather than null.
      i.putExtra("issueDescription", TextUtils.isEmpty(descText) ? "" : descText.toString());
      startActivity(i);
    } else {
      Application.getInstance().alert(R.string.report_report_no_selection_error_title,
          R.string.report_report_no_selection_error_text,
          this);
    }
  }
}
