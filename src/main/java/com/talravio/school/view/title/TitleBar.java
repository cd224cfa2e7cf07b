/*
 * Drives a title bar layout split into left (back), center (title or search) and right areas. The
 * chained setters only record values in fields, and apply() then finds each area's child views by
 * id and writes those values to them. The fields for colours, icons and backgrounds start at -1,
 * which means unset. The looked-up views are kept in fields across apply() calls, so a later call
 * can hide views that an earlier one showed. rightVisible is read both by bindRight and by
 * bindCenter, which is why apply() must bind the right area before the center.
 */
package com.talravio.school.view.title;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talravio.school.R;
import com.talravio.school.tracking.ActivityHolder;

/**
 * 标题栏类
 */

@SuppressLint("NewApi")
public class TitleBar {

    /**
     * Each bind step checks "> -1" before reading one of these resources, so a field left at -1
     * keeps whatever the layout itself defines.
     */
    private int leftIconRes = -1;
    private int leftTextColorRes = -1;

    /**
     * The visibility flags below default to false, so every area is hidden until it is set
     * visible. The modes default to icon-plus-text on the left and a plain title in the center.
     */
    private LeftMode leftMode = LeftMode.SHOW_LEFT_BOTH;
    private int centerImageBgRes = -1;
    private int centerTextColorRes = -1;

    private CenterMode centerMode = CenterMode.ONLY_TEXT;
    private int rightIconRes = -1;
    private int rightTextColorRes = -1;
    private int rightBgRes = -1;
    /**
     * Used for resource lookups and, when no back listener is set, for finishing the screen on a
     * back tap.
     */
    private Activity activity;
    /**
     * Root of every findViewById in the bind methods; all area ids are looked up under it.
     */
    private RelativeLayout titleBar;
    private boolean leftVisible;
    private String leftTitle;
    private OnBackClickListener backClickListener;
    /**
     * These stay null until a bind step assigns them, and bindCenter null-checks centerTextView
     * and centerEditText before hiding them.
     */
    private TextView centerTextView;
    private EditText centerEditText;
    private ImageView centerClearView;
    private boolean rightVisible;
    private TextView leftTitleView;
    private ImageView leftImageView;
    private ImageView rightImageView;
    private TextView rightTextView;
    private ImageView centerImageView;
    private boolean centerImageVisible;
    private OnCenterClickListener centerClickListener;
    private OnRightClickListener rightClickListener;
    private boolean leftClickable;
    private boolean rightClickable;
    private boolean centerVisible;
    private String centerText;
    private String rightText;

    /**
     * Stores references only; nothing on screen changes until apply() runs.
     */
    public TitleBar(Activity activity, RelativeLayout titleBar) {
        this.activity = activity;
        this.titleBar = titleBar;

    }
    
    public TitleBar(Activity activity) {
        // Looks the bar up in the activity's content, so setContentView must already have run; if
        // the id is absent, titleBar is null and apply() fails.
        this(activity, (RelativeLayout) activity.findViewById(R.id.public_title_bar));
    }

    public TitleBar setLeftVisible(boolean leftVisible) {
        this.leftVisible = leftVisible;
        return this;
    }

    public TitleBar setLeftMode(LeftMode leftMode) {
        this.leftMode = leftMode;
        return this;
    }

    /**
     * 设置左图标的资源Id
     *
     * @param leftIconRes 资源id
     */
    public TitleBar setLeftIcon(int leftIconRes) {
        this.leftIconRes = leftIconRes;
        return this;
    }

    /**
     * 左图标或者文字是否可点击。
     *
     * @param leftClickable true：点击；false:不可点击
     */
    public TitleBar setLeftClickable(boolean leftClickable) {
        // When true, a tap on the left area calls the back listener, or finishes the activity if
        // none is set.
        this.leftClickable = leftClickable;
        return this;
    }

    public TitleBar setCenterVisible(boolean centerVisible) {
        this.centerVisible = centerVisible;
        return this;
    }

