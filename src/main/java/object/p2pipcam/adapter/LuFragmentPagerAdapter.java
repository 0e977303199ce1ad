/*
 * Pages fragments through a ViewPager, with every decision handed to a callback set through
 * setInterface. The callback supplies the page count and creates each page's fragment, and it is
 * told about each instantiated page. Until a callback is set, the adapter reports zero pages and
 * getItem returns null.
 */
package object.p2pipcam.adapter;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public class LuFragmentPagerAdapter extends FragmentPagerAdapter {
	public interface LuFragmentPagerAdapterCallback {
		int willGetCount();

		Fragment willGetItem(int position);

		void willInstantiateItem(Object object, int position);
	}

	private LuFragmentPagerAdapterCallback mInterface = null;

	public LuFragmentPagerAdapter(FragmentManager fm,
			int behavior) {
		super(fm, behavior);

	}

	public void setInterface(LuFragmentPagerAdapterCallback inter) {
		mInterface = inter;
	}

	@Override
	public int getCount() {
		if (mInterface != null)
			return mInterface.willGetCount();
		return 0;
	}

	@Override
	public Fragment getItem(int position) {

		if (mInterface != null)
			return mInterface.willGetItem(position);
		return null;
	}


	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// The superclass either finds a fragment already attached under this position's tag or
		// calls getItem to create one; the callback receives whichever object results.
		Object object = super.instantiateItem(container, position);

		if (mInterface != null)
			mInterface.willInstantiateItem(object, position);

		return object;
	}

	/**
	 * FragmentPagerAdapter builds each fragment's tag from this id, so a fragment is matched to
	 * its page purely by position.
	 */
	public long getItemId(int position) {
		return position;
	}

	/**
	 * POSITION_NONE makes the ViewPager treat every page as changed on notifyDataSetChanged, so
	 * all pages are resolved again.
	 */
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}
}
