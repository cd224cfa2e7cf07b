// Stand-in for the IM UI kit's EaseContactListFragment: a title bar over a pull-to-refresh contact
// list (R.id.swipe_layout), listing the contacts of setContactsMap sorted by initial letter ("#"
// last). Subclasses extend initView (views found) and setUpView (list filled).
package com.hyphenate.easeui.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.hyphenate.easeui.domain.EaseUser;
import com.hyphenate.easeui.utils.EaseCommonUtils;
import com.hyphenate.easeui.widget.EaseContactList;
import com.hyphenate.easeui.widget.EaseTitleBar;
import com.talravio.school.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * There is no search field and no blacklist check here, while the kit's fragment filters rows by a
 * query box and leaves out blacklisted contacts.
 */
public class EaseContactListFragment extends Fragment {

    protected ListView listView;
    protected ViewGroup contentContainer;
    protected EaseTitleBar titleBar;
    protected List<EaseUser> contactList = new ArrayList<>();
    protected EaseContactList contactListLayout;
    protected EaseUser toBeProcessUser;
    protected String toBeProcessUsername;
    private Map<String, EaseUser> contactsMap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.ease_fragment_contact_list, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initView();
        setUpView();
    }

    protected void initView() {
        titleBar = (EaseTitleBar) getView().findViewById(R.id.ease_title_bar);
        contentContainer = (ViewGroup) getView().findViewById(R.id.ease_content_container);
        contactListLayout = (EaseContactList) getView().findViewById(R.id.ease_contact_list);
        listView = contactListLayout.getListView();
    }

    protected void setUpView() {
        loadContactList();
        contactListLayout.init(contactList);
    }

    public void refresh() {
        loadContactList();
        contactListLayout.refresh();
    }

    public void setContactsMap(Map<String, EaseUser> contactsMap) {
        this.contactsMap = contactsMap;
    }

    /** Fills contactList (the same list object, which the adapter shows) from the contacts map. */
    private void loadContactList() {
        contactList.clear();
        if (contactsMap != null) {
            contactList.addAll(contactsMap.values());
        }
        for (EaseUser user : contactList) {
            if (user.getInitialLetter() == null) {
                EaseCommonUtils.setUserInitialLetter(user);
            }
        }
        Collections.sort(contactList, new Comparator<EaseUser>() {
            @Override
            public int compare(EaseUser lhs, EaseUser rhs) {
                String l = lhs.getInitialLetter();
                String r = rhs.getInitialLetter();
                if (l.equals(r)) {
                    return lhs.getNick().compareTo(rhs.getNick());
                }
                return "#".equals(l) ? 1 : "#".equals(r) ? -1 : l.compareTo(r);
            }
        });
    }
}