    /**
     * 设置中部文字
     *
     * @param centerText 文字内容
     */
    public TitleBar setCenterText(String centerText) {
        this.centerText = centerText;
        return this;
    }

    /**
     * 是否显示中部文字前的图标
     *
     * @param centerImageVisible true:显示
     */
    public TitleBar setCenterImageVisible(boolean centerImageVisible) {
        this.centerImageVisible = centerImageVisible;
        return this;
    }

    public TitleBar setCenterMode(CenterMode centerMode) {
        this.centerMode = centerMode;
        return this;
    }

    /**
     * 是否显示右边视图
     *
     * @param rightVisible true:显示即可~
     */
    public TitleBar setRightVisible(boolean rightVisible) {
        // bindCenter also reads this flag when it decides to show a placeholder on the right.
        this.rightVisible = rightVisible;
        return this;
    }

    /**
     * 设置右边文字
     *
     * @param rightText 文字
     */
    public TitleBar setRightText(String rightText) {
        this.rightText = rightText;
        return this;
    }

    /**
     * 设置右边文字颜色
     *
     * @param rightTextColorRes 文字颜色
     */
    public TitleBar setRightTextColor(int rightTextColorRes) {
        this.rightTextColorRes = rightTextColorRes;
        return this;
    }

    /**
     * 设置右边图标
     *
     * @param rightIconRes 图标资源Id
     */
    public TitleBar setRightIcon(int rightIconRes) {
        this.rightIconRes = rightIconRes;
        return this;
    }

    /**
     * 右边图标或者文字是否可点击。
     *
     * @param rightClickable true：点击；false:不可点击
     */
    public TitleBar setRightClickable(boolean rightClickable) {
        this.rightClickable = rightClickable;
        return this;
    }

    /**
     * 返回键监听器
     *
     * @param backClickListener 点击监听器
     */
    public TitleBar setBackClickListener(OnBackClickListener backClickListener) {
        this.backClickListener = backClickListener;
        return this;
    }

    /**
     * 右边区域监听器。
     *
     * @param rightClickListener 点击监听器
     */
    public TitleBar setRightClickListener(OnRightClickListener rightClickListener) {
        this.rightClickListener = rightClickListener;
        return this;
    }

    /**
     * 中部标题或搜索框的监听器，中部图标显示时生效。
     *
     * @param centerClickListener 点击监听器
     */
    public TitleBar setCenterClickListener(OnCenterClickListener centerClickListener) {
        // bindCenter wires this listener only when centerImageVisible is true, so with the center
        // icon hidden a center tap does nothing.
        this.centerClickListener = centerClickListener;
        return this;
    }


