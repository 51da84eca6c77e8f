/*
 * Provides a URL link span whose underline can be switched off; all other link styling still comes
 * from URLSpan.
 */
package com.torrorio.android.torrorio.ui.views;

import android.text.TextPaint;
import android.text.style.URLSpan;

public class HMURLSpan extends URLSpan {
    /**
     * Defaults to true, matching URLSpan's underlined look; a change shows on the next draw.
     */
    private boolean underlineText = true;

    public HMURLSpan(String url) {
        super(url);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);

        // Runs after super applies the default link styling, so only the underline is removed.
        if (!underlineText)
            ds.setUnderlineText(false);
    }

    public void setUnderlineText(boolean underlineText) {
        this.underlineText = underlineText;
    }

    public boolean isUnderlineText() {
        return underlineText;
    }
}
