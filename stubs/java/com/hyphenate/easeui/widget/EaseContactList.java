// Stand-in for the IM UI kit's EaseContactList: a contact ListView with a letter sidebar.
package com.hyphenate.easeui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.hyphenate.easeui.adapter.EaseContactAdapter;
import com.hyphenate.easeui.domain.EaseUser;
import com.talravio.school.R;

import java.util.List;

/**
 * There is no filter method here, while the kit's EaseContactList passes a search string to its
 * adapter's filter.
 */
public class EaseContactList extends FrameLayout {

    private final ListView listView;
    private final EaseSidebar sidebar;
    private EaseContactAdapter adapter;

    public EaseContactList(Context context, AttributeSet attrs) {
        super(context, attrs);
        listView = new ListView(context);
        addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        sidebar = new EaseSidebar(context, null);
        int width = (int) (20 * getResources().getDisplayMetrics().density);
        addView(sidebar, new LayoutParams(width, LayoutParams.MATCH_PARENT, Gravity.END));
    }

    public ListView getListView() {
        return listView;
    }

    /** Shows these contacts (sorted by initial letter); refresh shows their changes. */
    public void init(List<EaseUser> contacts) {
        adapter = new EaseContactAdapter(getContext(), R.layout.ease_row_contact, contacts);
        listView.setAdapter(adapter);
        sidebar.setListView(listView);
    }

    public void refresh() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /** The list scrolls inside, so that a pull-to-refresh parent pulls only at its top. */
    @Override
    public boolean canScrollVertically(int direction) {
        return listView.canScrollVertically(direction);
    }
}
