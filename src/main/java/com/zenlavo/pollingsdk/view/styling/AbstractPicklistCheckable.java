/*
 * A clickable FrameLayout that holds a checked flag for one picklist choice, while concrete
 * subclasses draw its box and text. The base reads the survey style once when the view is built
 * and turns each click into toggle(), which calls the abstract setChecked(checked, true). It also
 * adds state_checked to the drawable state while mChecked is true, so state-list drawables can
 * follow it. The allow-check listener is kept in a protected field for subclass code, and
 * broadcastCheckedStatusChange reports the current flag to the checked-change listener.
 */
package com.zenlavo.pollingsdk.view.styling;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.FrameLayout;

import com.zenlavo.pollingsdk.controller.SurveyController;
import com.zenlavo.pollingsdk.model.SurveyStyle;

/**
 * A picklist choice that is checked by a click, like a check box. A check can be refused by the allow-check
 * listener (e.g. past a question's maximum of choices); changes are told to the checked-change listener.
 */
public abstract class AbstractPicklistCheckable extends FrameLayout implements Checkable {

    /**
     * Receives the view and the checked state it would move to.
     */
    public interface AllowCheckListener {
        boolean shouldAllowCheck(AbstractPicklistCheckable view, boolean checked);
    }

    public interface OnCheckedChangeListener {
        void onCheckedChanged(AbstractPicklistCheckable view, boolean checked);
    }

    /**
     * The one attribute merged in while checked; its length of one is why onCreateDrawableState
     * asks for exactly one extra slot.
     */
    private static final int[] CHECKED_STATE = {android.R.attr.state_checked};

    /** The survey style the view is drawn in. */
    protected SurveyStyle mStyleClass;
    /**
     * isChecked, toggle and onCreateDrawableState all read this flag; the plain setChecked here
     * only forwards and never writes it.
     */
    protected boolean mChecked;
    protected AllowCheckListener mAllowCheckListener;
    private OnCheckedChangeListener mOnCheckedChangeListener;

    /**
     * Every constructor forwards to its FrameLayout counterpart and then to init, using 0 for any
     * style arguments it wasn't given; they declare Exception only because init does.
     */
    public AbstractPicklistCheckable(Context context) throws Exception {
        super(context);
        init(context, null, 0, 0);
    }

    public AbstractPicklistCheckable(Context context, AttributeSet attrs) throws Exception {
        super(context, attrs);
        init(context, attrs, 0, 0);
    }

    public AbstractPicklistCheckable(Context context, AttributeSet attrs, int defStyle) throws Exception {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle, 0);
    }

    public AbstractPicklistCheckable(Context context, AttributeSet attrs, int defStyle, int defStyleRes) throws Exception {
        super(context, attrs, defStyle, defStyleRes);
        init(context, attrs, defStyle, defStyleRes);
    }

    /**
     * The style is read once, at construction, from the SurveyController singleton.
     * setClickable(true) makes taps reach performClick even when no OnClickListener is set.
     */
    protected void init(Context context, AttributeSet attrs, int defStyle, int defStyleRes) throws Exception {
        mStyleClass = SurveyController.INSTANCE.getSurveyStyle();
        setClickable(true);
    }

    /**
     * Styles are applied only after inflation has added the XML children that applyStyles works
     * on, so a view built purely in code never gets this call.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        applyStyles();
    }

    protected abstract void applyStyles();

    public abstract void setChecked(boolean checked, boolean animate);

    public abstract void setTextColor(int color);

    public abstract void setText(CharSequence text);

    public abstract void setMaxLines(int maxLines);

    public abstract void setTextPaddingByState(Rect checkedPadding, Rect uncheckedPadding);

    public abstract Drawable getCheckboxDrawable();

    /**
     * A check set from code passes animate=false; only toggle, which a click drives, asks for
     * animation.
     */
    @Override
    public void setChecked(boolean checked) {
        setChecked(checked, false);
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    @Override
    public void toggle() {
        setChecked(!mChecked, true);
    }

    /**
     * The toggle runs before super.performClick, so an OnClickListener set on this view already
     * sees the new checked state.
     */
    @Override
    public boolean performClick() {
        toggle();
        return super.performClick();
    }

    public void setAllowCheckListener(AllowCheckListener listener) {
        mAllowCheckListener = listener;
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        mOnCheckedChangeListener = listener;
    }

    /**
     * Sends whatever mChecked holds now, so it has to be called after the flag is updated.
     */
    protected void broadcastCheckedStatusChange() {
        if (mOnCheckedChangeListener != null) {
            mOnCheckedChangeListener.onCheckedChanged(this, mChecked);
        }
    }

    /**
     * Asking the parent for extraSpace + 1 reserves the slot that mergeDrawableStates fills with
     * state_checked. mergeDrawableStates copies into the array it is given and needs that room.
     */
    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        int[] state = super.onCreateDrawableState(extraSpace + 1);
        return mChecked ? mergeDrawableStates(state, CHECKED_STATE) : state;
    }
}
