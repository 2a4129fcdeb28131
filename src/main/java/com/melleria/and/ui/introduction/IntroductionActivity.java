/*
 * Runs the introduction screen: a swipeable pager whose background and start-button text colour
 * follow the pager position, and a start button that leads on to phone number entry. onCreate
 * binds the views, then sets up the pager, its page transformer, the circle indicator and a page
 * change listener that recolours the screen on every scroll step.
 */
package com.melleria.and.ui.introduction;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.melleria.and.R;
import com.melleria.and.helpers.ColorHelper;
import com.melleria.and.ui.introduction.adapter.IntroductionPagerAdapter;
import com.melleria.and.ui.introduction.utils.AlphaPageTransformer;
import com.melleria.and.ui.registration.PhoneNumberActivity;

import me.relex.circleindicator.CircleIndicator;

public class IntroductionActivity extends AppCompatActivity implements View.OnClickListener{

    private ViewPager mPager;
    private View mContainer;
    private TextView mStartButton;

    private CircleIndicator mIndicator;

    public static void start(Context context) {
        Intent starter = new Intent(context, IntroductionActivity.class);
        context.startActivity(starter);
    }

    /**
     * Clears the current task and starts this screen as the root of a new one, so Back cannot
     * return to earlier screens.
     */
    public static void startNewTask(Context context) {
        Intent starter = new Intent(context, IntroductionActivity.class);

        starter.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        starter.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        starter.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(starter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_introduction);

        mPager = findViewById(R.id.view_pager);
        mContainer = findViewById(R.id.container);
        mStartButton = findViewById(R.id.start_button);
        mStartButton.setOnClickListener(this);
        mIndicator = findViewById(R.id.indicator);

        initViewPager();
    }

    private void initViewPager() {
        final IntroductionPagerAdapter adapter = new IntroductionPagerAdapter(this);
        mPager.setAdapter(adapter);
        mPager.setPageTransformer(false, new AlphaPageTransformer());
        mIndicator.setViewPager(mPager);
        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // The adapter gives one colour per page; a positive offset means the pager is
                // between position and position + 1.
                int color1 = adapter.getColorForPosition(position);
                if (positionOffset > 0) {
                    int color2 = adapter.getColorForPosition(position + 1);
                    // The weight passed is 1 - positionOffset, so a quarter of the way to the next
                    // page the call gets 0.75; the blend updates continuously as the finger moves.
                    int mix = ColorHelper.blendColors(color1, color2, 1f - positionOffset);
                    mContainer.setBackgroundColor(mix);
                    mStartButton.setTextColor(mix);
                } else {
                    // At rest the offset is zero, and the page's own colour is used without
                    // looking up a following page.
                    mContainer.setBackgroundColor(color1);
                    mStartButton.setTextColor(color1);
                }
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.start_button:
                PhoneNumberActivity.start(this, null);
                // Fade transitions replace the default animation, and finish removes the
                // introduction so Back from phone number entry does not return here.
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                finish();
                break;
        }
    }
}
