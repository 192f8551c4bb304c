/*
 * AutoCompleteTextView that waits before filtering. Each call to performFiltering drops any
 * pending request and posts a new one to mHandler, which runs the inherited filter once the delay
 * passes without more typing. An optional ProgressBar is shown when a request is queued and hidden
 * in onFilterComplete.
 */
package by.telsara.minimarket.stuff;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ProgressBar;

public class DelayAutoCompleteTextView extends AutoCompleteTextView {
    private static final int MESSAGE_TEXT_CHANGED = 100;
    private static final int DEFAULT_AUTOCOMPLETE_DELAY = 750;

    private static final int[] TINT_ATTRS = {
            android.R.attr.background,
            android.R.attr.popupBackground
    };
    /**
     * Milliseconds; with the default 750, typing "a", "ab" and "abc" within 750 ms of each other
     * triggers a single filter run for "abc".
     */
    private int mAutoCompleteDelay = DEFAULT_AUTOCOMPLETE_DELAY;
    private ProgressBar mLoadingIndicator;
    /**
     * Created on the constructing thread, so the delayed filter starts on that thread's looper.
     * obtainMessage(what, obj) leaves arg1 at 0, so the keyCode passed on is always 0.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            DelayAutoCompleteTextView.super.performFiltering((CharSequence) msg.obj, msg.arg1);
        }
    };


    public DelayAutoCompleteTextView(Context context) {
        this(context, null);
    }

    public DelayAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only this constructor reads the tint attributes; the one- and two-argument constructors call
     * the super constructors directly, so no tint drawables are applied there.
     */
    public DelayAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TintTypedArray ta = TintTypedArray.obtainStyledAttributes(context, attrs, TINT_ATTRS, defStyle, 0);

        setBackgroundDrawable(ta.getDrawable(0));
        setDropDownBackgroundDrawable(ta.getDrawable(1));

        ta.recycle();
    }


    public void setLoadingIndicator(ProgressBar progressBar) {
        mLoadingIndicator = progressBar;
    }

    public void setAutoCompleteDelay(int autoCompleteDelay) {
        mAutoCompleteDelay = autoCompleteDelay;
    }

    @Override
    protected void performFiltering(CharSequence text, int keyCode) {
        if (mLoadingIndicator != null) {
            mLoadingIndicator.setVisibility(View.VISIBLE);
        }
        mHandler.removeMessages(MESSAGE_TEXT_CHANGED);
        mHandler.sendMessageDelayed(
                mHandler.obtainMessage(MESSAGE_TEXT_CHANGED, text),
                mAutoCompleteDelay);
    }

    @Override
    public void onFilterComplete(int count) {
        if (mLoadingIndicator != null) {
            mLoadingIndicator.setVisibility(View.GONE);
        }
        super.onFilterComplete(count);
    }
}
