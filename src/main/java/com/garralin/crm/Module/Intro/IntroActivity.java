/*
 * Shows a four-slide onboarding pager built on the AppIntro library and closes itself when the
 * user finishes. onCreate first applies the app language through Utility and loads regular and
 * bold font paths from FontFace. It then adds slides whose text follows the current locale,
 * building each one with createSlide so both fonts are applied. Button labels, fonts and pager
 * behaviour are set last. Both the skip and done handlers finish the activity, though the skip
 * button is hidden.
 */
package com.garralin.crm.Module.Intro;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import com.garralin.crm.R;
import com.garralin.crm.Service.FontFace;
import com.garralin.crm.Service.Utility;
import com.github.paolorotolo.appintro.AppIntro;
import com.github.paolorotolo.appintro.AppIntroFragment;
import com.github.paolorotolo.appintro.model.SliderPage;

public class IntroActivity extends AppIntro {

    /**
     * Font file paths held as strings, not Typeface objects; they are passed as strings to the
     * library's typeface setters and to each slide.
     */
    private String mTypeFace;
    private String mTypeFaceBold;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before the locale is read below, so the choice of slide language follows whatever
        // configuration this call leaves in place.
        Utility.changeLanguage(IntroActivity.this);

        //Get Font
        mTypeFace = FontFace.instance.getFontPath();
        // Both font fields must be set before createSlide runs, because each slide copies them
        // when it is built.
        mTypeFaceBold = FontFace.instance.getFontPath(FontFace.FONT_NAME.IRAN_SANS_BOLD);

        // Only one branch's slides are added here, chosen by the app language. Both branches use
        // the same images and background colours, in the same order.
        String language = getResources().getConfiguration().locale.getLanguage();
        // Only the exact code "en" selects the English slides; any other language, including an
        // empty code, gets the non-English ones.
        if (!"en".equals(language)) {
            addSlide(AppIntroFragment.newInstance(createSlide(
                    "مدیریت ارتباط با مشتری",
                    "راهکاری برای حفظ و شناسایی مشتری\nو افزایش کارایی پرسنل فروش",
                    R.drawable.intro1, Color.parseColor("#71b9b0"))));

            addSlide(AppIntroFragment.newInstance(createSlide(
                    "با مشتریان خود در تامل باشید",
                    "دسته\u200cبندی، حفظ سوابق و ثبت فعالیت\u200cهای مشتری",
                    R.drawable.intro2, Color.parseColor("#6ca0b2"))));

            addSlide(AppIntroFragment.newInstance(createSlide(
                    "فرم های کاغذی را برای همیشه فراموش کنید",
                    "فرم\u200cهای دیجیتالی خود را در فضای مجازی به اشتراک بگذارید",
                    R.drawable.intro3, Color.parseColor("#6990aa"))));

            addSlide(AppIntroFragment.newInstance(createSlide(
                    "نسخه تحت وب",
                    "با استفاده از نسخه تحت وب به امکانات فراوان و کاربردی دسترسی خواهید داشت",
                    R.drawable.intro4, Color.parseColor("#82b8c1"))));
        } else {
            addSlide(AppIntroFragment.newInstance(createSlide(
                    "Customer Relationship Management",
                    "Remedy to maintain and identify customer \nAnd increasing the efficiency of sales personnel",
                    R.drawable.intro1, Color.parseColor("#71b9b0"))));

            addSlide(AppIntroFragment.newInstance(createSlide(
                    "Thinking With Your Customers",
                    "Categorizing, Maintaining Records and Capturing Customer Activity",
                    R.drawable.intro2, Color.parseColor("#6ca0b2"))));

            addSlide(AppIntroFragment.newInstance(createSlide(
                    "Forget about Forms of paper forever",
                    "Share your digital form in cyberspace",
                    R.drawable.intro3, Color.parseColor("#6990aa"))));

            addSlide(AppIntroFragment.newInstance(createSlide(
                    "Web version",
                    "Access to many features and applications using the web version",
                    R.drawable.intro4, Color.parseColor("#82b8c1"))));
        }

        //Set Setting
        setSeparatorColor(Color.parseColor("#88000000"));
        setSkipText(getString(R.string.abc_skip));
        setDoneText(getString(R.string.abc_done));
        setSkipTextTypeface(mTypeFaceBold);
        setDoneTextTypeface(mTypeFaceBold);
        // With skip hidden, onSkipPressed is reached only if this flag is changed; leaving the
        // intro goes through the done button.
        showSkipButton(false);
        setProgressButtonEnabled(true);
        showStatusBar(false);
        setVibrate(true);
        setVibrateIntensity(30);
    }

    /**
     * Builds one slide with the description in the regular font and the title in the bold font. It
     * reads the font fields, so it is only valid after onCreate has loaded them.
     */
    private SliderPage createSlide(CharSequence title, CharSequence description, @DrawableRes int imageResId, @ColorInt int bgColor) {
        SliderPage sliderPage = new SliderPage();
        sliderPage.setTitle(title);
        sliderPage.setDescription(description);
        sliderPage.setImageDrawable(imageResId);
        sliderPage.setBgColor(bgColor);
        sliderPage.setDescTypeface(mTypeFace);
        sliderPage.setTitleTypeface(mTypeFaceBold);
        return sliderPage;
    }

    @Override
    public void onSkipPressed(Fragment currentFragment) {
        super.onSkipPressed(currentFragment);
        // Closes the intro after the library's own handling; no result is sent back to the calling
        // screen.
        finish();
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);
        finish();
    }


    /**
     * Only delegates to the library and adds no behaviour of its own.
     */
    @Override
    public void onSlideChanged(@Nullable Fragment oldFragment, @Nullable Fragment newFragment) {
        super.onSlideChanged(oldFragment, newFragment);
    }
}
