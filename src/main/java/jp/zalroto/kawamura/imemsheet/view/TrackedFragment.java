/*
 * Base fragment that reports a screen view to the analytics Tracker on every resume. The screen is
 * named after the concrete subclass plus "Fragment", so StudyView reports "StudyViewFragment".
 * Subclasses that override onResume must call super to keep the report.
 */
package jp.zalroto.kawamura.imemsheet.view;

import android.support.v4.app.Fragment;
import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import jp.zalroto.kawamura.imemsheet.global.MyApplication;

public abstract class TrackedFragment extends Fragment {

	@Override
	public void onResume(){
		super.onResume();
		// Requires the fragment to be attached and the application to be a MyApplication, or this
		// throws.
		MyApplication application = (MyApplication) getActivity().getApplication();
		Tracker tracker = application.getTracker();
		// With no tracker available the report is skipped.
		if( tracker != null ){
			String name = getClass().getSimpleName() + "Fragment";
			Log.d("TrackerFragment", "START:"+name);
			tracker.setScreenName(name);
			tracker.send(new HitBuilders.ScreenViewBuilder().build());
		}
	}
}
