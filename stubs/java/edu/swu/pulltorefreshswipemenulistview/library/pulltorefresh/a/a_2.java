// Stand-in for the pull-to-refresh swipe-menu list library's pull listener.
package edu.swu.pulltorefreshswipemenulistview.library.pulltorefresh.a;

public interface a_2 {

    /** Pulled down at the top: refresh. */
    void a();

    /** Pulled up at the bottom: load more. */
    void b();
}
