/*
 * ViewPager whose page switches through setCurrentItem(int) skip the scroll animation, and which
 * lets a TouchImageView child decide whether a horizontal drag pans the image instead of turning
 * the page.
 */
package object.p2pipcam.customComponent;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class ExtendedViewPager
		extends ViewPager
{

	public ExtendedViewPager(Context context)
	{
		super(context);
	}

	public ExtendedViewPager(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected boolean canScroll(View v, boolean checkV, int dx, int x, int y)
	{
		if (v instanceof TouchImageView)
		{
			return ((TouchImageView) v).canScrollHorizontallyFroyo(-dx);
		}
		else
		{
			return super.canScroll(v, checkV, dx, x, y);
		}
	}
	
	/**
	 * 取消页面切换的动画
	 */
	@Override
	public void setCurrentItem(int item)
	{
		super.setCurrentItem(item, false);
	}
}
