/*
 * Walks a view tree depth-first, each view before its children, collecting every TextView,
 * EditTexts and Buttons included; find, all and click build on that list. find prefers an exact
 * text anywhere in the tree to any prefix match and fails the test when neither exists, and all
 * ends every text with a newline.
 */
package com.telribex.client;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Test helper: finds views by their text, as a user reads them. */
final class Views {
    static List<TextView> texts(View v) {
        List<TextView> out = new ArrayList<>();
        if (v instanceof TextView) out.add((TextView) v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) out.addAll(texts(g.getChildAt(i)));
        }
        return out;
    }

    static TextView find(View root, String text) {
        for (TextView t : texts(root)) if (t.getText().toString().equals(text)) return t;
        for (TextView t : texts(root)) if (t.getText().toString().startsWith(text)) return t;
        throw new AssertionError("no view starting with \"" + text + "\"");
    }

    static String all(View root) {
        StringBuilder sb = new StringBuilder();
        for (TextView t : texts(root)) sb.append(t.getText()).append('\n');
        return sb.toString();
    }

    static void click(Dialog d, String text) { find(d.getWindow().getDecorView(), text).performClick(); }
}
