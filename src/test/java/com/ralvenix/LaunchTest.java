/*
 * Runs the launcher under Robolectric, checks that the next activity it starts is the log-in
 * choice, then builds that screen from the same intent and prints every visible non-empty text in
 * its view tree, one bracketed entry per line.
 */
package com.ralvenix;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start: the launcher asks the server for the version and, with nobody logged in, opens the
 * log-in choice. Also the README's start command: it prints what that first screen shows.
 */
public class LaunchTest extends AppTestBase {

    @Test
    public void launcherWithNobodyLoggedInOpensLoginChoice() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent next = nextStarted();
        assertEquals(ChooseLoginActivity.class.getName(), className(next));

        // Building the screen from the captured intent gives it the same extras the launcher put
        // there.
        ChooseLoginActivity screen = Robolectric.buildActivity(ChooseLoginActivity.class, next).setup().get();
        StringBuilder shown = new StringBuilder();
        collectTexts(screen.getWindow().getDecorView(), shown);
        System.out.println("First screen (" + screen.getClass().getSimpleName() + "):" + shown);
    }

    private static void collectTexts(View view, StringBuilder out) {
        // Returning here also skips the whole subtree, because the recursion below is never
        // reached; a GONE layout holding a labelled button adds nothing to the output.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("\n  [").append(((TextView) view).getText()).append("]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
