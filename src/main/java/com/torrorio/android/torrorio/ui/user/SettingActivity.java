package com.torrorio.android.torrorio.ui.user;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.torrorio.android.torrorio.Config;
import com.torrorio.android.torrorio.R;
import com.torrorio.android.torrorio.data.elevation.ElevationTileDataProviderFactory;
import com.torrorio.android.torrorio.tracking.Mixpanel;
import com.torrorio.android.torrorio.ui.HMActivity;
import com.torrorio.android.torrorio.ui.views.HMTitleBar;
import com.torrorio.android.torrorio.ui.views.HMToggle;
import com.torrorio.android.torrorio.utils.UnitSystem;

import java.util.Calendar;

import org.json.JSONObject;

/**
 * The activity itself handles clicks on the link rows and changes on every toggle, dispatching on
 * the view id.
 */
public class SettingActivity extends HMActivity implements View.OnClickListener, HMToggle.OnCheckedChangeListener {
    private HMToggle mapToggle;
    private HMToggle unitSystemToggle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_setting);

        setUpUI();

        // Fire mixpanel view event.
        Mixpanel.getInstance().recordEvent("View: Setting");
    }

    @Override
    public void onClick(View v) {
        // Only rows that set url reach the view intent below; the feedback row starts its own
        // screen and leaves url null, as does any unmatched id.
        String url = null;
        switch (v.getId()) {
            case R.id.user_setting_frequently_asked_questions:
                url = "http://mapco.example/faq";
                // Fire mixpanel tap event.
                Mixpanel.getInstance().recordEvent("Tap: FAQ");
                break;

            case R.id.user_setting_send_feedback:
                startActivity(new Intent(this, FeedbackActivity.class));
                // Fire mixpanel tap event.
                Mixpanel.getInstance().recordEvent("Tap: Feedback");
                break;

            case R.id.user_setting_terms_of_service:
                url = "http://mapco.example/terms";
                // Fire mixpanel tap event.
                Mixpanel.getInstance().recordEvent("Tap: TOS");
                break;

            case R.id.user_setting_privacy_policy:
                url = "http://mapco.example/privacy";
                // Fire mixpanel tap event.
                Mixpanel.getInstance().recordEvent("Tap: Privacy");
                break;

            case R.id.user_setting_open_source_licenses:
                url = "https://docs.mapco.example/licenses";
                // Fire mixpanel tap event.
                Mixpanel.getInstance().recordEvent("Tap: Open Source License");
                break;
        }

        if (url != null) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            // If no installed app handles ACTION_VIEW for this url, startActivity throws
            // ActivityNotFoundException.
            startActivity(i);
        }
    }

    @Override
    public void onCheckedChanged(HMToggle toggle, boolean isChecked) {
        switch (toggle.getId()) {
            case R.id.user_setting_map_type_toggle:
                // Uses the toggle's own state; checked stores map type 2 and unchecked stores 1,
                // matching the == 2 test in setUpUI. Example: checked gives 2 and records
                // "Street".
                boolean showStreet = toggle.getChecked();
                Config.getInstance().setMapType(showStreet ? 2 : 1);

                // Fire mixpanel tap event.
                JSONObject mixpanelProperties = new JSONObject();
                try {
                    mixpanelProperties.put("Map Type", showStreet ? "Street" : "Satellite");
                } catch (Exception e) {
                }
                Mixpanel.getInstance().recordEvent("Tap: Map Type Setting", mixpanelProperties);
                break;

            case R.id.user_setting_unit_system_toggle:
                boolean isMetric = toggle.getChecked();
                // Checked means metric, matching how setUpUI restores this toggle.
                Config.getInstance().setUnitSystem(isMetric ? UnitSystem.Metric : UnitSystem.Imperial);

                // Fire mixpanel tap event.
                mixpanelProperties = new JSONObject();
                try {
                    mixpanelProperties.put("Unit System", isMetric ? "Metric" : "Imperial");
                } catch (Exception e) {
                }
                Mixpanel.getInstance().recordEvent("Tap: Unit System Setting", mixpanelProperties);
                break;

            case R.id.user_setting_hud_sidemap_toggle:
                // The coupling cannot loop: side map off sets obstructions false, whose case
                // cascades only on true; obstructions on sets side map true, whose case cascades
                // only on false.
                Config.getInstance().setIsFeatureSidemapEnabled(isChecked);
                if (!isChecked) { //If Side Map is off then obstructions are also off
                    toggleFeature(R.id.user_setting_hud_sidemap_obstructions_toggle, false);
                }
                break;

            case R.id.user_setting_hud_sidemap_obstructions_toggle:
                Config.getInstance().setIsFeatureSidemapObstructionsEnabled(isChecked);
                if (isChecked) { //If Obstructions are on turn on side map too
                    toggleFeature(R.id.user_setting_hud_sidemap_toggle, true);
                }
                break;

            case R.id.user_setting_hud_obstruction_alerts_toggle:
                Config.getInstance().setIsFeatureObstructionAlertsEnabled(isChecked);
                break;

            case R.id.user_setting_hive_data_toggle:
                Config.getInstance().setIsFeatureHiveDataEnabled(isChecked);
                // Clears the cached elevation tiles whenever this setting changes, so tiles cached
                // under the previous setting are dropped.
                ElevationTileDataProviderFactory.getInstance().clearCache();
                break;
        }
    }

    private void setUpUI() {
        HMTitleBar titleBar = (HMTitleBar) findViewById(R.id.user_setting_title_bar);
        titleBar.setLeftButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        mapToggle = (HMToggle) findViewById(R.id.user_setting_map_type_toggle);
        mapToggle.setChecked(Config.getInstance().getMapType() == 2);
        mapToggle.setOnCheckedChangeListener(this);

        unitSystemToggle = (HMToggle) findViewById(R.id.user_setting_unit_system_toggle);
        unitSystemToggle.setChecked(Config.getInstance().getUnitSystem() == UnitSystem.Metric);
        unitSystemToggle.setOnCheckedChangeListener(this);

        findViewById(R.id.user_setting_frequently_asked_questions).setOnClickListener(this);
        findViewById(R.id.user_setting_send_feedback).setOnClickListener(this);
        findViewById(R.id.user_setting_terms_of_service).setOnClickListener(this);
        findViewById(R.id.user_setting_privacy_policy).setOnClickListener(this);
        findViewById(R.id.user_setting_open_source_licenses).setOnClickListener(this);

        // The three HUD rows pass true and are shown; the hive data row passes false, so the row
        // is hidden and its toggle gets neither a listener nor a stored state.
        setUpFeatureToggle(true,
                R.id.user_setting_hud_sidemap,
                R.id.user_setting_hud_sidemap_toggle,
                Config.getInstance().isFeatureSidemapEnabled());

        setUpFeatureToggle(true,
                R.id.user_setting_hud_sidemap_obstructions,
                R.id.user_setting_hud_sidemap_obstructions_toggle,
                Config.getInstance().isFeatureSidemapObstructionsEnabled());

        setUpFeatureToggle(true,
                R.id.user_setting_hud_obstruction_alerts,
                R.id.user_setting_hud_obstruction_alerts_toggle,
                Config.getInstance().isFeatureObstructionAlertsEnabled());

        // Set up collect hive data section
        setUpFeatureToggle(false,
                R.id.user_setting_hive_data,
                R.id.user_setting_hive_data_toggle,
                Config.getInstance().isFeatureHiveDataEnabled());

        // Set up hive copyright string
        String copyRight = String.format(getString(R.string.user_setting_copy_right),
                Integer.toString(Calendar.getInstance().get(Calendar.YEAR)));
        ((TextView) findViewById(R.id.user_setting_copy_right)).setText(copyRight);

        // Set up the app version string
        try {
            // The version text is filled with versionName and versionCode; if the lookup throws,
            // the catch below leaves the view's text unchanged.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            if (pInfo != null) {
                String version = String.format(getString(R.string.user_setting_version), pInfo.versionName, pInfo.versionCode);
                ((TextView) findViewById(R.id.user_setting_version)).setText(version);
            }
        } catch (Exception e) {
        }
    }

    /**
     * When featureExists is false, only the container is hidden and the toggle is never looked up.
     */
    private void setUpFeatureToggle(boolean featureExists, int featureSettingViewId, int featureSettingSwitchId, boolean isOn) {
        View featureSettingView = findViewById(featureSettingViewId);
        if (featureExists) {
            featureSettingView.setVisibility(View.VISIBLE);
            HMToggle featureSettingToggle = (HMToggle) findViewById(featureSettingSwitchId);
            featureSettingToggle.setOnCheckedChangeListener(this);
            featureSettingToggle.setChecked(isOn);
        } else {
            featureSettingView.setVisibility(View.GONE);
        }
    }

    /**
     * Acts only on a toggle that exists and is itself VISIBLE; the check is on the toggle view,
     * not on its container row.
     */
    private void toggleFeature(int featureSwitchId, boolean isOn) {
        HMToggle view = (HMToggle) findViewById(featureSwitchId);
        if (view != null && view.getVisibility() == View.VISIBLE) {
            view.setChecked(isOn);
            // setChecked does not notify, so the change is stored as a tap on it would be.
            onCheckedChanged(view, isOn);
        }
    }
}
