// Stand-in for the pull-to-refresh swipe-menu list library's list view. A swipe left on a row
// reveals the menu the app's creator made (a swipe right or a tap on a row hides it); a tap on a
// menu item calls the app's listener with the row's adapter position and the item's index.
// Pulling down at the top calls the listener's refresh, pulling up at the bottom its load-more;
// a status line shows until the app calls a() (refresh done) or b() (load-more done).
package edu.swu.pulltorefreshswipemenulistview.library;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import edu.swu.pulltorefreshswipemenulistview.library.swipemenu.b.a_2;
import edu.swu.pulltorefreshswipemenulistview.library.swipemenu.b.b_2;
import edu.swu.pulltorefreshswipemenulistview.library.swipemenu.c.c;
import edu.swu.pulltorefreshswipemenulistview.library.swipemenu.c.d;

import java.util.List;

public class PullToRefreshSwipeMenuListView extends ListView {

    private final TextView headerStatus;
    private final TextView footerStatus;
    private final int touchSlop;
    private final int pullDistance;
    private boolean pullRefreshEnable;
    private boolean pullLoadEnable;
    private String refreshTime = "";
    private edu.swu.pulltorefreshswipemenulistview.library.pulltorefresh.a.a_2 pullListener;
    private d menuCreator;
    private edu.swu.pulltorefreshswipemenulistview.library.swipemenu.c.a_2 menuItemClickListener;
    private c swipeListener;
    private float downX;
    private float downY;
    private int downPosition;
    private boolean swiping;
    private boolean pulling;
    private FrameLayout openRow;

