package com.belvidex.FitnessFactory;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belvidex.FitnessFactory.library.ConstantsNew;
import com.belvidex.FitnessFactory.library.CustomSubOptionsMenuApdater;
import com.belvidex.FitnessFactory.library.ListaPlanoTreino;
import com.belvidex.FitnessFactory.library.RestClient;
import com.belvidex.FitnessFactory.library.tokenObserver.AccessTokenUtilities;
import com.belvidex.FitnessFactory.navigationdrawer.MainActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.loopj.android.http.AsyncHttpClient;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import backend.GymBackend;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Starts the backend stand-in for each test and points the app's RestClient at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static final String MEMBER_USER = "ana.silva";
    protected static final String MEMBER_PASSWORD = "treino2026";

    /** One server for the whole run, its state put back to the seed before each test. */
    protected static GymBackend backend;

    @Before
    public void startApp() throws Exception {
        if (backend == null) {
            backend = GymBackend.start();
            System.setProperty("fitnessfactory.base_url", backend.baseUrl());
        }
        backend.reset();
        // Each test is a new start of the app's process: its statics back to their start values.
        ConstantsNew.firstTimeMenu = true;
        ConstantsNew.canMediaFullScreenOpen = true;
        AccessTokenUtilities.maxRequest = 0;
        RestClient.currentToken = "";
        CustomSubOptionsMenuApdater.canCreatePlans = false;
        ListaPlanoTreino.getSingletonInstance().removeSingletonInstance();
        // Android creates the manifest's content providers at start; Robolectric waits for their first use,
        // and Picasso.get() takes its context from its provider.
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    /** Lets the test's last requests come back within the test, so that none lands in the next one. */
    @After
    public void letRequestsFinish() {
        long end = System.currentTimeMillis() + 3000;
        while (!quiet(300) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(20);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds (the stand-in's answer has arrived), for at most 10 s. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            sleep(20);
        }
        fail("condition not met in 10 s");
    }

    /** Types the user and password on the login screen and presses its connect button. */
    protected static VirtualGymLoginActivity login(String username, String password) {
        VirtualGymLoginActivity login = Robolectric.buildActivity(VirtualGymLoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.editTextUsername)).setText(username);
        ((EditText) login.findViewById(R.id.editTextPassword)).setText(password);
        login.findViewById(R.id.bt_connect).performClick();
        return login;
    }

    /** Signs the seeded member in through the login screen and opens the main screen it leads to. */
    protected static MainActivity signIn() {
        return next(login(MEMBER_USER, MEMBER_PASSWORD), MainActivity.class);
    }

    /** As a member would, lets the screen on show get its answers before the next tap. */
    protected static void settle() {
        waitFor(() -> quiet(200));
    }

    /**
     * No request of the app's client is under way (its thread posts the answer to the main looper before it ends),
     * the main looper has nothing left to run and the stand-in has answered nothing for the given time.
     */
    private static boolean quiet(long millis) {
        try {
            Field client = RestClient.class.getDeclaredField("client");
            client.setAccessible(true);
            ThreadPoolExecutor pool = (ThreadPoolExecutor) ((AsyncHttpClient) client.get(null)).getThreadPool();
            return pool.getActiveCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle() && backend.quietFor(millis);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The text of the TextView with the id under the view. */
    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    protected static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** The list's row at the position, as its adapter makes it. */
    protected static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** A text of each row, as the list's adapter binds them. */
    protected static List<String> rowTexts(RecyclerView list, int id) {
        List<String> out = new ArrayList<>();
        RecyclerView.Adapter adapter = list.getAdapter();
        if (adapter == null) {
            return out;
        }
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            out.add(((TextView) holder.itemView.findViewById(id)).getText().toString());
        }
        return out;
    }

    /** A text of each row, as the list's adapter makes them. */
    protected static List<String> rowTexts(ListView list, int id) {
        List<String> out = new ArrayList<>();
        if (list.getAdapter() == null) {
            return out;
        }
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.add(text(row(list, i), id));
        }
        return out;
    }

    /** The first view under root (root itself included) of the type whose text is the given one (any text when null). */
    protected static <T extends View> T find(View root, Class<T> type, String text) {
        if (type.isInstance(root) && (text == null || ((TextView) root).getText().toString().equals(text))) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Puts the text in the screen's EditText with the id. */
    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Opens the gym chooser and picks the gym whose shown name is given; returns the chooser. */
    protected static Button chooseGym(Activity screen, String gym) {
        Button chooser = screen.findViewById(R.id.spinner_gyms);
        waitFor(() -> chooser.getVisibility() == View.VISIBLE);
        chooser.performClick();
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        CharSequence[] items = dialog.getItems();
        for (int i = 0; i < items.length; i++) {
            if (items[i].toString().equals(gym)) {
                dialog.clickOnItem(i);
                return chooser;
            }
        }
        throw new AssertionError("no gym " + gym);
    }

    /** The last dialog shown that is not a progress dialog. */
    protected static AlertDialog latestDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof AlertDialog && !(shown.get(i) instanceof ProgressDialog)) {
                return (AlertDialog) shown.get(i);
            }
        }
        return null;
    }

    /** Waits until an alert other than the one on show now is showing, and returns it. */
    protected static AlertDialog waitForDialog() {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The first record of the list whose field, as text, equals value (a null field never does); null when none does. */
    protected static JsonObject record(JsonArray list, String field, String value) {
        for (JsonElement element : list) {
            if (matches(element.getAsJsonObject(), field, value)) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    /** The records of the list whose field, as text, equals value, in the list's order. */
    protected static List<JsonObject> records(JsonArray list, String field, String value) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement element : list) {
            if (matches(element.getAsJsonObject(), field, value)) {
                out.add(element.getAsJsonObject());
            }
        }
        return out;
    }

    /** The list's last record. */
    protected static JsonObject last(JsonArray list) {
        return list.get(list.size() - 1).getAsJsonObject();
    }

    private static boolean matches(JsonObject record, String field, String value) {
        return !record.get(field).isJsonNull() && record.get(field).getAsString().equals(value);
    }

    /** Taps the drawer's row that reads title, as a member does, and lets the main screen open its section. */
    protected static void openSection(MainActivity main, String title) {
        settle();
        tapDrawerRow(main, title);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens a screen and, before its first answer is in, the next section, as a member who does not wait: the answer
     * then comes to a screen that is gone.
     */
    protected static void leaveBeforeTheAnswer(MainActivity main, Runnable open, String next) {
        settle();
        open.run();
        main.getSupportFragmentManager().executePendingTransactions();
        tapDrawerRow(main, next);
        main.getSupportFragmentManager().executePendingTransactions();
        settle();
    }

    /**
     * Opens a screen with the session expired and, once the app has asked for a new one and before that answer is in,
     * the next section: the renewal's answer then comes to a screen that is gone. The stand-in answers nothing while
     * the test holds it.
     */
    protected static void leaveWhileTheSessionIsRenewed(MainActivity main, Runnable open, String next) {
        settle();
        backend.expireTokens();
        synchronized (backend) {
            open.run();
        }
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            if (System.currentTimeMillis() > end) {
                fail("no new session asked for");
            }
            sleep(20);
            synchronized (backend) {
                shadowOf(Looper.getMainLooper()).idle();
                if (RestClient.currentToken.isEmpty()) {
                    tapDrawerRow(main, next);
                    main.getSupportFragmentManager().executePendingTransactions();
                    break;
                }
            }
        }
        settle();
    }

    protected static void tapDrawerRow(MainActivity main, String title) {
        ListView drawer = main.findViewById(R.id.navigationDrawerList);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            if (title.equals(drawer.getAdapter().getItem(i))) {
                drawer.performItemClick(drawer.getAdapter().getView(i, null, drawer), i, i);
                return;
            }
        }
        fail("no drawer row " + title);
    }

    /**
     * Waits until the activity has started the given one (skipping what else it started, such as a permission
     * request), then opens it as the system would.
     */
    protected static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            for (Intent intent = shadowOf(from).getNextStartedActivity(); intent != null; intent = shadowOf(from).getNextStartedActivity()) {
                if (intent.getComponent() != null && expected.getName().equals(intent.getComponent().getClassName())) {
                    found[0] = intent;
                    return true;
                }
            }
            return false;
        });
        return Robolectric.buildActivity(expected, found[0]).setup().get();
    }
}
