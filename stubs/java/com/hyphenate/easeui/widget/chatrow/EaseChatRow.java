// Stand-in for the IM UI kit's EaseChatRow: one message row of a chat list. A subclass inflates
// its views into the row, finds them, and shows the message (see EaseChatRowPresenter).
package com.hyphenate.easeui.widget.chatrow;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.hyphenate.chat.EMMessage;

public abstract class EaseChatRow extends LinearLayout {

    protected LayoutInflater inflater;
    protected Context context;
    protected EMMessage message;

    public EaseChatRow(Context context, EMMessage message, int position, BaseAdapter adapter) {
        super(context);
        this.context = context;
        this.message = message;
        this.inflater = LayoutInflater.from(context);
        onInflateView();
        onFindViewById();
    }

    /** Shows a message in this row (a chat list reuses rows). */
    public void setUpView(EMMessage message) {
        this.message = message;
        onSetUpView();
        onViewUpdate(message);
    }

    protected abstract void onInflateView();

    protected abstract void onFindViewById();

    protected abstract void onSetUpView();

    /** Shows the message's current state (e.g. after its status changed). */
    protected abstract void onViewUpdate(EMMessage msg);
}
