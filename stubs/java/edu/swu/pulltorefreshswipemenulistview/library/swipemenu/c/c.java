// Stand-in for the pull-to-refresh swipe-menu list library's swipe listener.
package edu.swu.pulltorefreshswipemenulistview.library.swipemenu.c;

public interface c {

    /** A swipe on the row at this adapter position starts. */
    void a(int position);

    /** The swipe ends. */
    void b(int position);
}