    public PullToRefreshSwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        pullDistance = (int) (50 * getResources().getDisplayMetrics().density);
        headerStatus = addStatus(true);
        footerStatus = addStatus(false);
    }

    private TextView addStatus(boolean header) {
        LinearLayout holder = new LinearLayout(getContext());
        TextView status = new TextView(getContext());
        status.setGravity(Gravity.CENTER);
        status.setPadding(0, 20, 0, 20);
        status.setVisibility(GONE);
        holder.addView(status, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        if (header) {
            addHeaderView(holder, null, false);
        } else {
            addFooterView(holder, null, false);
        }
        return status;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(new MenuAdapter(adapter));
    }

    public void setPullRefreshEnable(boolean enable) {
        pullRefreshEnable = enable;
    }

    public void setPullLoadEnable(boolean enable) {
        pullLoadEnable = enable;
    }

    public void setRefreshTime(String time) {
        refreshTime = time == null ? "" : time;
    }

    public void setXListViewListener(edu.swu.pulltorefreshswipemenulistview.library.pulltorefresh.a.a_2 listener) {
        pullListener = listener;
    }

    public void setMenuCreator(d creator) {
        menuCreator = creator;
    }

    public void setOnMenuItemClickListener(edu.swu.pulltorefreshswipemenulistview.library.swipemenu.c.a_2 listener) {
        menuItemClickListener = listener;
    }

    public void setOnSwipeListener(c listener) {
        swipeListener = listener;
    }

    /** Refresh done. */
    public void a() {
        headerStatus.setVisibility(GONE);
    }

    /** Load-more done. */
    public void b() {
        footerStatus.setVisibility(GONE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        float dx = ev.getX() - downX;
        float dy = ev.getY() - downY;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                downPosition = pointToPosition((int) downX, (int) downY);
                swiping = false;
                pulling = false;
                closeMenu();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!swiping && !pulling && menuCreator != null && rowAt(downPosition) != null
                        && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
                    swiping = true;
                    if (swipeListener != null) {
                        swipeListener.a(downPosition - getHeaderViewsCount());
                    }
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                } else if (!swiping && Math.abs(dy) > touchSlop && Math.abs(dy) > Math.abs(dx)) {
                    pulling = true;
                }
                if (swiping) {
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (swiping) {
                    if (dx < 0) {
                        openMenu(rowAt(downPosition));
                    } else {
                        closeMenu();
                    }
                    if (swipeListener != null) {
                        swipeListener.b(downPosition - getHeaderViewsCount());
                    }
                    return true;
                }
                if (pulling && pullListener != null) {
                    if (dy > pullDistance && pullRefreshEnable && atTop()) {
                        headerStatus.setText(refreshTime.isEmpty() ? "正在刷新..." : "正在刷新...\n上次更新: " + refreshTime);
                        headerStatus.setVisibility(VISIBLE);
                        pullListener.a();
                    } else if (dy < -pullDistance && pullLoadEnable && atBottom()) {
                        footerStatus.setText("正在加载...");
                        footerStatus.setVisibility(VISIBLE);
                        pullListener.b();
                    }
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    private boolean atTop() {
        return getFirstVisiblePosition() == 0 && (getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop());
    }

    private boolean atBottom() {
        return getLastVisiblePosition() == getCount() - 1
                && (getChildCount() == 0 || getChildAt(getChildCount() - 1).getBottom() <= getHeight() - getPaddingBottom());
    }

    /** The row (made by MenuAdapter) shown at this list position, or null. */
    private FrameLayout rowAt(int position) {
        View view = position == INVALID_POSITION ? null : getChildAt(position - getFirstVisiblePosition());
        return view != null && view.getTag() instanceof Integer ? (FrameLayout) view : null;
    }

    private void openMenu(FrameLayout row) {
        closeMenu();
        View menu = row.getChildAt(0);
        int width = 0;
        for (int i = 0; i < ((ViewGroup) menu).getChildCount(); i++) {
            width += ((ViewGroup) menu).getChildAt(i).getLayoutParams().width;
        }
        if (width > 0) {
            menu.setVisibility(VISIBLE);
            row.getChildAt(1).setTranslationX(-width);
            openRow = row;
        }
    }

    private void closeMenu() {
        if (openRow != null) {
            openRow.getChildAt(0).setVisibility(GONE);
            openRow.getChildAt(1).setTranslationX(0);
            openRow = null;
        }
    }

    /** Puts each of the app's rows over a hidden menu: row = FrameLayout(menu, content), tag = adapter position. */
    private class MenuAdapter extends BaseAdapter {

        private final ListAdapter adapter;

        MenuAdapter(ListAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public int getCount() {
            return adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return adapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return adapter.getItemId(position);
        }

        @Override
        public int getViewTypeCount() {
            return adapter.getViewTypeCount();
        }

        @Override
        public int getItemViewType(int position) {
            return adapter.getItemViewType(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            adapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            adapter.unregisterDataSetObserver(observer);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FrameLayout row = (FrameLayout) convertView;
            View content = adapter.getView(position, row == null ? null : row.getChildAt(1), parent);
            if (row == null) {
                row = new FrameLayout(getContext());
                row.addView(createMenu(row), new FrameLayout.LayoutParams(
                        LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.END));
                row.addView(content);
            } else if (row.getChildAt(1) != content) {
                row.removeViewAt(1);
                row.addView(content);
            }
            if (row == openRow) {
                closeMenu();
            }
            row.setTag(position);
            return row;
        }

        private View createMenu(final FrameLayout row) {
            final a_2 menu = new a_2();
            if (menuCreator != null) {
                menuCreator.a(menu);
            }
            LinearLayout menuView = new LinearLayout(getContext());
            menuView.setVisibility(GONE);
            List<b_2> items = menu.getMenuItems();
            for (int i = 0; i < items.size(); i++) {
                final int index = i;
                b_2 item = items.get(i);
                TextView itemView = new TextView(getContext());
                itemView.setBackground(item.getBackground());
                itemView.setText(item.getTitle());
                itemView.setTextSize(item.getTitleSize());
                itemView.setTextColor(item.getTitleColor());
                itemView.setGravity(Gravity.CENTER);
                itemView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        closeMenu();
                        if (menuItemClickListener != null) {
                            menuItemClickListener.a((Integer) row.getTag(), menu, index);
                        }
                    }
                });
                menuView.addView(itemView, new LinearLayout.LayoutParams(item.getWidth(), LayoutParams.MATCH_PARENT));
            }
            return menuView;
        }
    }
}
