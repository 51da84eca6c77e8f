/*
 * Callback a setting entry invokes after its user-editable value changes.
 */
package com.torrorio.android.torrorio.ui.views;

public interface HudSettingListener {
    public void onChanged ();
}
