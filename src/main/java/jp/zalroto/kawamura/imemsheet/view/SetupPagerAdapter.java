package jp.zalroto.kawamura.imemsheet.view;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * The setup pages: rotation and filter first, then color adjustment and thresholds.
 */
public class SetupPagerAdapter extends FragmentPagerAdapter {

	public SetupPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		if (position == 0) {
			return new SetupFragment1();
		}
		return new SetupFragment3();
	}

	@Override
	public int getCount() {
		return 2;
	}
}
