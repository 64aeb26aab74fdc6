/*
 * Presents one help topic as swipeable pages, with a row of radio-button dots that tracks the
 * current page. onCreate reads the topic number and first-start flag from the intent and fills the
 * shared pages list from HelpTopic. The inner adapter then builds each page view from that list on
 * demand. Page links open further topics through showHelp, each with its own launcher value and
 * flag. The OK button always returns result 2, while the Finish button, shown only on first start,
 * ends the flow per topic. A scroll listener stops icon animations that setPrimaryItem starts.
 */
package com.caldaro.oishare.help;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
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
import androidx.constraintlayout.widget.Guideline;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.caldaro.oishare.BaseFragmentActivity;
import com.caldaro.oishare.R;
import com.caldaro.oishare.palette.jorudan.baseAct.ImageSelectActivity;

import java.util.ArrayList;
import java.util.List;

public class HelpActivity extends BaseFragmentActivity {
    private ViewPager viewPager;
    private Context helpContext;
    private HelpPagerAdapter adapter;
    private HelpTopic helpContent;
    private RadioGroup indicatorGroup;
    /**
     * Topic constant read from the intent. It decides both which pages load and what closeHelpFlow
     * does.
     */
    private int helpNumber;
    /**
     * Raw list of HelpTopic.HelpItem, filled once in onCreate. The adapter casts each element and
     * uses the list size as the page count, so it is filled before setAdapter runs.
     */
    private List pages;
    /**
     * True only when the caller passed the first-start extra. It makes the Finish button visible
     * and is forwarded unchanged to the location and Wi-Fi settings topics.
     */
    private boolean firstStart;
    /**
     * Set when a scroll starts settling and cleared once the pager goes idle again; see the scroll
     * listener in onCreate.
     */
    private boolean lastPageReached = false;

    /**
     * Builds page views from pages on demand. Each inflated layout is itself the key returned to
     * ViewPager, which is why isViewFromObject compares the view to the key directly.
     */
    class HelpPagerAdapter extends PagerAdapter {

        private LayoutInflater inflater = null;

        public HelpPagerAdapter(Context c) {
            // Obtained once from the given context and reused for every page.
            inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ViewPager pager = (ViewPager) container;
            View view = (View) object;
            // Pairs with the addView in instantiateItem; without this removal, pages scrolled out
            // of range would stay attached to the pager.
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
            // A fresh layout is inflated on every call, so the post-layout tweaks below apply once
            // per page view rather than compounding on a reused view.
            ConstraintLayout layout = (ConstraintLayout) (inflater.inflate(R.layout.help_page, null));
            HelpTopic.HelpItem pageItem = (HelpTopic.HelpItem) pages.get(position);
            ImageView iconView = (ImageView) layout.findViewById(R.id.icon);
            // Action pages set the icon by resource id, other pages through getDrawable; both load
            // the same resource id.
            if (pageItem.hasAction()) {
                iconView.setImageResource(pageItem.getIconResId());
            }
            else
                iconView.setImageDrawable(getResources().getDrawable(pageItem.getIconResId(), null));

            TextView textView = (TextView) layout.findViewById(R.id.title);
            textView.setText(pageItem.getTitle());

            textView = (TextView) layout.findViewById(R.id.para1);
            textView.setText(pageItem.getSummary());
            textView = (TextView) layout.findViewById(R.id.para2);
            textView.setText(pageItem.getDetail());

            //setup the buttons
            if (pageItem.hasLink()) {
                // The links panel and link1 appear only for pages with a link, using the primary
                // action's label and target. An action id the switch does not know gives a null
                // listener, so tapping that link does nothing.
                ConstraintLayout links_panel = (ConstraintLayout) layout.findViewById(R.id.links_panel);
                links_panel.setVisibility(View.VISIBLE);
                TextView link = (TextView) layout.findViewById(R.id.link1);
                link.setVisibility(View.VISIBLE);
                link.setText(pageItem.getActionLabel());
                link.setOnClickListener(getActionListener(pageItem.getPrimaryAction()));

                Guideline parentGuide = (Guideline)layout.findViewById(R.id.link_guide);
                // Posted so it runs after layout. The guideline's percent is scaled to 80 percent
                // of its layout value, for example 0.5 becomes 0.4, moving the guide toward the
                // parent's starting edge.
                parentGuide.post(new Runnable() {
                    @Override
                    public void run() {
                        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) parentGuide.getLayoutParams();
                        parentGuide.setGuidelinePercent( params.guidePercent * 0.8f );
                    }
                });
                // Line count is known only after layout, hence the post. A one-line link gets the
                // fixed help_one_liner height, while a wrapped link keeps its measured height.
                link.post(new Runnable() {
                    @Override
                    public void run() {
                        if( 1 == link.getLineCount() ) {
                            int line_height = getResources().getDimensionPixelSize(R.dimen.help_one_liner);
                            link.setHeight(line_height);
                        }
                    }
                });
            } else {
                ConstraintLayout links_panel = (ConstraintLayout) layout.findViewById(R.id.links_panel);
                links_panel.setVisibility(View.GONE);
            }

