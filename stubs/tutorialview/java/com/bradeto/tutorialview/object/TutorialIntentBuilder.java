/*
 * Stand-in for the tutorialview library (stubs/, see README): builds the intent that opens TutorialActivity with a list of
 * steps, and whether the back key ends the whole walkthrough.
 */
package com.bradeto.tutorialview.object;

import android.app.Activity;
import android.content.Intent;

import com.bradeto.tutorialview.TutorialActivity;

import java.util.ArrayList;

public class TutorialIntentBuilder {

    private final Activity mActivity;
    private boolean mSkipOnBackPressed;
    private ArrayList<Tutorial> mTutorials = new ArrayList<>();

    public TutorialIntentBuilder(Activity activity) {
        mActivity = activity;
    }

    public void skipTutorialOnBackPressed(boolean skip) {
        mSkipOnBackPressed = skip;
    }

    public void setWalkThroughList(ArrayList<Tutorial> tutorials) {
        mTutorials = tutorials;
    }

    public Intent getIntent() {
        for (Tutorial tutorial : mTutorials) {
            tutorial.captureViewBounds();
        }
        Intent intent = new Intent(mActivity, TutorialActivity.class);
        intent.putExtra(TutorialActivity.EXTRA_TUTORIALS, new ArrayList<>(mTutorials));
        intent.putExtra(TutorialActivity.EXTRA_SKIP_ON_BACK, mSkipOnBackPressed);
        return intent;
    }
}
