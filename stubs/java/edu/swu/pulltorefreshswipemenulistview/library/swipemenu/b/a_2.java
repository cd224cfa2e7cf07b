// Stand-in for the pull-to-refresh swipe-menu list library's swipe menu: the items a row reveals.
package edu.swu.pulltorefreshswipemenulistview.library.swipemenu.b;

import java.util.ArrayList;
import java.util.List;

public class a_2 {

    private final List<b_2> items = new ArrayList<>();

    /** Adds an item (its index is its order). */
    public void a(b_2 item) {
        items.add(item);
    }

    public List<b_2> getMenuItems() {
        return items;
    }
}
