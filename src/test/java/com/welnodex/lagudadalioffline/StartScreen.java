/*
 * Starts the screen named by the "screen" system property, with "Audio295409" as the default,
 * through ScreenHost as the launcher would, and prints its title and then its rows numbered from
 * 1. findList searches the window's view tree depth first for the first RecyclerView, and text
 * joins the nonempty texts of a row's TextViews in layout order.
 */
package com.welnodex.lagudadalioffline;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the screen named by the system property "screen" as the launcher would and prints what it
 * shows: its title and its track list. Left out of the default test run; see README.
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreen {

    @Test
    public void start() throws Exception {
        ScreenHost host = new ScreenHost();
        // ScreenHost is created directly, and start delivers the intents the screen started before
        // it returns.
        Activity screen = host.start(System.getProperty("screen", "Audio295409")).get();

        System.out.println(screen.getTitle());
        // The list is found by searching the decor view instead of by view id.
        RecyclerView list = findList(screen.getWindow().getDecorView());
        for (int row = 0; row < list.getChildCount(); row++) {
            System.out.println("  " + (row + 1) + ". " + text(list.getChildAt(row)));
        }
    }

    /**
     * Children are searched in index order and the first RecyclerView found wins; a view that is
     * not a ViewGroup has no children, and null means the tree has no list.
     */
    private static RecyclerView findList(View view) {
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            RecyclerView list = findList(((ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }

    /**
     * The texts of a row, in layout order.
     */
    private static String text(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder text = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String child = text(((ViewGroup) view).getChildAt(i));
            // Two spaces separate texts only when both sides are nonempty, so "A", "" and "B" give
            // "A  B".
            text.append(text.length() > 0 && child.length() > 0 ? "  " : "").append(child);
        }
        return text.toString();
    }
}
