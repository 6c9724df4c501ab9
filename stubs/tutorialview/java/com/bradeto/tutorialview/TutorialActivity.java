/*
 * Stand-in for the tutorialview library (stubs/, see README): the walkthrough screen, built in code. Over the tutorial's
 * background colour it leaves a ring-marked hole where the pointed-at view is, and shows the
 * step's title, text and "got it" button (and "skip" when it has a skip text) on the half of the
 * screen away from that view. "Got it" goes to the next step and closes after the last; "skip"
 * closes. Back closes too when the intent says so, otherwise it goes one step back. Wants a
 * translucent theme (manifest) so the app shows through the hole.
 */
package com.bradeto.tutorialview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bradeto.tutorialview.object.Tutorial;

import java.util.ArrayList;
import java.util.List;

public class TutorialActivity extends Activity {

    public static final String EXTRA_TUTORIALS = "tutorials";
    public static final String EXTRA_SKIP_ON_BACK = "skipOnBack";

    private List<Tutorial> mTutorials = new ArrayList<>();
    private boolean mSkipOnBack;
    private int mIndex;
    private FrameLayout mRoot;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Object tutorials = getIntent().getSerializableExtra(EXTRA_TUTORIALS);
        if (tutorials instanceof List) {
            mTutorials = (List<Tutorial>) tutorials;
        }
        mSkipOnBack = getIntent().getBooleanExtra(EXTRA_SKIP_ON_BACK, false);
        mRoot = new FrameLayout(this);
        setContentView(mRoot);
        if (mTutorials.isEmpty()) {
            finish();
            return;
        }
        showStep(0);
    }

    private void showStep(int index) {
        mIndex = index;
        Tutorial tutorial = mTutorials.get(index);
        mRoot.removeAllViews();

        mRoot.addView(new Backdrop(this, tutorial), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        Typeface typeface = null;
        if (tutorial.mTutorialTextTypeFace != null && !tutorial.mTutorialTextTypeFace.isEmpty()) {
            try {
                typeface = Typeface.createFromAsset(getAssets(), tutorial.mTutorialTextTypeFace);
            } catch (RuntimeException ignored) {
            }
        }

        int padding = dp(24);
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER_HORIZONTAL);
        column.setPadding(padding, padding, padding, padding);

        TextView title = new TextView(this);
        title.setText(tutorial.mTitle);
        title.setTextColor(tutorial.mTutorialTextColor);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, tutorial.mTutorialTextSize + 4);
        title.setTypeface(typeface, Typeface.BOLD);
        title.setGravity(Gravity.CENTER);
        column.addView(title);

        TextView text = new TextView(this);
        text.setText(tutorial.mTutorialText);
        text.setTextColor(tutorial.mTutorialTextColor);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, tutorial.mTutorialTextSize);
        text.setTypeface(typeface);
        text.setGravity(Gravity.CENTER);
        text.setPadding(0, dp(12), 0, dp(12));
        column.addView(text);

        LinearLayout buttons = new LinearLayout(this);
        buttons.setGravity(Gravity.CENTER);
        Button gotIt = new Button(this);
        gotIt.setText(tutorial.mTutorialGotItText);
        gotIt.setTypeface(typeface);
        gotIt.setOnClickListener(v -> {
            if (mIndex + 1 < mTutorials.size()) showStep(mIndex + 1);
            else close();
        });
        buttons.addView(gotIt);
        if (tutorial.mTutorialSkipText != null && !tutorial.mTutorialSkipText.isEmpty()) {
            Button skip = new Button(this);
            skip.setText(tutorial.mTutorialSkipText);
            skip.setTypeface(typeface);
            skip.setOnClickListener(v -> close());
            buttons.addView(skip);
        }
        column.addView(buttons);

        // Text on the half of the screen that the view is not on.
        int[] b = tutorial.mViewBounds;
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        boolean viewInUpperHalf = b[2] > 0 && b[1] + b[3] / 2 < screenHeight / 2;
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                b[2] == 0 ? Gravity.CENTER : viewInUpperHalf ? Gravity.BOTTOM : Gravity.TOP);
        if (b[2] > 0) {
            if (viewInUpperHalf) lp.bottomMargin = dp(48);
            else lp.topMargin = dp(48);
        }
        mRoot.addView(column, lp);

        mRoot.setAlpha(0f);
        mRoot.animate().alpha(1f).setDuration(tutorial.mAnimationDuration).start();
    }

    private void close() {
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public void onBackPressed() {
        if (mSkipOnBack || mIndex == 0) {
            close();
        } else {
            showStep(mIndex - 1);
        }
    }

    private int dp(float value) {
        return (int) (value * getResources().getDisplayMetrics().density);
    }

    /**
     * The background colour everywhere except a round-cornered hole around the view, with a ring
     * in the info colour. The view's screen place is turned into this view's coordinates.
     */
    private static class Backdrop extends View {
        private final Tutorial mTutorial;
        private final Paint mFill = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint mRing = new Paint(Paint.ANTI_ALIAS_FLAG);

        Backdrop(Context context, Tutorial tutorial) {
            super(context);
            mTutorial = tutorial;
            mFill.setColor(tutorial.mTutorialBackgroundColor);
            mRing.setColor(tutorial.mTutorialInfoColor);
            mRing.setStyle(Paint.Style.STROKE);
            mRing.setStrokeWidth(3 * context.getResources().getDisplayMetrics().density);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int[] b = mTutorial.mViewBounds;
            if (b[2] == 0) {
                canvas.drawColor(mTutorial.mTutorialBackgroundColor);
                return;
            }
            int[] origin = new int[2];
            getLocationOnScreen(origin);
            float margin = 8 * getResources().getDisplayMetrics().density;
            RectF hole = new RectF(b[0] - origin[0] - margin, b[1] - origin[1] - margin,
                    b[0] - origin[0] + b[2] + margin, b[1] - origin[1] + b[3] + margin);
            float radius = Math.min(hole.width(), hole.height()) / 2;
            Path path = new Path();
            path.setFillType(Path.FillType.EVEN_ODD);
            path.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
            path.addRoundRect(hole, radius, radius, Path.Direction.CW);
            canvas.drawPath(path, mFill);
            canvas.drawRoundRect(hole, radius, radius, mRing);
        }
    }
}