            // The second link is chosen by hasNote, not hasLink, and takes its label and target
            // from the secondary action.
            if (pageItem.hasNote()) {
                TextView link = (TextView) layout.findViewById(R.id.link2);
                link.setVisibility(View.VISIBLE);
                link.setText(pageItem.getSecondaryActionLabel());
                link.setOnClickListener(getSecondaryListener(pageItem.getSecondaryAction()));
                link.post(new Runnable() {
                    @Override
                    public void run() {
                        if( 1 == link.getLineCount() ) {
                            int line_height = getResources().getDimensionPixelSize(R.dimen.help_one_liner);
                            link.setHeight(line_height);
                        }
                    }
                });
            } else
                ((TextView) layout.findViewById(R.id.link2)).setVisibility(View.GONE);
            // The layout is both added to the container and returned as the key that ViewPager
            // passes back to destroyItem and setPrimaryItem.
            container.addView(layout);
            return layout;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            View layout = (View) object;
            ImageView iconView = (ImageView) layout.findViewById(R.id.icon);
            Drawable drawble = iconView.getDrawable();
            // Only animated icons are started when their page becomes primary; static drawables
            // are left alone. This is the only place in the class that starts an animation.
            if (drawble instanceof AnimationDrawable){
                ((AnimationDrawable) drawble).start();
            }
            super.setPrimaryItem(container, position, object);
        }

