// Stand-in for the IM UI kit's EaseSmileUtils. This kit has no emoticon set, so the text stays as
// it is, as a Spannable.
package com.hyphenate.easeui.utils;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;

public class EaseSmileUtils {

    public static Spannable getSmiledText(Context context, CharSequence text) {
        // The kit's version swaps emoticon codes for image spans.
        return new SpannableString(text == null ? "" : text);
    }
}
