/*
 * Builds MainActivity under Robolectric after creating a Phone, then prints the app name and walks
 * the content view tree depth first, printing one line per visible view. Each level adds two
 * spaces of indent. A line shows the view's simple class name plus its text, its on/off state or
 * its progress and maximum, where these apply.
 */
package com.dorneza.screenshotcapture;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host here: Robolectric, as the phone, opens MainActivity, and this prints
 * what its screen shows. Run it with the command in README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        new Phone();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println(activity.getString(R.string.app_name));
        print(activity.findViewById(android.R.id.content), "");
    }

    private void print(View view, String indent) {
        // Anything not VISIBLE (GONE or INVISIBLE) is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String shown = view.getClass().getSimpleName();
        // CompoundButton is a TextView subclass, so it must be tested first or the TextView branch
        // would take it and drop its state. For example, a checked Switch labeled Sound prints:
        // Switch "Sound" on.
        if (view instanceof CompoundButton) {
            shown += " \"" + ((TextView) view).getText() + "\" " + (((CompoundButton) view).isChecked() ? "on" : "off");
        } else if (view instanceof TextView) {
            shown += " \"" + ((TextView) view).getText() + "\"";
        } else if (view instanceof SeekBar) {
            // A SeekBar at 25 with maximum 100 prints "SeekBar 25 of 100".
            shown += " " + ((SeekBar) view).getProgress() + " of " + ((SeekBar) view).getMax();
        }
        System.out.println(indent + shown);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