        /**
         * Maps a primary action id to the topic it opens: 3 gives location settings (launcher 14,
         * firstStart kept), 1 gives the first single step and 2 camera settings (launcher 1).
         */
        private View.OnClickListener getActionListener(int actId) {
            switch (actId) {
                case 3:
                    return new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showHelp( HelpTopic.LOCATION_SETTINGS_HELP_TOPIC, 14, firstStart );
                        }
                    };
                case 1:
                    return new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showHelp( HelpTopic.SINGLE_STEP_HELP_TOPIC_ONE, 1, false );
                        }
                    };
                case 2:
                    return new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        showHelp( HelpTopic.CAMERA_SETTINGS_HELP_TOPIC, 1, false );
                        }
                    };

                default:
                    return null;
            }
        }

        /**
         * Maps a secondary action id to the topic it opens: 1 gives the second single step
         * (launcher 1), 2 gives Wi-Fi settings (launcher 15, firstStart kept). Any other id gives
         * null.
         */
        private View.OnClickListener getSecondaryListener(int actId) {
            switch (actId) {
                case 1:
                    return new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showHelp( HelpTopic.SINGLE_STEP_HELP_TOPIC_TWO, 1, false);
                        }
                    };
                case 2:
                    return new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showHelp( HelpTopic.WIFI_SETTINGS_HELP_TOPIC, 15, firstStart);
                        }
                    };
                default:
                    return null;
            }
        }
    }

    private void closeWithResult() {
        // Result code 2 with no data, whatever the topic.
        setResult(2);
        finish();
    }
    /**
     * Used by the Finish button, which is only visible on first start. The firmware topic returns
     * 1. The Wi-Fi SSID, location and Wi-Fi settings topics call showTransferToOiTrack before
     * returning 1. The smartphone settings topic starts ImageSelectActivity and returns 1. The
     * safety topic returns 2 with "keyTrans" set to 3. Any other topic leaves the activity open.
     */
    private void closeHelpFlow()
    {
        switch (helpNumber)
        {
            case HelpTopic.FIRMWARE_HELP_TOPIC:
            {
                setResult(1);
                finish();
                break;
            }
            case HelpTopic.WIFI_SSID_HELP_TOPIC:
            case HelpTopic.LOCATION_SETTINGS_HELP_TOPIC:
            case HelpTopic.WIFI_SETTINGS_HELP_TOPIC:
            {
                showTransferToOiTrack();
                setResult(1);
                finish();
                break;
            }
            case HelpTopic.SMARTPHONE_SETTINGS_HELP_TOPIC:
            {
                // ImageSelectActivity is started before this activity finishes, so the new screen
                // replaces help on top of the caller.
                startActivity(new Intent(this, ImageSelectActivity.class));
                setResult(1);
                finish();
                break;
            }
            case HelpTopic.SAFETY_HELP_TOPIC:{
                // The safety topic is the only case that attaches result data.
                Intent data = new Intent();
                data.putExtra("keyTrans",
                        3);
                setResult(2, data);
                finish();
                break;
            }
            default:
                break;
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_main);

        Intent intent = getIntent();
        // The extra keys include a trailing colon, so senders must use these exact strings.
        // Missing extras give the pairing topic and firstStart false.
        helpNumber = intent.getIntExtra("IntentDataHelpNumber:", HelpTopic.PAIRING_HELP_TOPIC);
        firstStart = intent.getBooleanExtra("IntentDataFirstStart:", false);
        helpContent = HelpTopic.create(getBaseContext(), helpNumber);
        pages = new ArrayList();
        // A null topic leaves pages empty and page_title as the layout has it. getCount then
        // returns 0 and the indicator loop below adds nothing.
        if( null != helpContent ) {
            helpContent.copyItemsTo((ArrayList) pages);
            ((TextView) findViewById(R.id.page_title)).setText(helpContent.getTitle());
        }

        helpContext = this;
        adapter = new HelpPagerAdapter(this);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        indicatorGroup = (RadioGroup) findViewById(R.id.radioGroup);
        viewPager.setAdapter(adapter);

        // add indicators to rddo group
        // first set spacing according to device pixel density
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager manager = (WindowManager) this.getSystemService( android.content.Context.WINDOW_SERVICE );
        manager.getDefaultDisplay().getMetrics(displayMetrics);
        // Gap between dots in pixels is 7 dp scaled by density. For example, density 2.75 gives
        // round(19.25) = 19 px.
        int radioMargin = Math.round( 7.0f * displayMetrics.density );

        // Adds one non-interactive dot per page, with a view id equal to the page index, so
        // findViewById(position) later finds the dot for a page. Only dots after the first get the
        // start margin, so the gap falls between dots and not before the first.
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
        if( !pages.isEmpty() ) {
            ((RadioButton) indicatorGroup.findViewById(0)).setChecked(true);
        }

        findViewById(R.id.ok).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeWithResult();
            }
        });
        TextView finishBut = (TextView) findViewById(R.id.finish);
        finishBut.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeHelpFlow();
            }
        });
        // INVISIBLE rather than GONE keeps the button's space in the layout, so the other controls
        // sit in the same place on first-start and normal runs.
        if( ! firstStart ) {
            finishBut.setVisibility(View.INVISIBLE);
        }
        // Keeps the dots in step with swipes and stops running animations once a scroll has
        // settled.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            // Checking a button inside a RadioGroup unchecks the previous one, so exactly one dot
            // stays checked.
            super.onPageSelected(position);
            ((RadioButton) indicatorGroup.findViewById(position)).setChecked(true);
            }

            // Called when the scroll state changes:
            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);
                // detect if last page was reached as input to stop animated gifs
                if( 2 == state ){
                    // State 2 is ViewPager's settling state, which follows any release or fling,
                    // not only a move to the last page.
                    lastPageReached = true;
                }
                // State 0 is idle. After a settle, every AnimationDrawable among the pager's
                // current children is stopped, including the one on the page now shown.
                if( 0 == state && lastPageReached){
                    for( int i=0;i<viewPager.getChildCount();i++){
                        View layout = viewPager.getChildAt(i);
                        ImageView iconView = (ImageView) layout.findViewById(R.id.icon);
                        Drawable drawble = iconView.getDrawable();
                        if (drawble instanceof AnimationDrawable && lastPageReached ){
                            ((AnimationDrawable) drawble).stop();
                        }
                    }
                    // Reset so that a later idle reached without settling stops nothing.
                    lastPageReached = false;
                }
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
