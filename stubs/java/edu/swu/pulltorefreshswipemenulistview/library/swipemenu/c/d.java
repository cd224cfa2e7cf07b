// Stand-in for the pull-to-refresh swipe-menu list library's menu creator: fills a row's menu.
package edu.swu.pulltorefreshswipemenulistview.library.swipemenu.c;

import edu.swu.pulltorefreshswipemenulistview.library.swipemenu.b.a_2;

public interface d {

    void a(a_2 menu);
}
