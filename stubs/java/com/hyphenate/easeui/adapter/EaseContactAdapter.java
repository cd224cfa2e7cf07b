// Stand-in for the IM UI kit's EaseContactAdapter: contact rows (name, avatar, and a letter header
// over the first contact of each letter when the row has one), indexed by initial letter for the
// sidebar. The list must be sorted by initial letter.
package com.hyphenate.easeui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.hyphenate.easeui.domain.EaseUser;
import com.hyphenate.easeui.utils.EaseUserUtils;
import com.talravio.school.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Searching uses ArrayAdapter's own filter on toString here, while the kit's adapter overrides
 * getFilter to match contacts by user name.
 */
public class EaseContactAdapter extends ArrayAdapter<EaseUser> implements SectionIndexer {

    private final int resource;
    private final LayoutInflater inflater;

    public EaseContactAdapter(Context context, int resource, List<EaseUser> objects) {
        super(context, resource, objects);
        this.resource = resource;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : inflater.inflate(resource, parent, false);
        EaseUser user = getItem(position);
        TextView name = (TextView) view.findViewById(R.id.name);
        if (name != null) {
            name.setText(user.getNick());
        }
        ImageView avatar = (ImageView) view.findViewById(R.id.avatar);
        if (avatar != null) {
            EaseUserUtils.setUserAvatar(getContext(), user.getUsername(), avatar);
        }
        TextView header = (TextView) view.findViewById(R.id.ease_contact_header);
        if (header != null) {
            boolean first = position == 0 || !letterOf(position).equals(letterOf(position - 1));
            header.setText(letterOf(position));
            header.setVisibility(first ? View.VISIBLE : View.GONE);
        }
        return view;
    }

    private String letterOf(int position) {
        String letter = getItem(position).getInitialLetter();
        return letter == null ? "#" : letter;
    }

    private List<String> letters() {
        List<String> letters = new ArrayList<>();
        for (int i = 0; i < getCount(); i++) {
            if (!letters.contains(letterOf(i))) {
                letters.add(letterOf(i));
            }
        }
        return letters;
    }

    @Override
    public Object[] getSections() {
        return letters().toArray();
    }

    @Override
    public int getPositionForSection(int section) {
        List<String> letters = letters();
        if (section < 0 || section >= letters.size()) {
            return 0;
        }
        for (int i = 0; i < getCount(); i++) {
            if (letterOf(i).equals(letters.get(section))) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public int getSectionForPosition(int position) {
        return Math.max(0, letters().indexOf(letterOf(position)));
    }
}
