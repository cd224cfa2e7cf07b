// Stand-in for the pull-to-refresh swipe-menu list library's menu item: background, width (px),
// title, title size (sp) and colour.
package edu.swu.pulltorefreshswipemenulistview.library.swipemenu.b;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class b_2 {

    private Drawable background;
    private int width;
    private String title;
    private int titleSize = 16;
    private int titleColor = 0xFFFFFFFF;

    public b_2(Context context) {
    }

    public void a(Drawable background) {
        this.background = background;
    }

    public void c(int width) {
        this.width = width;
    }

    public void a(String title) {
        this.title = title;
    }

    public void a(int titleSize) {
        this.titleSize = titleSize;
    }

    public void b(int titleColor) {
        this.titleColor = titleColor;
    }

    public Drawable getBackground() {
        return background;
    }

    public int getWidth() {
        return width;
    }

    public String getTitle() {
        return title;
    }

    public int getTitleSize() {
        return titleSize;
    }

    public int getTitleColor() {
        return titleColor;
    }
}
