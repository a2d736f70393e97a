package com.zenlavo.pollingsdk.view.styling;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.zenlavo.pollingsdk.controller.SurveyController;

/**
 * The Next button of a question, boxed in the survey's style. Soft-disabled it looks disabled but still takes
 * clicks, so the screen can tell why it can't move on.
 */
public class StyleableNextButtonLayout extends LinearLayout {
    private boolean mEnabledSoft = true;

    public StyleableNextButtonLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setBackground(StyleUtil.createBoxBackground(SurveyController.INSTANCE.getSurveyStyle(), getResources()));
    }

    public void setEnabledSoft(boolean enabled) {
        mEnabledSoft = enabled;
        setAlpha(enabled ? 1f : 0.5f);
    }

    public boolean isEnabledSoft() {
        return mEnabledSoft;
    }
}
