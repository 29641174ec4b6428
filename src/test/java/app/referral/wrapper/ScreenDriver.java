/*
 * Acts as the phone and its user for the SDK's screens. settle runs the main looper while real
 * time passes, so work on the SDK's threads and timers can finish. awaitDialog and openStarted
 * wait through settle for a new dialog or a started activity, which openStarted then builds from
 * the SDK's own intent. views walks a view tree, and shareButtons and tap use it to find the share
 * channels and labels to press.
 */
package app.referral.wrapper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** What the phone and its user do with the SDK's screens: open started activities, find views, tap. */
public final class ScreenDriver {
    /** Runs the main looper in step with the wall clock (the SDK's threads and timers use it) until done. */
    public static void settle(BooleanSupplier done, long maxMillis) throws InterruptedException {
        // Each round advances looper time by 50 ms and sleeps 25 ms, until done holds or maxMillis
        // of wall time pass.
        long end = System.currentTimeMillis() + maxMillis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(25);
        }
        // One final idle runs whatever is already due, even when done held at once or time ran
        // out.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static Dialog awaitDialog() throws InterruptedException {
        // Only a dialog different from this one counts, so a dialog left over from an earlier step
        // is ignored.
        Dialog before = ShadowDialog.getLatestDialog();
        settle(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing(), 7000);
        // Returns the new dialog even if it has stopped showing, or null when none appeared within
        // 7 s.
        return ShadowDialog.getLatestDialog() != before ? ShadowDialog.getLatestDialog() : null;
    }

    /** The next started activity of this type (others are printed and passed over), or null. */
    public static Intent nextStarted(Class<?> type) {
        Intent intent;
        // Drains the started-activity queue, so any skipped intents are used up.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
                return intent;
            }
            System.out.println("started: " + intent);
        }
        return null;
    }

    /** Opens the activity the SDK started, as the phone would, and waits for its screen. */
    public static Activity openStarted(Class<? extends Activity> type) throws InterruptedException {
        // A one-element array lets the lambda hand back the intent it found.
        Intent[] started = new Intent[1];
        // Waits up to 12 s. If no intent arrives, the null intent is passed on to buildActivity
        // below.
        settle(() -> (started[0] = nextStarted(type)) != null, 12000);
        System.out.println("started: " + started[0]);
        Activity activity = Robolectric.buildActivity(type, started[0]).setup().get();
        // Waits up to 8 s for any TextView to show the screen has content, then a further 500 ms
        // for late work.
        settle(() -> !views(activity.getWindow().getDecorView(), TextView.class).isEmpty(), 8000);
        settle(() -> false, 500);
        return activity;
    }

    public static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        // Collects the root itself first, then walks the children depth-first, so results follow
        // on-screen tree order.
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    /** The share channel buttons: the clickable views with an image and no text. */
    public static List<View> shareButtons(Activity activity) {
        List<View> buttons = new ArrayList<>();
        for (View view : views(activity.getWindow().getDecorView(), View.class)) {
            // A clickable view that is neither text nor holds text, such as an image-only button.
            if (view.hasOnClickListeners() && !(view instanceof TextView) && views(view, TextView.class).isEmpty()) {
                buttons.add(view);
            }
        }
        return buttons;
    }

    /** Taps the text (or the button holding it) with this label. */
    public static void tap(Activity activity, String label) throws InterruptedException {
        for (TextView view : views(activity.getWindow().getDecorView(), TextView.class)) {
            if (view.getText().toString().equals(label)) {
                (view.hasOnClickListeners() ? view : (View) view.getParent()).performClick();
            }
        }
        // Leaves 800 ms for whatever the tap starts.
        settle(() -> false, 800);
    }
}
