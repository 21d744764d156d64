package host;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belvidex.FitnessFactory.R;
import com.belvidex.FitnessFactory.VirtualGymLoginActivity;
import com.belvidex.FitnessFactory.VirtualGymMainLoginActivity;
import com.belvidex.FitnessFactory.VirtualGymMenu;
import com.belvidex.FitnessFactory.navigationdrawer.MainActivity;
import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import backend.GymBackend;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start, with Robolectric as its host (the README's start command): starts the backend stand-in, launches
 * the launcher, signs the seeded member in through the real screens and prints what the screens show. It does the
 * host's part and no more: it starts what the system would start and types and taps what a member would.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Robolectric.setupContentProvider(PicassoProvider.class);
        GymBackend backend = GymBackend.start();
        System.setProperty("fitnessfactory.base_url", backend.baseUrl());
        try {
            VirtualGymMainLoginActivity launcher = Robolectric.buildActivity(VirtualGymMainLoginActivity.class).setup().get();
            show("Launcher", launcher);
            launcher.findViewById(R.id.buttonLogin).performClick();
            VirtualGymLoginActivity login = open(launcher, VirtualGymLoginActivity.class);
            ((EditText) login.findViewById(R.id.editTextUsername)).setText("ana.silva");
            ((EditText) login.findViewById(R.id.editTextPassword)).setText("treino2026");
            show("Login", login);
            login.findViewById(R.id.bt_connect).performClick();
            MainActivity main = open(login, MainActivity.class);
            VirtualGymMenu menu = open(main, VirtualGymMenu.class);
            show("Home grid", menu);
            ListView drawer = main.findViewById(R.id.navigationDrawerList);
            List<String> rows = new ArrayList<>();
            for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
                rows.add(String.valueOf(drawer.getAdapter().getItem(i)));
            }
            System.out.println("== Drawer: " + String.join(" | ", rows));
            ViewGroup grid = menu.findViewById(R.id.mainGridLayout);
            grid.getChildAt(0).performClick();
            // Android hands a started activity's result to the caller's onActivityResult once that
            // activity finishes, but Robolectric delivers nothing on its own, so the menu's result
            // code and intent are passed to the main activity by hand.
            shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent,
                    shadowOf(menu).getResultCode(), shadowOf(menu).getResultIntent());
            idle(2000);
            Fragment section = main.getSupportFragmentManager().findFragmentById(R.id.container);
            System.out.println("== First tile opens: " + (section == null ? "nothing" : section.getClass().getSimpleName()));
            if (section != null && section.getView() != null) {
                System.out.println(texts(section.getView()));
            }
        } finally {
            backend.stop();
        }
    }

    /** Waits until the activity has started the next one (after the stand-in's answer), then opens it. */
    private static <T extends Activity> T open(Activity from, Class<T> type) {
        long end = System.currentTimeMillis() + 10000;
        while (shadowOf(from).peekNextStartedActivity() == null && System.currentTimeMillis() < end) {
            idle(20);
        }
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " to open, got " + intent);
        }
        // Robolectric only records the intents an activity starts and launches none of them, so
        // the next screen is built here from the recorded intent, where on a device the system
        // would start it itself.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } while (System.currentTimeMillis() < end);
    }

    private static void show(String screen, Activity activity) {
        System.out.println("== " + screen + " (" + activity.getClass().getSimpleName() + ")");
        System.out.println(texts(activity.getWindow().getDecorView()));
    }

    /** The texts of the visible text views and buttons under the view, one a line. */
    private static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            if (text != null && text.length() > 0) {
                out.append("   ").append(text).append('\n');
            } else if (hint != null && hint.length() > 0) {
                out.append("   [").append(hint).append("]\n");
            }
        }
        if (view instanceof ViewGroup && !(view instanceof ListView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
