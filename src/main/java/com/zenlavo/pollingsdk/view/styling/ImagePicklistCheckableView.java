package com.zenlavo.pollingsdk.view.styling;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenlavo.pollingsdk.R;
import com.zenlavo.pollingsdk.biz.PollingSDKContext;
import com.zenlavo.pollingsdk.biz.SurveyContext;
import com.zenlavo.pollingsdk.utils.Logger;
import com.zenlavo.pollingsdk.utils.ViewUtils;

import java.util.concurrent.Executor;

/**
 * A base checkable picklist item view for Picklist. This type of view is used when a choice has image
 * properties.
 *
 */
public class ImagePicklistCheckableView extends AbstractPicklistCheckable {

    private static final String TAG = "CVT_Polling" + ImagePicklistCheckableView.class.getSimpleName();

    /** Whether the current device is at least on Jelly Bean or not. */
    private static final boolean IS_AT_LEAST_JELLY_BEAN = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN);

    /** Image view to hold the thumbnail image. */
    private ImageView mSquareImageView;

    /** Text view to hold the text. */
    private TextView mTextView;

    /** Filter view used to show the checked/hovered states for text. */
    private View mFilterView;

    /** The view that shows the checkmark when checked state is changed. */
    private ImageView mCheckmarkView;

    /** Divider/Line at the bottom of the item. */
    private View mDividerView;

    /**
     * The fallback value for the maximum lines of allowed text, for devices below Jelly Bean,
     * or 0 for Jelly Bean and beyond.
     */
    private int mMaxLines;

    /** Context. */
    private Context mContext;

    /** Absolute path to the image. */
    private String mAbsoluteImagePath;

    /** Task to load the image from disk. */
    private ImageLoadTask mImageLoadTask;

    /** The thread pool to load the large images. */
    private Executor mImageLoadExecutor;
    
    /** The text padding for the checked state. */
    private Rect mCheckedTextPadding;
    
    /** The text padding for the unchecked state. */
    private Rect mUncheckedTextPadding;

    /** The checkmark's fade of the last checked state change. */
    private Animator mCheckmarkAnimator;

    /**
     * Constructor.
     * @param context Context.
     * @throws Exception if initialization fails.
     */
    public ImagePicklistCheckableView(Context context) throws Exception {
        super(context);
    }

    /**
     * Constructor.
     * @param context Context.
     * @param attrs AttributeSet.
     * @throws Exception if initialization fails.
     */
    public ImagePicklistCheckableView(Context context, AttributeSet attrs) throws Exception {
        super(context, attrs);
    }

    /**
     * Constructor.
     * @param context Context.
     * @param attrs AttributeSet.
     * @param defStyle Default style.
     * @throws Exception if initialization fails.
     */
    public ImagePicklistCheckableView(Context context, AttributeSet attrs, int defStyle) throws Exception {
        super(context, attrs, defStyle);
    }

    /**
     * Constructor.
     * @param context Context.
     * @param attrs AttributeSet.
     * @param defStyle Default style.
     * @param defStyleRes Default style res.
     * @throws Exception if initialization fails.
     */
    public ImagePicklistCheckableView(Context context, AttributeSet attrs, int defStyle, int defStyleRes)
            throws Exception {
        super(context, attrs, defStyle, defStyleRes);
    }

    @Override
    protected void init(Context context, AttributeSet attrs, int defStyle, int defStyleRes) throws Exception {
        // Assigned before super.init so the context is already set if that call reaches any
        // override of this class that uses it.
        mContext = context;
        super.init(context, attrs, defStyle, defStyleRes);

        // Image decoding runs on this shared executor, not on the default serial AsyncTask
        // executor.
        mImageLoadExecutor = PollingSDKContext.INSTANCE.getImageLoadExecutor();
    }

    @Override
    protected void onFinishInflate() {
        // Children are looked up before super.onFinishInflate so they are set if the base class
        // calls overrides such as applyStyles from there.
        mSquareImageView = findViewById(R.id.image);
        mTextView = findViewById(R.id.text);
        mFilterView = findViewById(R.id.filter);
        mCheckmarkView = findViewById(R.id.checkbox);
        mDividerView = findViewById(R.id.divider);

        super.onFinishInflate();
    }

    @Override
    protected void applyStyles() {
        Drawable bg = StyleUtil.createBoxBackground(mStyleClass, getResources());
        mTextView.setBackgroundDrawable(bg);

        StyleUtil.applyTextViewStyle(getResources(), mTextView);
    }

    /**
     * Set the drawable for the checked state.
     *
     * @param drawable Checked state drawable.
     */
    public void setCheckedDrawable(Drawable drawable) {
        mCheckmarkView.setImageDrawable(drawable);
    }

    @Override
    public void setChecked(boolean checked, boolean animate) {
        // Acts only on a real state change. A null mAllowCheckListener means every change is
        // allowed. When nothing changes, no animation, broadcast or keyboard hiding happens.
        if ((mChecked != checked)
                && (mAllowCheckListener == null || mAllowCheckListener.shouldAllowCheck(this, checked))) {
            mChecked = checked;
            setSelected(checked);
            refreshDrawableState();
            ViewUtils.setPadding(mTextView, getCurrentTextPadding());

            // A fade still running from the last change ends now, so it cannot undo this one.
            if (mCheckmarkAnimator != null) {
                mCheckmarkAnimator.cancel();
            }

            if (animate) {
                if (checked) {
                    // Must be visible before the fade-in starts, or the alpha animation would not
                    // be seen.
                    mCheckmarkView.setVisibility(View.VISIBLE);
                }

                ObjectAnimator animator;
                if (checked) {
                    animator = ObjectAnimator.ofFloat(mCheckmarkView, "alpha", 0f, 1f);
                } else {
                    animator = ObjectAnimator.ofFloat(mCheckmarkView, "alpha", 1f, 0f);
                }

                animator.setDuration(150);
                animator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Hidden only after the fade-out finishes, so the fade stays visible. For
                        // a check, the view was already made visible above.
                        if (!checked) {
                            mCheckmarkView.setVisibility(View.INVISIBLE);
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }
                });

                animator.start();
                mCheckmarkAnimator = animator;
            } else {
                // Without animation, visibility is set directly and alpha is reset, as a fade-out
                // leaves it at zero.
                mCheckmarkView.setAlpha(1f);
                mCheckmarkView.setVisibility(checked ? View.VISIBLE : View.INVISIBLE);
            }

            // Listeners are told only after mChecked and the drawable state are updated.
            broadcastCheckedStatusChange();
            ViewUtils.hideKeyboard(getContext(), this);
        }
    }

    /**
     * set the style of the typeface for the text view.
     *
     * @param tf the typeface
     * @param style the style.
     */
    public void setTypeface(Typeface tf, int style) {
        mTextView.setTypeface(tf, style);
    }

    /**
     * Set the style of the typeface for the text view.
     *
     * @param tf the typeface
     */
    public void setTypeface(Typeface tf) {
        mTextView.setTypeface(tf);
    }

    /**
     * Getting the typeface.
     * @return the typeface.
     */
    public Typeface getTypeface() {
        return mTextView.getTypeface();
    }

    /**
     * Set the text color for the text view.
     *
     * @param color the text color.
     */
    @Override
    public void setTextColor(int color) {
        mTextView.setTextColor(color);
    }

    /**
     * Set the text appearance.
     *
     * @param context the context.
     * @param resid the text appearance resource id.
     */
    public void setTextAppearance(Context context, int resid) {
        mTextView.setTextAppearance(context, resid);
    }

    /**
     * Set the text for the text view.
     *
     * @param text the text.
     */
    @Override
    public void setText(CharSequence text) {
        mTextView.setText(text);
    }

    /**
     * Set the paint flags for the text view.
     *
     * @param flags paint flags.
     */
    public void setPaintFlags(int flags) {
        mTextView.setPaintFlags(flags);
    }

    /**
     * Set the text size.
     *
     * @param size the text size.
     */
    public void setTextSize(float size) {
        mTextView.setTextSize(size);
    }

    @Override
    public void setMaxLines(int maxLines) {
        // For later than JELLY_BEAN, we use the android supported method.
        if (!IS_AT_LEAST_JELLY_BEAN) {
            // TextView.getMaxLines exists only from Jelly Bean onward, so on older devices the
            // value is kept here for getMaxLines.
            mMaxLines = maxLines;
        }

        mTextView.setMaxLines(maxLines);
    }

    public int getMaxLines() {
        if (IS_AT_LEAST_JELLY_BEAN) {
            return mTextView.getMaxLines();
        } else {
            return mMaxLines;
        }
    }

    /**
     * Set the path for this view to load the image from. The image is loaded
     * asynchronously on the image load executor.
     *
     * @param imagePath Path to load the image from disk. Can be absolute or relative.
     * Null to stop using an image path.
     */
    public void setImagePath(String imagePath) {
        if (imagePath != null) {
            // Build the absolute path first to make it consistent (in case it's relative).
            String absoluteImagePath = SurveyContext.INSTANCE.getImageAbsolutePath(imagePath);

            // We don't need to do anything if the image we're loading is still the same one
            // because the image is already loaded.
            if (absoluteImagePath.equals(mAbsoluteImagePath)) {
                return;
            }

            mAbsoluteImagePath = absoluteImagePath;

            // If there's an already existing loading task, atempt to cancel it
            // and start a new one in the background thread pool executor.
            if (mImageLoadTask != null) {
                // Cancels the older load so the newer path is the one being decoded. Cancelling
                // does not stop a decode that has already begun.
                mImageLoadTask.cancel(true);
            }
            mImageLoadTask = new ImageLoadTask();
            // AsyncTask instances run only once, so each load gets a new task.
            mImageLoadTask.executeOnExecutor(mImageLoadExecutor, new String[] { mAbsoluteImagePath });
        } else {
            // The image already shown is not cleared here; setImageBitmap(null) removes it.
            mAbsoluteImagePath = null;
            if (mImageLoadTask != null) {
                mImageLoadTask.cancel(true);
                mImageLoadTask = null;
            }
        }
    }

    /**
     * Set the image bitmap for this base picklist checkable view.
     * @param bitmap Image bitmap. Null to remove the image.
     */
    public void setImageBitmap(Bitmap bitmap) {
        // Image path becomes invalid when the drawable is explicitly set, and its pending load is
        // cancelled so it cannot replace this bitmap.
        setImagePath(null);
        setImageBitmapInner(bitmap);
    }

    /**
     * Set the image bitmap for this base picklist checkable view.
     * @param bitmap Image bitmap.
     */
    protected void setImageBitmapInner(Bitmap bitmap) {
        // If the bitmap is null, we just clear the drawable.
        BitmapDrawable drawable = null;
        // A null bitmap clears the image view.
        if (bitmap != null) {
            drawable = new BitmapDrawable(mContext.getResources(), bitmap);
        }
        mSquareImageView.setImageDrawable(drawable);
    }

    @Override
    public void setTextPaddingByState(Rect checkedPadding, Rect uncheckedPadding) {
        mCheckedTextPadding = checkedPadding;
        mUncheckedTextPadding = uncheckedPadding;

        // Applied at once for the current checked state. The padding is null if none was given for
        // that state.
        ViewUtils.setPadding(mTextView, getCurrentTextPadding());
    }

    /**
     * Set the checkbox drawable.
     * @param drawable Checkbox drawable.
     */
    public void setCheckboxDrawable(Drawable drawable) {
        mCheckmarkView.setImageDrawable(drawable);
    }

    @Override
    public Drawable getCheckboxDrawable() {
        return mCheckmarkView.getDrawable();
    }
    
    /**
     * Get the current text padding based on the current state.
     * @return current text padding.
     */
    private Rect getCurrentTextPadding() {
        return mChecked ? mCheckedTextPadding : mUncheckedTextPadding;
    }

    /** The async task to load the images. */
    private class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(String... params) {
            Bitmap bitmap = null;
            // A missing or null path yields null, which clears the image in onPostExecute.
            if (params == null || params.length <= 0 || params[0] == null) {
                return null;
            }

            try {
                // decodeFile returns null when the file cannot be read or decoded. That null also
                // ends up clearing the image.
                bitmap = BitmapFactory.decodeFile(params[0]);
            } catch (OutOfMemoryError e) {
                // This is not really a great thing to handle, but at least a
                // missing image is better than the the app crashing.
                if (Logger.E) Log.e(TAG, "Cannot load bitmap " + e.toString());
            }

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // Runs on the UI thread, so touching the image view here is allowed.
            setImageBitmapInner(result);

            if (!isCancelled()) {
                // Since this AsyncTask is not supposed to be executed more than once,
                // we clear out the reference to it (in the case where the instance that
                // mImageLoadTask references to is this particular instance itself.)
                if (mImageLoadTask == this) {
                    mImageLoadTask = null;
                }
            }
        }
    }
}
