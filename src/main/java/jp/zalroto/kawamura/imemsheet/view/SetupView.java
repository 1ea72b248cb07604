/*
 * Hosts a ViewPager of setup pages under a toolbar whose help item opens the adjust help page in
 * WebViewActivity. A CirclePageIndicator is added as a child of the pager. The page-change
 * listener copies the selected index into the indicator, redraws it and sets the toolbar title for
 * that page. Each onResume returns the pager to the first page.
 */
package jp.zalroto.kawamura.imemsheet.view;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import jp.zalroto.kawamura.imemsheet.R;
import jp.zalroto.kawamura.imemsheet.global.CirclePageIndicator;
import jp.zalroto.kawamura.imemsheet.global.WebViewActivity;

public class SetupView extends TrackedFragment {
	private SetupPagerAdapter adapter;
	private ViewPager pager;
	private Toolbar tb;
	private CirclePageIndicator indicator;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.setup_parent, null);
		tb = (Toolbar) layout.findViewById(R.id.toolbar);
		tb.setTitle(R.string.view1title);
		tb.inflateMenu(R.menu.help_button);
		tb.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				String url = getString(R.string.helpAdjust);
				WebViewActivity.openUrl(getActivity(), url);
				return true;
			}
		});

		pager = (ViewPager) layout.findViewById(R.id.pager);
		// The child fragment manager ties the page fragments to this fragment's lifecycle rather
		// than the activity's.
		adapter = new SetupPagerAdapter(getChildFragmentManager());
		pager.setAdapter(adapter);
		
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				// indicator is assigned further down in onCreateView, before any page change can
				// call this.
				indicator.selectedIndex = position;
				indicator.invalidate();
				// Only pages 0 and 1 have titles; any other position keeps the previous title.
				switch(position){
				case 0:
					tb.setTitle(R.string.view1title);
					break;
				case 1:
					tb.setTitle(R.string.view3message);
					break;
				default:
					break;
				}
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
		});
		// Built in code rather than inflated, using the container's context, so container must be
		// non-null.
		indicator = new CirclePageIndicator(container.getContext());
		pager.addView(indicator);
		return layout;
	}

	@Override
	public void onResume(){
		super.onResume();
		Log.d("SetupView", "onResume");
		pager.setCurrentItem(0);
	}
}
