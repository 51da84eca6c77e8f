/*
 * Custom RelativeLayout that inflates a layout holding two HudSetting panels, one for camera
 * settings and one for drone settings, and keeps at most one of them showing. Each show method
 * hides the other panel, reveals its own and then calls updateUI on it. The toggle methods show a
 * panel that is GONE and otherwise hide both.
 */
package com.torrorio.android.torrorio.ui.hud.dji.phantom3.setting;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.torrorio.android.torrorio.R;
import com.torrorio.android.torrorio.ui.views.HudSetting;

public class DjiSettingPanel extends RelativeLayout {
    private HudSetting cameraSettingPanel;
    private HudSetting droneSettingPanel;

    public DjiSettingPanel(Context context) {
        super(context);
        setupUI();
    }

    public DjiSettingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupUI();
    }

    public DjiSettingPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupUI();
    }

    public void toggleCameraSetting() {
        // Only GONE counts as hidden, so a panel left INVISIBLE is treated as shown, and toggling
        // it hides both panels.
        if (cameraSettingPanel.getVisibility() == View.GONE) {
            showCameraSetting();
        } else {
            hide();
        }
    }

    public void toggleDroneSetting() {
        if (droneSettingPanel.getVisibility() == View.GONE) {
            showDroneSetting();
        } else {
            hide();
        }
    }

    public void hide() {
        droneSettingPanel.setVisibility(View.GONE);
        cameraSettingPanel.setVisibility(View.GONE);
    }

    public void showCameraSetting() {
        droneSettingPanel.setVisibility(View.GONE);
        cameraSettingPanel.setVisibility(View.VISIBLE);
        cameraSettingPanel.updateUI();
    }

    public void showDroneSetting() {
        cameraSettingPanel.setVisibility(View.GONE);
        droneSettingPanel.setVisibility(View.VISIBLE);
        droneSettingPanel.updateUI();
    }

    /**
     * Runs from every constructor; until it does, both panel fields are null and every other
     * method would fail.
     */
    private void setupUI() {
        inflate(getContext(), R.layout.dji_setting_panel, this);
        cameraSettingPanel = (HudSetting) findViewById(R.id.camera_setting_panel);
        droneSettingPanel = (HudSetting) findViewById(R.id.drone_setting_panel);
    }
}
