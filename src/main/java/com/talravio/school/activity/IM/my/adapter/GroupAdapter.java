/*
 * Lists the user's IM groups behind two fixed rows. getCount adds two to the group count.
 * Positions 0 and 1 use the plain text layout (view type 0) and every later position uses the
 * group row layout (type 1), so a recycled view always matches the layout its position needs. A
 * group row shows the group's name and a combined avatar. That avatar is built from each member's
 * avatar, found by splitting the '&'-joined member string.
 */
package com.talravio.school.activity.IM.my.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.hyphenate.easeui.domain.EaseGroup;
import com.hyphenate.easeui.utils.AvatarUtils;
import com.hyphenate.easeui.utils.EaseUserUtils;
import com.talravio.school.R;

import java.util.ArrayList;
import java.util.List;

/**
 * My groups: row 0 is the list's heading, row 1 "new group chat", then the groups (getItem takes
 * the group's index, i.e. the row minus 2).
 */
public class GroupAdapter extends ArrayAdapter<EaseGroup> {

    /**
     * Kept from construction so getView doesn't look up an inflater for every row.
     */
    private final LayoutInflater inflater;

    public GroupAdapter(Context context, int res, List<EaseGroup> groups) {
        super(context, res, groups);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // Example: three groups give five rows, and the groups sit at positions 2, 3 and 4.
        return super.getCount() + 2;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Splitting at 2 keeps the two text rows apart from the group rows, which is what lets
        // getView cast a recycled type-0 view straight to TextView.
        return position < 2 ? 0 : 1;
    }

    /** The heading is no row to tap. */
    @Override
    public boolean isEnabled(int position) {
        return position != 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position < 2) {
            TextView text = (TextView) (convertView != null ? convertView
                    : inflater.inflate(R.layout.em_row_group_text, parent, false));
            text.setText(position == 0 ? R.string.my_groups_title : R.string.new_group_chat);
            return text;
        }
        View view = convertView != null ? convertView : inflater.inflate(R.layout.em_row_group, parent, false);
        // Subtracting the two fixed rows maps position 2 to group index 0.
        EaseGroup group = getItem(position - 2);
        ((TextView) view.findViewById(R.id.name)).setText(group.getName());
        List<String> avatars = new ArrayList<>();
        // A null member string leaves the list empty, so no member avatars are passed on.
        if (group.getMemberStr() != null) {
            for (String member : group.getMemberStr().split("&")) {
                avatars.add(EaseUserUtils.getUserInfo(member).getAvatar());
            }
        }
        // Runs on every bind, including recycled rows, so the image view is refilled for the group
        // now at this position.
        AvatarUtils.showGroupAvatarAsyc(getContext(), avatars, (ImageView) view.findViewById(R.id.avatar));
        return view;
    }
}
