/*
 * Stand-in for the tutorialview library (stubs/, see README): one step of a walkthrough: the view it points at, its title and
 * text, colours, text size and typeface (an asset path), the "got it" and "skip" button texts and
 * the fade-in duration. It travels to TutorialActivity in the intent, so the view itself stays
 * behind and only its place on the screen (taken when the intent is built) goes along. The
 * fields are read by TutorialActivity.
 */
package com.bradeto.tutorialview.object;

import android.graphics.Color;
import android.view.View;

import java.io.Serializable;

public class Tutorial implements Serializable {

    private transient View mViewToSurround;
    /** The view's place on the screen: left, top, width, height; width 0 when there is none. */
    public int[] mViewBounds = new int[4];
    public String mTitle = "";
    public String mTutorialText = "";
    public int mTutorialTextColor = Color.WHITE;
    public int mTutorialBackgroundColor = Color.argb(0xee, 0, 0, 0);
    public String mTutorialTextTypeFace;
    public int mTutorialTextSize = 16;
    public int mAnimationDuration = 300;
    public int mTutorialInfoTextPosition;
    public String mTutorialGotItText = "OK";
    public String mTutorialSkipText = "";
    public int mTutorialGotItPosition;
    public int mTutorialInfoColor = Color.LTGRAY;

    public void setViewToSurround(View view) {
        mViewToSurround = view;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setTutorialText(String text) {
        mTutorialText = text;
    }

    public void setTutorialTextColor(int color) {
        mTutorialTextColor = color;
    }

    public void setTutorialBackgroundColor(int color) {
        mTutorialBackgroundColor = color;
    }

    /** Asset path of the font used for all texts. */
    public void setTutorialTextTypeFace(String assetPath) {
        mTutorialTextTypeFace = assetPath;
    }

    /** Text size in sp; the title is drawn 4sp larger. */
    public void setTutorialTextSize(int size) {
        mTutorialTextSize = size;
    }

    public void setAnimationDuration(int durationMillis) {
        mAnimationDuration = durationMillis;
    }

    public void setTutorialInfoTextPosition(int position) {
        mTutorialInfoTextPosition = position;
    }

    public void setTutorialGotItText(String text) {
        mTutorialGotItText = text;
    }

    /** An empty text shows no skip button. */
    public void setTutorialSkipText(String text) {
        mTutorialSkipText = text;
    }

    public void setTutorialGotItPosition(int position) {
        mTutorialGotItPosition = position;
    }

    /** Colour of the ring drawn around the view. */
    public void setTutorialInfoColor(int color) {
        mTutorialInfoColor = color;
    }

    /** Records where the view is on the screen now. */
    public void captureViewBounds() {
        if (mViewToSurround == null || mViewToSurround.getWidth() == 0) return;
        int[] location = new int[2];
        mViewToSurround.getLocationOnScreen(location);
        mViewBounds = new int[]{location[0], location[1], mViewToSurround.getWidth(), mViewToSurround.getHeight()};
    }
}
