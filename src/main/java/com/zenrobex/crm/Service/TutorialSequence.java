/*
 * Shows a series of tutorial overlays in a separate activity and, by default, only once per id.
 * Tutorials are built with createTutorial, gathered with add, then launched with show, which reads
 * and writes a "1" flag in MyPreferences under "tutorial_" plus the given id. resetSingleShot
 * clears that flag so the series shows again, and disableSingleShot makes show ignore the flag
 * altogether.
 */
package com.zenrobex.crm.Service;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;

import com.zenrobex.crm.R;
import com.bradeto.tutorialview.object.Tutorial;
import com.bradeto.tutorialview.object.TutorialIntentBuilder;

import java.util.ArrayList;
import java.util.Collections;

public class TutorialSequence {

    /**
     * When true, show is skipped once the stored flag is "1", and the flag is written after a
     * launch.
     */
    boolean ctlSingleShot = true;
    Activity mActivity;
    ArrayList<Tutorial> mTutorials;
    String mUniqueId;

    public TutorialSequence(String uniqueId, Activity activity) {
        mActivity = activity;
        // The prefix keeps tutorial flags apart from other preference keys; id "main" is stored as
        // "tutorial_main".
        mUniqueId = "tutorial_" + uniqueId;
        mTutorials = new ArrayList<>();
    }

    public static TutorialSequence newInstance(String uniqueId, Activity activity) {
        return new TutorialSequence(uniqueId, activity);
    }

    /**
     * Appends in the order given, which is the order the steps are shown; everything must be added
     * before show, which passes the list at launch.
     */
    public TutorialSequence add(Tutorial... tutorials) {
        Collections.addAll(mTutorials, tutorials);
        return this;
    }

    /**
     * Every step shares the same white text, blue translucent background, app font, 17-unit text
     * and 300 ms animation; only the target view, texts and positions vary.
     */
    public static Tutorial createTutorial(View viewToSurround, String title, String description, String GotItText, String skipText, int GotItPosition, int tutorialInfoTextPosition) {
        Tutorial tutorialObject = new Tutorial();
        tutorialObject.setViewToSurround(viewToSurround);
        tutorialObject.setTitle(title);
        tutorialObject.setTutorialText(description);
        tutorialObject.setTutorialTextColor(Color.WHITE);
        tutorialObject.setTutorialBackgroundColor(Color.parseColor("#ee1565C0"));
        tutorialObject.setTutorialTextTypeFace(FontFace.instance.getFontPath());
        tutorialObject.setTutorialTextSize(17);
        tutorialObject.setAnimationDuration(300);
        tutorialObject.setTutorialInfoTextPosition(tutorialInfoTextPosition);
        tutorialObject.setTutorialGotItText(GotItText);
        tutorialObject.setTutorialSkipText(skipText);
        tutorialObject.setTutorialGotItPosition(GotItPosition);
        tutorialObject.setTutorialInfoColor(Color.parseColor("#bbbbbb"));
        return tutorialObject;
    }

    public void show() {
        if (ctlSingleShot) {
            // The flag is read only in single-shot mode; any stored value other than "1" lets the
            // series run.
            if (MyPreferences.get(mUniqueId).equals("1"))
                return;
        }
        TutorialIntentBuilder tutorialIntentBuilder = new TutorialIntentBuilder(mActivity);
        tutorialIntentBuilder.skipTutorialOnBackPressed(true);
        tutorialIntentBuilder.setWalkThroughList(mTutorials);
        mActivity.startActivity(tutorialIntentBuilder.getIntent());
        // The same animation is passed for enter and exit to replace the default activity
        // transition.
        mActivity.overridePendingTransition(R.anim.dummy, R.anim.dummy);
        // The flag is set right after the launch is requested, so the series counts as seen even
        // if the user skips it.
        if (ctlSingleShot)
            MyPreferences.set(mUniqueId, "1");
    }

    /**
     * Writes an empty value rather than removing the key, which is enough for the check in show to
     * let the series run again.
     */
    public TutorialSequence resetSingleShot() {
        MyPreferences.set(mUniqueId, "");
        return this;
    }

    /**
     * After this call, show always launches and never writes the flag.
     */
    public TutorialSequence disableSingleShot() {
        ctlSingleShot = false;
        return this;
    }

}
