/*
 * Runs a swipeable welcome tour with page dots, built from HelpTopicBuilder items. onCreate reads
 * the help-number extra, where 1 marks a visit from help, and loads the matching pages. The inner
 * adapter inflates each page on demand. Outside help mode, the last page uses a layout with two
 * buttons that hand off to device connection or the pairing guide. Every exit path sets result
 * code 2 and finishes.
 */
package com.caldaro.oishare.help;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.caldaro.oishare.BaseFragmentActivity;
import com.caldaro.oishare.R;

import java.util.ArrayList;
import java.util.List;

public class WelcomeActivity extends BaseFragmentActivity {
    private ViewPager viewPager;
    private Context context;
    private WelcomePagerAdapter adapter;
    private HelpTopicBuilder pageContent;
    private RadioGroup indicatorGroup;
    private List pages;
    /**
     * True only when the help-number extra is 1. It is passed to HelpTopicBuilder.create and, when
     * true, removes the special last page.
     */
    private boolean fromHelp = false;


    class WelcomePagerAdapter extends PagerAdapter {

        private LayoutInflater inflater = null;

        public WelcomePagerAdapter(Context c) {
            inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ViewPager pager = (ViewPager) container;
            View view = (View) object;
            pager.removeView(view);
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            return view.equals(obj);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ConstraintLayout layout;
            // The item is read first because both layouts below take their icon and title from it.
            HelpTopicBuilder.TopicItem pageItem = (HelpTopicBuilder.TopicItem) pages.get(position);
            // With 4 pages and fromHelp false, position 3 gets welcome_last_page and positions 0
            // to 2 get welcome_page. With fromHelp true, every position uses welcome_page.
            if( ! fromHelp && position == (pages.size() -1)) {
                layout = (ConstraintLayout) (inflater.inflate(R.layout.welcome_last_page, null));
                ((TextView) layout.findViewById(R.id.welcome_connect)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String who = WelcomeActivity.class.getCanonicalName();
                        // Passes true, this activity's canonical name and -1 to showDeviceConnect.
                        showDeviceConnect(true, who, -1);
                        // Result 2 is set after the handoff call, and finish then removes the tour
                        // from the back stack.
                        setResult(2);
                        finish();
                    }
                });
                ((TextView) layout.findViewById(R.id.scan_help_pairing)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showGuide();
                        setResult(2);
                        finish();
                    }
                });
            } else {
                layout = (ConstraintLayout) (inflater.inflate(R.layout.welcome_page, null));
                TextView textView = (TextView) layout.findViewById(R.id.welcome_para1);
                // Only regular pages show the item's detail text; the last-page branch never sets
                // welcome_para1.
                textView.setText( pageItem.getDetail() );
            }

            // Both layouts need welcome_icon and welcome_title views, since these lookups run for
            // every page.
            ImageView iconView = (ImageView) layout.findViewById(R.id.welcome_icon);
            iconView.setImageDrawable(getResources().getDrawable(pageItem.getIconResId(), null));

            TextView textView = (TextView) layout.findViewById(R.id.welcome_title);
            textView.setText(pageItem.getTitle());

            container.addView(layout);
            return layout;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome_main);

        Intent intent = getIntent();
        // Uses the same extra key as HelpActivity, trailing colon included. An absent extra gives
        // 0, which is treated like any value other than 1.
        int helpNumber = intent.getIntExtra("IntentDataHelpNumber:", 0);
        if( helpNumber == 1 ){
            fromHelp = true;
        }
        pageContent = HelpTopicBuilder.create( getBaseContext(), fromHelp );
        pages = new ArrayList();
        // Filled before setAdapter so that getCount sees the final size.
        pageContent.copyItemsTo((ArrayList) pages);

        context = this;
        adapter = new WelcomePagerAdapter(this);
        viewPager = (ViewPager) findViewById(R.id.viewPagerWelcome);
        indicatorGroup = (RadioGroup) findViewById(R.id.radioGroupWelcome);
        viewPager.setAdapter(adapter);

        // add indicators to rddo group
        // first set spacing according to device pixel density
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager manager = (WindowManager) this.getSystemService( android.content.Context.WINDOW_SERVICE );
        manager.getDefaultDisplay().getMetrics(displayMetrics);
        // This is 7 dp in pixels; for example, density 2.0 gives 14 px.
        int radioMargin = Math.round( 7.0f * displayMetrics.density );

        // Dot ids equal page indexes, which the page listener relies on to find the dot for a
        // position. Only dots after the first get the start margin.
        for ( int i=0; i<pages.size(); i++) {
            RadioButton button = new RadioButton(this);
            if( 0 != i ) {
                ViewGroup.MarginLayoutParams layout = new RadioGroup.LayoutParams( ConstraintLayout.LayoutParams.WRAP_CONTENT,  ConstraintLayout.LayoutParams.WRAP_CONTENT);
                layout.setMarginStart(radioMargin);
                button.setLayoutParams(layout);
            }
            button.setClickable(false);
            button.setFocusable(false);
            button.setId(i);
            button.setButtonDrawable(R.drawable.radio_button_simple_selector);
            indicatorGroup.addView(button);
        }

        //always start with the first one checked
        ((RadioButton) indicatorGroup.findViewById(0)).setChecked(true);

        // The initial check above needs at least one page, since dot 0 exists only then. Checking
        // a dot in the RadioGroup unchecks the others, so one dot is marked at a time.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                ((RadioButton) indicatorGroup.findViewById(position)).setChecked(true);
            }
        });

        findViewById(R.id.ok).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // OK exits with the same result code as both last-page buttons.
                setResult(2);
                finish();
            }
        });

    }
    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
