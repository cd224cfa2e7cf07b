/*
 * Base list adapter that binds a list of items to rows inflated from one layout resource. getView
 * gets a ViewHolder that either inflates a new row or reuses the one tagged on the recycled view.
 * It then passes the holder, position and item to the subclass's convert. setItems swaps the list
 * and refreshes the view.
 */
package com.talravio.school.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

public abstract class BaseItemAdapter<T> extends BaseAdapter{

    protected LayoutInflater inflater;
    protected Context context;
    protected List<T> items;
    protected  int fixedPosition=-1;
    protected final int layoutRes;

    public BaseItemAdapter(Context context, List<T> items, int layoutRes) {
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
        this.items = items;
        this.layoutRes = layoutRes;
    }

    public void setItems(List<T> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // When fixedPosition is not -1, the count equals that value and every row shows the item
        // at fixedPosition modulo the list size. For example, fixedPosition 5 with 3 items gives 5
        // rows, all showing item 2.
        return fixedPosition==-1?items.size():fixedPosition;
    }

    @Override
    public T getItem(int i) {
        return fixedPosition==-1?items.get(i):items.get(fixedPosition%items.size());
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        final ViewHolder holder = getHolder(i, view, viewGroup);
        convert(holder, i, getItem(i));
        return holder.getConvertView();
    }
    private ViewHolder getHolder(int i, View convertView, ViewGroup parent) {
        return ViewHolder.get(context, convertView, parent, layoutRes, i);
    }
    public abstract void convert(ViewHolder holder,int position,T item);
}
