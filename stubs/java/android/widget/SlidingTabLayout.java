// Stand-in for the SlidingTabLayout tab strip that the app names in android.widget (no registry
// serves it); written from the app's callers: a scrollable row of tabs titled from a PagerAdapter,
// with an indicator under the selected tab.
package android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;

import rx.functions.Action2;

public class SlidingTabLayout extends HorizontalScrollView {
    /** Called with the tab view and its index when the user picks a tab. */
    public Action2<View, Integer> onTabClick;

    private final TabStrip strip;
    private int tabViewLayoutId, tabViewTextViewId;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        strip = new TabStrip(context);
        addView(strip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setSelectedIndicatorColors(int... colors) {
        strip.colors = colors;
        strip.invalidate();
    }

    /** Tabs are inflated from layoutResId; textViewId 0 means the layout's root is the TextView. */
    public void setCustomTabView(int layoutResId, int textViewId) {
        tabViewLayoutId = layoutResId;
        tabViewTextViewId = textViewId;
    }

    /** Replaces the tabs with one per adapter page, titled by the page title. */
    public void populateTabStrip(PagerAdapter adapter, int selectedIndex) {
        strip.removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++) {
            View tab;
            TextView title;
            if (tabViewLayoutId != 0) {
                tab = LayoutInflater.from(getContext()).inflate(tabViewLayoutId, strip, false);
                title = (TextView) (tabViewTextViewId != 0 ? tab.findViewById(tabViewTextViewId) : tab);
            } else {
                tab = title = new TextView(getContext());
                int pad = (int) (16 * getResources().getDisplayMetrics().density);
                title.setPadding(pad, pad / 2, pad, pad / 2);
                title.setGravity(Gravity.CENTER);
            }
            title.setText(adapter.getPageTitle(i));
            final int index = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setSelectedTab(index);
                    if (onTabClick != null) onTabClick.call(v, index);
                }
            });
            strip.addView(tab);
        }
        setSelectedTab(selectedIndex);
    }

    /** Marks the tab selected and scrolls the strip so that it shows. */
    public void setSelectedTab(int index) {
        strip.selected = index;
        for (int i = 0; i < strip.getChildCount(); i++) strip.getChildAt(i).setSelected(i == index);
        strip.invalidate();
        View tab = strip.getChildAt(index);
        if (tab != null) smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
    }

    /** The row of tabs; draws the indicator under the selected one. */
    private static class TabStrip extends LinearLayout {
        int[] colors = {0xff33b5e5};
        int selected;
        private final Paint paint = new Paint();
        private final int indicatorHeight;

        TabStrip(Context context) {
            super(context);
            setWillNotDraw(false);
            indicatorHeight = (int) (3 * getResources().getDisplayMetrics().density);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            View tab = getChildAt(selected);
            if (tab == null || colors.length == 0) return;
            paint.setColor(colors[selected % colors.length]);
            canvas.drawRect(tab.getLeft(), getHeight() - indicatorHeight, tab.getRight(), getHeight(), paint);
        }
    }
}
