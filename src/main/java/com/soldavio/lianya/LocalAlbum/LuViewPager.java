/*
 * A ViewPager whose finger swiping can be switched off, while setCurrentItem still changes pages
 * in code.
 */
package com.soldavio.lianya.LocalAlbum;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class LuViewPager extends ViewPager {

    /**
     * Stored inverted: true means touch paging is disabled.
     */
    private boolean noScroll = false;

    public LuViewPager(Context context) {
        super(context);
    }

    public LuViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isScroll() {
        return !noScroll;
    }

    public void setScroll(boolean canScroll) {
        this.noScroll = !canScroll;
    }

    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(x, y);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning false leaves the touch unconsumed, so dragging does not move pages.
        if(noScroll){
            return false;
        }else{
            return super.onTouchEvent(ev);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Asks ancestors not to intercept touches, even when paging is disabled, so an enclosing
        // scroller does not take the gesture.
        getParent().requestDisallowInterceptTouchEvent(true);
        if (noScroll){
            return false;
        }else{
            return super.onInterceptTouchEvent(ev);
        }
    }

    @Override
    public void setCurrentItem(int item,boolean smoothScroll) {
        super.setCurrentItem(item,smoothScroll);
    }

}