    /**
     * Hides the whole back area when leftVisible is false; otherwise it applies text, colour, icon
     * and click handling, then sets the title's left margin from leftMode.
     */
    private void bindLeft() {
        View leftLayout = titleBar.findViewById(R.id.layout_back);
        if (!leftVisible) {
            leftLayout.setVisibility(View.GONE);
        } else {
            leftLayout.setVisibility(View.VISIBLE);
            leftTitleView = (TextView) leftLayout.findViewById(R.id.ltv);
            // An empty or null title leaves the layout's own text in place.
            if (!TextUtils.isEmpty(leftTitle)) {
                leftTitleView.setText(leftTitle);
            }
            if (leftTextColorRes > -1) {
                ColorStateList stateList = activity.getResources().getColorStateList(leftTextColorRes);
                if (stateList != null) {
                    leftTitleView.setTextColor(stateList);
                    leftTitleView.setClickable(false);
                    leftTitleView.setEnabled(true);
                } else {
                    leftTitleView.setTextColor(activity.getResources().getColor(leftTextColorRes));
                    leftTitleView.setClickable(true);
                    leftTitleView.setEnabled(false);
                }
            }

            leftImageView = (ImageView) leftLayout.findViewById(R.id.liv);
            if (leftIconRes > -1) {
                leftImageView.setImageDrawable(activity.getResources().getDrawable(leftIconRes));
            }

            if (leftClickable) {
                leftLayout.setEnabled(true);
                leftLayout.setClickable(true);
                leftLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (backClickListener != null) {
                            ActivityHolder.getInstance().clearActivities();
                            backClickListener.onClick(v);
                        } else {
                            if (activity != null) {
                                activity.finish();
                            }
                        }
                    }
                });
            } else {
                // Clearing the listener stops a handler from an earlier apply() with leftClickable
                // true from staying active.
                leftLayout.setOnClickListener(null);
                leftLayout.setEnabled(false);
                leftLayout.setClickable(false);
            }
            // getDimension returns pixels; only SHOW_LEFT_BOTH keeps this value, so on a 2x
            // density screen a 20dp dimension gives a 40px margin, while the other two modes reset
            // it to 0.
            float margin = activity.getResources().getDimension(R.dimen.interval_dpsize_20);
            switch (leftMode) {
                case SHOW_LEFT_IMAGE:
                    leftTitleView.setVisibility(View.GONE);
                    leftImageView.setVisibility(View.VISIBLE);
                    margin = 0;
                    break;
                case SHOW_LEFT_TITLE:
                    leftTitleView.setVisibility(View.VISIBLE);
                    leftImageView.setVisibility(View.GONE);
                    margin = 0;
                    break;
                case SHOW_LEFT_BOTH:
                    // text keeps a left margin so it does not overlap the icon
                    leftTitleView.setVisibility(View.VISIBLE);
                    leftImageView.setVisibility(View.VISIBLE);
                    break;
            }
            // The cast requires the title view's parent to be a RelativeLayout.
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) leftTitleView.getLayoutParams();
            lp.leftMargin = (int) margin;
            leftTitleView.setLayoutParams(lp);
        }
    }

    /**
     * Fills the center area according to centerMode, then optionally shows the center icon and
     * routes taps on the title or search box to centerClickListener.
     */
    private void bindCenter() {
        View centerLayout = titleBar.findViewById(R.id.layout_center);
        View centerSearchView = null;
        if (!centerVisible) {
            centerLayout.setVisibility(View.GONE);
        } else {
            centerLayout.setVisibility(View.VISIBLE);
            // Only a null centerText skips the mode switch; an empty string still runs it, and
            // with null only visibility and the icon are handled.
            if (centerText != null) {
                switch (centerMode) {
                    // In edit mode centerText becomes the hint of the editable field, and the
                    // clear button empties whatever was typed.
                    case SHOW_SEARCH_EDIT:
                        centerSearchView = centerLayout.findViewById(R.id.search_lay);
                        centerSearchView.setVisibility(View.GONE);
                        centerEditText = (EditText) centerLayout.findViewById(R.id.cev);
                        centerClearView = (ImageView) centerLayout.findViewById(R.id.cimv);
                        // centerTextView is non-null only if an earlier apply() ran in ONLY_TEXT
                        // mode; this hides that stale title.
                        if (centerTextView != null) {
                            centerTextView.setVisibility(View.GONE);
                        }
                        centerEditText.setVisibility(View.VISIBLE);
                        centerClearView.setVisibility(View.VISIBLE);
                        centerEditText.setHint(centerText);
                        centerClearView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (centerEditText != null) {
                                    centerEditText.setText("");
                                }
                            }
                        });
                        break;
                    // In text-search mode the search layout is shown and centerText becomes the
                    // hint of its read-only text view; this is the only mode that leaves
                    // centerSearchView visible for the click wiring below.
                    case SHOW_SEARCH_TEXT:
                        centerSearchView = centerLayout.findViewById(R.id.search_lay);
                        if (centerEditText != null) {
                            centerEditText.setVisibility(View.GONE);
                        }
                        centerSearchView.setVisibility(View.VISIBLE);
                        TextView ivCenter = (TextView) centerLayout.findViewById(R.id.iv_center);
                        ivCenter.setHint(centerText);
                        break;
                    case ONLY_TEXT:
                        // Resets every center child, including the center icon, so that only the
                        // title is shown from here on; the icon is shown again below if
                        // centerImageVisible is set.
                        hideCenterViews(centerLayout);
                        if (!rightVisible) {
                            View rightLayout = titleBar.findViewById(R.id.layout_right);
                            rightLayout.setVisibility(View.VISIBLE);
                            rightLayout.findViewById(R.id.iv_right_group).setVisibility(View.VISIBLE);
                            // INVISIBLE keeps the right icon's space in the layout while drawing
                            // nothing, unlike GONE. This undoes the GONE that bindRight has just
                            // set, which is why apply() runs bindCenter last.
                            rightLayout.findViewById(R.id.riv).setVisibility(View.INVISIBLE);
                            rightLayout.findViewById(R.id.rtv).setVisibility(View.GONE);
                        }
                        centerTextView = (TextView) centerLayout.findViewById(R.id.ctv);
                        centerTextView.setVisibility(View.VISIBLE);
                        centerTextView.setText(centerText);
                        centerTextView.setGravity(Gravity.CENTER);
                        // The float overload of setTextSize uses sp units.
                        centerTextView.setTextSize(18.0f);
                        if (centerTextColorRes > -1) {
                            ColorStateList stateList = activity.getResources().getColorStateList(centerTextColorRes);
                            // getDefaultColor returns an ARGB int that is positive only when the
                            // alpha byte is below 0x80, so opaque white (0xFFFFFFFF) is -1 and
                            // takes the getColor branch.
                            if (stateList != null && stateList.getDefaultColor() > 0) {
                                centerTextView.setTextColor(stateList);
                            } else {
                                centerTextView.setTextColor(activity.getResources().getColor(centerTextColorRes));
                            }
                        }
                        // Passing nulls removes any compound drawables a previous state left on
                        // the title.
                        centerTextView.setCompoundDrawables(null, null, null, null);
                        centerTextView.setBackgroundColor(activity.getResources().getColor(R.color.transparent_black));
                        break;
                }
            }

            // The click listeners are attached only inside this branch, so centerClickListener has
            // no effect unless the center icon is shown.
            if (centerImageVisible) {
                centerImageView = (ImageView) centerLayout.findViewById(R.id.civ);
                if (centerImageBgRes > -1) {
                    centerImageView.setBackgroundResource(centerImageBgRes);
                }
                centerImageView.setVisibility(View.VISIBLE);
                // Any title bound in this or an earlier call gets the listener, even if the
                // current mode has hidden it.
                if (centerTextView != null) {
                    centerTextView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (centerClickListener != null) {
                                centerClickListener.onClick(v);
                            }
                        }
                    });
                }
                // In SHOW_SEARCH_EDIT the search layout was just set GONE, so only
                // SHOW_SEARCH_TEXT passes this check.
                if (centerSearchView != null && centerSearchView.getVisibility() == View.VISIBLE) {
                    centerSearchView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (centerClickListener != null) {
                                centerClickListener.onClick(v);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Called only from ONLY_TEXT mode, so that the search and icon views from another mode do not
     * stay visible.
     */
    private void hideCenterViews(View centerLayout){
        centerLayout.findViewById(R.id.ctv).setVisibility(View.GONE);
        centerLayout.findViewById(R.id.cev).setVisibility(View.GONE);
        centerLayout.findViewById(R.id.cimv).setVisibility(View.GONE);
        centerLayout.findViewById(R.id.civ).setVisibility(View.GONE);
        centerLayout.findViewById(R.id.search_lay).setVisibility(View.GONE);
    }

    /**
     * Shows either a text button or an icon on the right, with the icon taking precedence when
     * both are configured, and wires taps to rightClickListener when rightClickable is true.
     */
    private void bindRight() {
        View rightLayout = titleBar.findViewById(R.id.layout_right);
        if (!rightVisible) {
            rightLayout.setVisibility(View.GONE);
        } else {
            rightLayout.setVisibility(View.VISIBLE);
            rightImageView = (ImageView) rightLayout.findViewById(R.id.riv);
            rightTextView = (TextView) rightLayout.findViewById(R.id.rtv);
            // Text first replaces the icon, but if rightIconRes is also set the block below hides
            // the text again, so with both set the icon is shown.
            if (!TextUtils.isEmpty(rightText)) {
                rightTextView.setVisibility(View.VISIBLE);
                rightImageView.setVisibility(View.GONE);
                rightTextView.setText(rightText);
                if (rightTextColorRes > -1) {
                    ColorStateList stateList = activity.getResources().getColorStateList(rightTextColorRes);
                    if (stateList != null) {
                        rightTextView.setTextColor(stateList);
                    } else {
                        rightTextView.setTextColor(activity.getResources().getColor(rightTextColorRes));
                    }
                    rightTextView.setClickable(true);
                }
                if (rightClickable) {
                    rightTextView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (rightClickListener != null) {
                                // centerEditText is read at tap time. apply() binds the right side
                                // before the center, so on the first apply() it is still null
                                // here, but later taps receive the edit field once
                                // SHOW_SEARCH_EDIT has bound it.
                                rightClickListener.onClick(v, centerEditText);
                            }
                        }
                    });
                }
                if (rightBgRes > -1) {
                    rightTextView.setBackgroundResource(rightBgRes);
                }
            }
            if (rightIconRes > -1) {
                rightLayout.findViewById(R.id.iv_right_group).setVisibility(View.VISIBLE);
                if (rightClickable) {
                    // The same listener is put on both the whole right layout and the icon, so a
                    // tap on either reports the search field.
                    rightLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (rightClickListener != null) {
                                rightClickListener.onClick(v, centerEditText);
                            }
                        }
                    });
                }
                rightImageView = (ImageView) rightLayout.findViewById(R.id.riv);
                rightImageView.setImageDrawable(activity.getResources().getDrawable(rightIconRes));
                rightImageView.setVisibility(View.VISIBLE);
                rightTextView.setVisibility(View.GONE);

                if (rightClickable) {
                    rightImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (rightClickListener != null) {
                                rightClickListener.onClick(v, centerEditText);
                            }
                        }
                    });
                }
            } else {
                // Without an icon, the icon group is collapsed and only the text (if any) remains.
                rightLayout.findViewById(R.id.iv_right_group).setVisibility(View.GONE);
            }
        }
    }

    @SuppressLint("ResourceAsColor")
    public void apply() {
        bindLeft();

        bindRight();

        bindCenter();
    }

    /**
     * Picks which of the back icon and back text are shown; only SHOW_LEFT_BOTH gives the text a
     * left margin.
     */
    public enum LeftMode {
        SHOW_LEFT_IMAGE, SHOW_LEFT_TITLE, SHOW_LEFT_BOTH
    }

    /**
     * Chooses which center views bindCenter shows; ONLY_TEXT is the default and the only mode that
     * styles the title and may add the right-side space.
     */
    public enum CenterMode {
        /**
         * 搜索文本框模式
         */
        SHOW_SEARCH_TEXT,
        /**
         * 搜索编辑框模式
         */
        SHOW_SEARCH_EDIT,
        ONLY_TEXT
    }

    /**
     * Receives the tapped view with no extra arguments.
     */
    public interface OnBackClickListener {
        void onClick(View v, Object... args);
    }

    public interface OnCenterClickListener {
        void onClick(View v, Object... args);
    }

    /**
     * bindRight passes centerEditText as the single extra argument, which is null unless
     * SHOW_SEARCH_EDIT has been bound.
     */
    public interface OnRightClickListener {
        void onClick(View v, Object... args);
    }
}
