/*
 * Shows a three-page swipeable guide of images with a circle page indicator, and reveals the go
 * button only on the last page. Tapping the button sets the per-channel first-open flag to true,
 * which the splash screen reads to skip the guide later, then opens role selection and closes. The
 * pager adapter decodes each page bitmap on first display and keeps every view and bitmap until
 * onDestroy recycles them.
 */
package com.talravio.school.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talravio.school.R;
import com.talravio.school.base.BaseActivity;
import com.talravio.school.base.BaseApplication;
import com.talravio.school.core.ui.ViewInject;
import com.talravio.school.view.imageviewpager.indicator.CirclePageIndicator;
import com.talravio.school.view.imageviewpager.indicator.HackyViewPager;

import java.util.ArrayList;

public class UserGuideActivity extends BaseActivity {
    /**
     * The array length sets both the page count and which position counts as last, so adding a
     * drawable here adds a page.
     */
    private final int[] guideImages = {
            R.drawable.pub_guide_one, R.drawable.pub_guide_two, R.drawable.pub_guide_three
    };
    @ViewInject(id = R.id.splash_btn_go, click = true)
    private TextView goButton;
    @ViewInject(id = R.id.pager)
    private HackyViewPager pager;
    @ViewInject(id = R.id.indicator)
    private CirclePageIndicator indicator;

    private GuidePagerAdapter adapter;

    @Override
    public void initLayout() {
        setContentView(R.layout.pub_user_guide_activity);
    }

    @Override
    public void initData() {
        super.initData();
    }

    @Override
    public void initWidget() {
        super.initWidget();

        adapter = new GuidePagerAdapter(this);
        pager.setAdapter(adapter);
        pager.setCurrentItem(0);

        indicator.setViewPager(pager);
        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Only the final index (2 for three images) shows the go button, and swiping back
                // hides it again. The initial page 0 does not fire this callback when first shown,
                // so there the button keeps its layout visibility.
                if (position == guideImages.length - 1) {
                    goButton.setVisibility(View.VISIBLE);
                } else {
                    goButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    @Override
    public void widgetClick(View v) {
        super.widgetClick(v);
        switch (v.getId()) {
            case R.id.splash_btn_go:
                String channelCode = BaseApplication.getInstance().getAppChannel();
                // Setting the flag before leaving means the next launch goes past the guide.
                splashInfo.setBoolean(channelCode + "_first_open", true);
                Intent intent = new Intent(activity, EnterActivity.class);
                startActivity(intent);
                finish();
                break;

            default:
                break;
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adapter != null) {
            adapter.recycle();
        }
    }

    private class GuidePagerAdapter extends PagerAdapter {

        private LayoutInflater inflater;
        private Context context;

        private ArrayList<ImageView> imageViews = new ArrayList<ImageView>();
        private ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();

        GuidePagerAdapter(Context context) {
            super();
            this.context = context;
            inflater = getLayoutInflater();
        }

        @Override
        public int getCount() {
            return guideImages.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            // A page is built only when the cache holds no more entries than its position; later
            // calls reuse the cached view. This relies on pages first being requested in order 0,
            // 1, 2, so each new entry lands at the index equal to its position.
            if (imageViews.size() <= position) {
                ImageView imageView = new ImageView(BaseApplication.getInstance());
                // FIT_XY stretches each image to fill the page, ignoring its aspect ratio.
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);

                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), guideImages[position]);
                imageView.setImageBitmap(bitmap);
                imageViews.add(imageView);
                bitmaps.add(bitmap);
            }
            container.addView(imageViews.get(position));

            return imageViews.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only detaches the view; it stays cached and is reused when the page is instantiated
            // again.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void finishUpdate(View container) {
        }

        /**
         * Clears each view's bitmap before recycling it, so no view still points at a recycled
         * bitmap. Null or already recycled bitmaps are skipped.
         */
        public void recycle() {
            if (!imageViews.isEmpty()) {
                for (int i = 0; i < imageViews.size(); i++) {
                    imageViews.get(i).setImageBitmap(null);
                    Bitmap b = bitmaps.get(i);
                    if (b != null && !b.isRecycled()) {
                        b.recycle();
                    }
                }
            }
        }
    }
}
