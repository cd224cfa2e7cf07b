// Stand-in for the pull-to-refresh swipe-menu list library's menu click listener: the row's
// position in the app's adapter and the item's index in the menu.
package edu.swu.pulltorefreshswipemenulistview.library.swipemenu.c;

public interface a_2 {

    void a(int position, edu.swu.pulltorefreshswipemenulistview.library.swipemenu.b.a_2 menu, int index);
}
