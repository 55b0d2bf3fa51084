/*
 * Shows a four-slide onboarding walkthrough on the AppIntro library, each slide built from a
 * title, a description, an image and the same white, black and near-black colours. onCreate adds
 * the slides, then styles the controls. Pressing Done reports success and closes the screen.
 */
package com.renbeno.lazymouse2.Main;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.ColorRes;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import com.renbeno.lazymouse2.R;
import com.github.paolorotolo.appintro.AppIntro;
import com.github.paolorotolo.appintro.AppIntroFragment;

@SuppressWarnings("deprecation")
public class IntroActivity extends AppIntro {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The action bar is hidden only when one exists, because getSupportActionBar returns null
        // for themes without one.
        if (getSupportActionBar() != null) getSupportActionBar().hide();
        // The walkthrough shows slides in the order of these addSlide calls, so moving a call
        // reorders it.
        addSlide(AppIntroFragment.newInstance(
                getString(R.string.intro_first),
                getString(R.string.download_intro),
                R.drawable.intro_download,
                Color.WHITE,
                Color.BLACK,
                getColorFromRes(R.color.simi_black)));

        addSlide(AppIntroFragment.newInstance(
                getString(R.string.intro_second),
                getString(R.string.install_intro),
                R.drawable.install_intro,
                Color.WHITE,
                Color.BLACK,
                getColorFromRes(R.color.simi_black)));

        addSlide(AppIntroFragment.newInstance(
                getString(R.string.intro_third),
                getString(R.string.wifi_intro),
                R.drawable.wifi_intro,
                Color.WHITE,
                Color.BLACK,
                getColorFromRes(R.color.simi_black)));

        addSlide(AppIntroFragment.newInstance(
                getString(R.string.intro_fourth),
                getString(R.string.ports_intro),
                R.drawable.port_intro,
                Color.WHITE,
                Color.BLACK,
                getColorFromRes(R.color.simi_black)));


        setDoneText(getString(R.string.done));
        setSeparatorColor(getColorFromRes(R.color.simi_white));
        setColorDoneText(getColorFromRes(R.color.colorAccent));
        setNextArrowColor(getColorFromRes(R.color.colorAccent));
        setIndicatorColor(getColorFromRes(R.color.colorAccent), getColorFromRes(R.color.colorAccent));
        // With skip hidden, the user has no skip control and moves through the slides with the
        // next arrow and Done.
        showSkipButton(false);
        showStatusBar(false);

        setProgressButtonEnabled(true);

    }

    /**
     * On Android M and later the themed overload is called with a null theme, and on older levels
     * the deprecated single-argument form is used, which is why the class suppresses deprecation
     * warnings.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private int getColorFromRes(@ColorRes int color)
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? getResources().getColor(color, null)
                : getResources().getColor(color);
    }

    @Override
    public void onSkipPressed(Fragment currentFragment){
        super.onSkipPressed(currentFragment);
    }
    @Override
    public void onDonePressed(Fragment currentFragment){
        super.onDonePressed(currentFragment);
        // The result must be set before finish so that a caller that started this activity for a
        // result can tell the intro was completed.
        setResult(Activity.RESULT_OK);
        finish();
    }
    @Override
    public void onSlideChanged(@Nullable Fragment oldFragment, @Nullable Fragment newFragment) {
        super.onSlideChanged(oldFragment, newFragment);
    }

}
