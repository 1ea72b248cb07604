/*
 * Hosts the main screen: a FragmentTabHost with study, edit, setting and property tabs, a bookmark
 * tab that is added only when the global target object is a PDFObject, and an optional ad strip
 * inserted into the tab root layout. onCreate registers the activity with GlobalObjects first.
 * That shared state is what OutlineAdapter later reads back through getCurrentActivity to switch
 * tabs. onTabChanged restyles the indicator buttons and advances the Adfurikun ad. hideTab and
 * showTab animate the height of tabRoot and share tabHeight, so showTab relies on hideTab having
 * run first.
 */
package jp.zalroto.kawamura.imemsheet.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.Locale;

import jp.zalroto.kawamura.imemsheet.R;
import jp.zalroto.kawamura.imemsheet.global.GlobalObjects;
import jp.zalroto.kawamura.imemsheet.imageobject.PDFObject;
import jp.tjkapp.adfurikunsdk.AdfurikunLayout;

public class MainViewActivity extends FragmentActivity implements
		TabHost.OnTabChangeListener {

	/**
	 * Tab tags: passed to newTabSpec, matched in onTabChanged's switch, and used with
	 * setCurrentTabByTag.
	 */
	public static final String TAB_STUDY = "TAB_STUDY";
	public static final String TAB_EDIT = "TAB_EDIT";
	public static final String TAB_SETTING = "TAB_SETTING";
	public static final String TAB_PROPERTY = "TAB_PROPERTY";
	public static final String TAB_BOOKMARK = "TAB_BOOKMARK";

	/**
	 * Intent extra key; onCreate acts on it only when its value is TAB_PROPERTY.
	 */
	public static final String OPENTAB = "OPENTAB";

	/**
	 * Indicator views of the tabs, kept so resetTabButtonColors and onTabChanged can restyle them.
	 */
	ImageButton studyButton, editButton, settingButton, propertyButton,
			bookmarkButton;

	TabWidget tabs;
    LinearLayout tabRoot;
	FragmentTabHost tabHost;
	FrameLayout content;

    /**
     * Set to true by onAnimationStart and back to false by onAnimationEnd of a hideTab or showTab
     * animation, so callers can tell one is running.
     */
    public boolean inAction;

    private static final String ADMOB_ID = "YOUR_ADMOB_AD_UNIT_ID";
    private static final String ADFURIKUN_APP_ID = "YOUR_ADFURIKUN_APP_ID";

    private static final String ADFURIKUN_TABLET = "YOUR_ADFURIKUN_TABLET_APP_ID";

    /**
     * At most one of the two ad views is created per onCreate, and neither when ads are removed,
     * which is why the lifecycle methods check adfurikunView for null.
     */
    private AdView admobView;
	private AdfurikunLayout adfurikunView;

    /**
     * Wall-clock time in milliseconds of the last onResume.
     */
    private long startTime;


	/**
	 * Initialized function.
	 * 
	 * @param savedInstanceState
	 *            savedInstanceState
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Any NullPointerException raised during setup is printed and the activity finishes
        // instead of showing a half-built screen.
        try {
            // Registered first so later code, such as OutlineAdapter casting getCurrentActivity to
            // MainViewActivity, reaches this instance.
            GlobalObjects.setCurrentActivity(this);
            // Rotation is locked unless the rotate preference is on; onDestroy unlocks it under
            // the same condition.
            if (!GlobalObjects.prefRotate())
                GlobalObjects.lockScreenRotation();
            if (GlobalObjects.isHideStatusBar())
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            setContentView(R.layout.activity_main);

            content = (FrameLayout) findViewById(R.id.content);
            tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
            // setup must run before any addTab; tab fragments are placed into the R.id.content
            // frame.
            tabHost.setup(this, getSupportFragmentManager(), R.id.content);
            tabHost.setOnTabChangedListener(this);
            tabs = (TabWidget) findViewById(android.R.id.tabs);
            tabRoot = (LinearLayout) findViewById(R.id.tabRoot);

            // No lines are drawn between tab buttons.
            tabs.setShowDividers(LinearLayout.SHOW_DIVIDER_NONE);

            // Each indicator is an ImageButton kept in a field so onTabChanged and resetTabButtonColors can
            // restyle it.
            TabHost.TabSpec t1 = tabHost.newTabSpec(TAB_STUDY);
            studyButton = new ImageButton(this);
            studyButton.setImageResource(R.drawable.document);
            studyButton.setPadding(8, 8, 8, 12);
            studyButton.setScaleType(ImageView.ScaleType.FIT_CENTER);

            TabHost.TabSpec t2 = tabHost.newTabSpec(TAB_EDIT);
            editButton = new ImageButton(this);
            editButton.setImageResource(R.drawable.editmarker);
            editButton.setPadding(8, 8, 8, 12);
            editButton.setScaleType(ImageView.ScaleType.FIT_CENTER);

            TabHost.TabSpec t3 = tabHost.newTabSpec(TAB_SETTING);
            settingButton = new ImageButton(this);
            settingButton.setImageResource(R.drawable.settings);
            settingButton.setPadding(8, 8, 8, 12);
            settingButton.setScaleType(ImageView.ScaleType.FIT_CENTER);

            TabHost.TabSpec t4 = tabHost.newTabSpec(TAB_PROPERTY);
            propertyButton = new ImageButton(this);
            propertyButton.setImageResource(R.drawable.tags);
            propertyButton.setPadding(8, 8, 8, 12);
            propertyButton.setScaleType(ImageView.ScaleType.FIT_CENTER);

            // The bookmark button is always created, even when its tab is not added, so resetTabButtonColors can
            // recolor it without a null check.
            TabHost.TabSpec t5 = tabHost.newTabSpec(TAB_BOOKMARK);
            bookmarkButton = new ImageButton(this);
            bookmarkButton.setImageResource(R.drawable.bookmark);
            bookmarkButton.setPadding(8, 8, 8, 12);
            bookmarkButton.setScaleType(ImageView.ScaleType.FIT_CENTER);

            t1.setIndicator(studyButton);
            tabHost.addTab(t1, StudyView.class, null);

            t2.setIndicator(editButton);
            tabHost.addTab(t2, EditView.class, null);

            t3.setIndicator(settingButton);
            tabHost.addTab(t3, SetupView.class, null);

            t4.setIndicator(propertyButton);
            tabHost.addTab(t4, PropertyView.class, null);

            // The bookmark tab, backed by PdfControlView, is added only for PDFObject targets, and
            // OutlineAdapter casts targetObject to PDFObject on that basis.
            if (GlobalObjects.targetObject instanceof PDFObject) {
                t5.setIndicator(bookmarkButton);
                tabHost.addTab(t5, PdfControlView.class, null);
            }
            GlobalObjects.initGlobalOffset();

            if (!GlobalObjects.isRemoveAD()) {
                LinearLayout adLayout = new LinearLayout(this);
                adLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.Material_Blue_200));
                Locale locale = Locale.getDefault();
                // rand is 0, 1 or 2 because Math.random() is below 1. With a Japanese default
                // locale, rand == 1 picks AdfurikunLayout, a one-in-three chance. Every other case
                // uses an AdMob AdView.
                int rand = (int)(Math.random()*3);

                if (locale.equals(Locale.JAPAN) && rand == 1) {
                    adfurikunView = new AdfurikunLayout(this);
                    adLayout.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);
                    int height ;
                    // Tablets get a strip 90dp high and other devices 50dp, converted to pixels.
                    if (GlobalObjects.isTablet(this)) {
                        adfurikunView.setAdfurikunAppKey(ADFURIKUN_TABLET);
                        height = GlobalObjects.getPixelFromDP(90);
                    }else {
                        adfurikunView.setAdfurikunAppKey(ADFURIKUN_APP_ID);
                        height = GlobalObjects.getPixelFromDP(50);
                    }

                    // set view
                    LinearLayout.LayoutParams layoutParams =  new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, height);
                    adLayout.addView(adfurikunView, layoutParams);

                    //回転広告OK
                    adfurikunView.startRotateAd();

                }else{
                    admobView = new AdView(this);
                    admobView.setAdUnitId(ADMOB_ID);
                    // Ad size follows the same tablet check: LEADERBOARD on tablets, BANNER
                    // otherwise.
                    if (GlobalObjects.isTablet(this))
                        admobView.setAdSize(AdSize.LEADERBOARD);
                    else
                        admobView.setAdSize(AdSize.BANNER);
                    adLayout.addView(admobView);
                    adLayout.setGravity(Gravity.CENTER_HORIZONTAL);
                    AdRequest adRequest = new AdRequest.Builder().build();
                    admobView.loadAd(adRequest);
                }

                final LinearLayout root = (LinearLayout) findViewById(R.id.tabRoot);
                // Inserted at index 2, as the third child of tabRoot, so the ad takes a fixed
                // place among the layout's existing children.
                root.addView(adLayout,2);
            }
            Intent intent = getIntent();
            // Only TAB_PROPERTY is honored; a missing or other value leaves the first added tab,
            // study, selected.
            String openTab = intent.getStringExtra(MainViewActivity.OPENTAB);
            if (openTab != null && openTab.equals(TAB_PROPERTY))
                tabHost.setCurrentTabByTag(MainViewActivity.TAB_PROPERTY);
        }catch(NullPointerException npe){
            npe.printStackTrace();
            finish();
        }

	}

    /**
     * onResumeが呼ばれるとActivityの一時停止状態から回復されます。
     * このメソッドは、一時停止していたアクティビティが再開されるときに呼び出されます。
     * ストップウォッチの再開をします。
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.d("MainViewActivity", "■■Start Study!!");
        // Resume and pause are forwarded to the Adfurikun view only when it was created.
        if (adfurikunView != null) adfurikunView.onResume();

        startTime = System.currentTimeMillis();
    }

	@Override
	protected void onPause() {
		// The ad view is paused before super.onPause, the reverse order of onResume.
		if (adfurikunView != null) adfurikunView.onPause();
		super.onPause();
	}
	@Override
	public void onDestroy(){
		super.onDestroy();
		if(adfurikunView != null)adfurikunView.onDestroy();
        try {
            // Mirrors the rotation lock in onCreate; any error here is only logged, so destruction
            // still completes.
            if (!GlobalObjects.prefRotate())
                GlobalObjects.unlockScreenRotation();
        }catch(Exception e){
            Log.d("MainViewActivity","Error at onDestroy.:"+e.getMessage());
        }
    }

	@Override
	public void onTabChanged(String tabId) {

		// The study and edit tabs color the content frame with the shared
		// GlobalObjects.backgroundColor, the others with plain white. Each case first resets every
		// indicator to the base color, then gives the selected one the buttonbg drawable. An
		// unmatched tag changes neither.
		switch (tabId) {
		case TAB_STUDY:
			content.setBackgroundColor(GlobalObjects.backgroundColor);
			resetTabButtonColors();
			studyButton.setBackgroundResource(R.drawable.buttonbg);
			break;

		case TAB_EDIT:
			content.setBackgroundColor(GlobalObjects.backgroundColor);
			resetTabButtonColors();
			editButton.setBackgroundResource(R.drawable.buttonbg);
			break;

		case TAB_SETTING:
			content.setBackgroundColor(Color.WHITE);
			resetTabButtonColors();
			settingButton.setBackgroundResource(R.drawable.buttonbg);
			break;

		case TAB_PROPERTY:
			content.setBackgroundColor(Color.WHITE);
			resetTabButtonColors();
			propertyButton.setBackgroundResource(R.drawable.buttonbg);

			break;

		case TAB_BOOKMARK:
			content.setBackgroundColor(Color.WHITE);
			resetTabButtonColors();
			bookmarkButton.setBackgroundResource(R.drawable.buttonbg);
			break;
		}
        // Every tab change, matched or not, requests the next Adfurikun ad when that view exists.
        if (adfurikunView != null) adfurikunView.nextAd();

	}

	private void resetTabButtonColors() {
		// Same color as the ad strip background; bookmarkButton is recolored even if its tab was
		// not added.
		final int color = getResources().getColor(R.color.Material_Blue_200);

		studyButton.setBackgroundColor(color);
		editButton.setBackgroundColor(color);
		settingButton.setBackgroundColor(color);
		propertyButton.setBackgroundColor(color);
		bookmarkButton.setBackgroundColor(color);
	}

    /**
     * Height of the tab strip, captured by hideTab and reused by showTab. Until hideTab runs it is
     * 0, so showTab then animates to the same height it starts from.
     */
    private int tabHeight ;
    /**
     * Grows tabRoot by the tab strip height over 500 ms on a linear curve. Example: with tabRoot
     * at 1000 px and tabs at 120 px, the height animates from 1000 to 1120.
     */
    public void hideTab(){
        Log.d("MainViewActivity","Height="+tabRoot.getHeight());
        tabHeight = tabs.getHeight();
            final ValueAnimator valueAnimator =
                    ValueAnimator.ofFloat(tabRoot.getHeight(), tabRoot.getHeight()+tabHeight);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // Each frame truncates the animated value to int, writes it as the explicit
                    // layout height and reapplies the params so the layout is redone.
                    float v = (Float) animation.getAnimatedValue();
                    ViewGroup.LayoutParams layoutParams = tabRoot.getLayoutParams();
                    layoutParams.height = (int) (v);
                    tabRoot.setLayoutParams(layoutParams);
                }
            });
            valueAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    inAction = true;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    inAction = false;
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            valueAnimator.setDuration(500);
            valueAnimator.setInterpolator(new LinearInterpolator());
            valueAnimator.start();
        }

    /**
     * Shrinks tabRoot by the stored tabHeight over 500 ms; after the hideTab example the height
     * goes from 1120 back to 1000.
     */
    public void showTab(){
        Log.d("MainViewActivity","Height="+tabRoot.getHeight());
        final ValueAnimator valueAnimator =
                ValueAnimator.ofFloat(tabRoot.getHeight(), tabRoot.getHeight()-tabHeight);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float v = (Float) animation.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = tabRoot.getLayoutParams();
                layoutParams.height = (int) (v);
                tabRoot.setLayoutParams(layoutParams);
            }
        });

        valueAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                inAction =true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                inAction = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        valueAnimator.setDuration(500);
        valueAnimator.setInterpolator(new LinearInterpolator());
        valueAnimator.start();
    }

    /**
     * Called by OutlineAdapter after an outline row selects a page, so the study view shows that
     * page.
     */
    public void openStudyTab(){
        tabHost.setCurrentTabByTag(TAB_STUDY);
    }

    public void openEditTab(){
        tabHost.setCurrentTabByTag(TAB_EDIT);
    }

    /**
     * Called by StudyImageView when check editing ends: closes the study menu if it is open. Only
     * the shown tab's view is attached, so R.id.toolbar is the study tab's.
     */
    public void hideMenu(){
        Toolbar tb = (Toolbar) findViewById(R.id.toolbar);
        tb.hideOverflowMenu();
    }
}
