/*
 * Launches the real first screen under Robolectric against the stub servers. It drains the main
 * looper so queued startup work runs, then prints the activity title and an indented tree of the
 * visible texts in the calculation frame.
 */
package it.axa.previsio;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.axa.previsio.activity.CalcoloPensioneActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.StubServers;

/**
 * The README's start: does the host's part under Robolectric (starts the manifest's launcher
 * activity, with the server replacements of stubs/ up) and prints what the first screen shows.
 * Its name keeps it out of the test run: mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		StubServers.start();
		CalcoloPensioneActivity activity = Robolectric.buildActivity(CalcoloPensioneActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("== " + activity.getTitle());
		print(activity.findViewById(R.id.calcolo_pensione_activity_frame_layout), "");
	}

	private static void print(View view, String indent) {
		// An invisible view hides its whole subtree, so its children are not visited either.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			String hint = text.getHint() == null ? "" : " [" + text.getHint() + "]";
			// Buttons and EditTexts are TextViews too, so they are printed as well. A view with
			// empty text is printed only when it has a hint, shown in brackets.
			if (text.getText().length() > 0 || !hint.isEmpty())
				System.out.println(indent + view.getClass().getSimpleName() + ": " + text.getText() + hint);
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
	}
}
