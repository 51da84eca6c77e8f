/*
 * Collects a display name and an optional bio, prefilled from the stored user row, and writes back
 * only the changed values before leaving the login flow. setUpUI reads the stored name and bio
 * into currentName and currentBio, and next compares the entered text against them to decide which
 * columns to update. Each field's watcher switches its container's background between the active
 * and inactive drawables depending on whether the field is empty. Tapping outside the fields hides
 * the keyboard.
 */
package com.torrorio.android.torrorio.ui.login;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.torrorio.android.torrorio.Application;
import com.torrorio.android.torrorio.Config;
import com.torrorio.android.torrorio.R;
import com.torrorio.android.torrorio.data.Data;
import com.torrorio.android.torrorio.tracking.Mixpanel;
import com.torrorio.android.torrorio.ui.HMActivity;
import com.torrorio.android.torrorio.ui.HMNavigation;

public class EnterProfileActivity
        extends HMActivity {

    private static final String TAG = "EnterProfileActivity";

    /**
     * Empty until setUpUI loads the stored row; if the user has no row they stay empty, so any
     * entered name counts as changed.
     */
    private String currentName = "";
    private String currentBio = "";

    private EditText nameTxt;
    private EditText bioTxt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_enter_profile);

        setUpUI();
    }

    private void setUpUI() {
        // Get the user info to prefill
        String userId = Config.getInstance().getUserId();
        Cursor userCursor = Data.getInstance().getUser(userId);

        // A user with no stored row leaves both fields blank; the cursor is closed either way.
        if (userCursor.moveToFirst()) {
            currentName = Data.getStringIfPresent(userCursor, "name");
            currentBio = Data.getStringIfPresent(userCursor, "bio");
        }
        userCursor.close();

        nameTxt = (EditText) findViewById(R.id.login_enter_profile_name);
        nameTxt.setText(currentName);
        nameTxt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {}


            @Override
            public void afterTextChanged(Editable editable) {
                // Reacts only to edits made after the watcher is attached; the prefilled text set
                // just above does not trigger it.
                if(nameTxt.getText().length() == 0){
                    ((RelativeLayout)nameTxt.getParent()).setBackgroundResource(R.drawable.text_box_background_inactive);
                } else {
                    ((RelativeLayout)nameTxt.getParent()).setBackgroundResource(R.drawable.text_box_background_active);
                }
            }
        });

        bioTxt = (EditText) findViewById(R.id.login_enter_profile_bio);
        bioTxt.setText(currentBio);
        bioTxt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable editable) {
                if(bioTxt.getText().length() == 0){
                    ((RelativeLayout)bioTxt.getParent()).setBackground(getResources().getDrawable(R.drawable.text_box_background_inactive));
                } else {
                    ((RelativeLayout)bioTxt.getParent()).setBackground(getResources().getDrawable(R.drawable.text_box_background_active));
                }
            }
        });

        findViewById(R.id.login_enter_profile_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                next();
            }
        });

        // Taps on the root content view dismiss the keyboard for both fields and drop their focus,
        // since either one may hold it.
        findViewById(android.R.id.content).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(nameTxt.getWindowToken(), 0);
                ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(bioTxt.getWindowToken(), 0);

                nameTxt.clearFocus();
                bioTxt.clearFocus();
            }
        });
    }

    private void next() {
        CharSequence nameCharSequence = nameTxt.getText();
        CharSequence bioCharSequence = bioTxt.getText();

        // Trimming makes a name of only spaces count as empty.
        String name = (nameCharSequence == null) ? "" : nameCharSequence.toString().trim();
        String bio = (bioCharSequence == null) ? "" : bioCharSequence.toString().trim();

        //Error
        if (TextUtils.isEmpty(name)){
            Application.getInstance().alert(R.string.login_enter_profile_name_error_title,
                    R.string.login_enter_profile_name_error_text, EnterProfileActivity.this);
        //Length error
        } else if(name.length() < 3){
            Application.getInstance().alert(R.string.login_enter_profile_name_length_error_title,
                    R.string.login_enter_profile_name_length_error_text, EnterProfileActivity.this);
        }

        //Success, update the values in DB
        else {
            ContentValues values = new ContentValues();
            // _id selects the row to update. A name is added only when it differs from the stored
            // one, and a bio only when it is non-empty and differs, so clearing the bio leaves the
            // stored value as it was.
            values.put("_id", Config.getInstance().getUserId());
            if (!TextUtils.equals(name, currentName)) values.put("name", name);
            if (!TextUtils.isEmpty(bio) && !TextUtils.equals(bio, currentBio)) values.put("bio", bio);
            // Runs even when neither field changed, with values holding only _id.
            Data.getInstance().updateUser(values);

            //tracking
            Mixpanel.getInstance().recordEvent("Login: Finish Profile");

            HMNavigation.hideLogin(this);
        }
    }
}
