/*
 * Robolectric tests for the food plan section, where the signed-in member decides which fragment
 * opens: the default member gets the weekly list, one member an older web-table plan, and another
 * a monthly plan with meal options. Helpers sign in, open the drawer section while asserting the
 * fragment class, pick a spinner entry and click list rows, and each test follows the UI from the
 * plan into its detail screens. The Before and After methods switch Robolectric to layout-timed
 * spinner selection for each test, so choosing a day or plan means waiting and idling the main
 * looper. One test edits the backend's evaluations under its lock before signing in.
 */
package com.belvidex.FitnessFactory;

import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;

import com.belvidex.FitnessFactory.library.Constants;
import com.belvidex.FitnessFactory.navigationdrawer.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J18: the food plan of each plan type, its meals and the nutrition of what they hold. */
public class FoodPlanTest extends AppTestBase {

    /**
     * Android tells a spinner's listener of a selection when the spinner next lays out, with the selected view in
     * place; Robolectric's spinner tells it at once unless this property is set.
     */
    @Before
    public void selectOnLayout() {
        // The property is set before each test body creates its activities, so every spinner built
        // during the test uses it.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void selectAtOnce() {
        // Clearing it returns other test classes to Robolectric's immediate spinner selection.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    @Test
    public void weeklyPlanShowsTheDaysMealsAndARecipesMacros() {
        MainActivity main = signIn();
        View plan = openFoodPlan(main, VirtualGymFoodPlanActivity.class);
        ExpandableListView meals = plan.findViewById(R.id.listViewFoodPlan);
        // The adapter is set only once the plan response arrives.
        waitFor(() -> meals.getExpandableListAdapter() != null);
        // the latest of the member's two evaluations
        assertEquals("12-01-2026", text(plan, R.id.textViewEvaluationDate));
        assertEquals("Plano de definição muscular", text(plan, R.id.textViewEvaluationDescription));
        assertEquals("Marta Lopes", text(plan, R.id.textViewEvaluator));
        assertEquals("Nutricionista: ", text(plan, R.id.cargoPlanoAlimentar));
        assertEquals("Beber pelo menos 2 litros de água por dia.", text(plan, R.id.observacoesTextView));

        // chooseDay waits for the selection and idles the looper, so the adapter below already
        // holds Monday's meals.
        chooseDay(plan, 0); // Monday
        assertEquals(2, meals.getExpandableListAdapter().getGroupCount());
        // Each group or child view is built fresh with a null convertView, so the check sees the
        // adapter's binding.
        View breakfast = meals.getExpandableListAdapter().getGroupView(0, true, null, meals);
        assertEquals("Pequeno-almoço", text(breakfast, R.id.lblListHeader));
        // 200 ml of milk (92 kcal) and one of the pancakes' two doses (274 kcal)
        assertEquals("366 KCAL", text(breakfast, R.id.lblListHeaderSumCalorias));
        View milk = meals.getExpandableListAdapter().getChildView(0, 0, false, null, meals);
        assertEquals("Leite meio-gordo", text(milk, R.id.lblListItemNome));
        assertEquals("ALIMENTO - 200ml", text(milk, R.id.lblListItemQuantidade));
        // The fourth item of the second meal is a supplement, whose label shows only its kind and
        // no amount.
        View supplement = meals.getExpandableListAdapter().getChildView(1, 3, true, null, meals);
        assertEquals("Whey Protein Isolate 900 g", text(supplement, R.id.lblListItemNome));
        assertEquals("SUPLEMENTO", text(supplement, R.id.lblListItemQuantidade));
        // A new day rebuilds the meals: Tuesday's first meal is a snack.
        chooseDay(plan, 1); // Tuesday
        assertEquals("Lanche", text(meals.getExpandableListAdapter().getGroupView(0, true, null, meals), R.id.lblListHeader));
        // Going back to Monday makes group 0, child 1 the pancakes clicked next.
        chooseDay(plan, 0);

        // the pancakes: their ingredients in the meal's share, and the macro chart of the sums
        clickChild(meals, 0, 1);
        // The details screen is started from the host activity, not from the fragment's view.
        VirtualGymFoodPlanDetailsActivity details = next(main, VirtualGymFoodPlanDetailsActivity.class);
        ListView foods = details.findViewById(R.id.listFListView);
        waitFor(() -> foods.getAdapter() != null);
        assertEquals(3, foods.getAdapter().getCount());
        View oats = foods.getAdapter().getView(0, null, foods);
        assertEquals("Flocos de aveia", text(oats, R.id.itemTextViewName));
        // Amounts are the ingredient's share in the meal, with protein and carbohydrate per row.
        assertEquals("40 g", text(oats, R.id.itemTextViewQauntidade));
        assertEquals("5.4g", text(oats, R.id.textviewItemQuantidadeProt));
        assertEquals("23.5g", text(oats, R.id.textviewItemQuantidadeHC));
        ShadowWebView chart = shadowOf((WebView) details.findViewById(R.id.chartview));
        waitFor(() -> chart.getLastLoadedUrl() != null);
        // Only the start of the query is checked, with the first value of the chart's sums at
        // 12.4.
        assertTrue(chart.getLastLoadedUrl().startsWith(Constants.URL_GERAL_CHARTS_MACRO_NUTRIENTES + "?values=12.4"));
        assertEquals("Bearer " + token(), chart.getLastAdditionalHttpHeaders().get("Authorization"));
    }

    @Test
    public void weeklyPlanLeftBeforeItsAnswerLeavesTheNextSectionOn() {
        MainActivity main = signIn();
        // Opening is wrapped in a Runnable so each helper can repeat the tap.
        Runnable open = () -> tapDrawerRow(main, "Plano Alimentar");
        // leaveBeforeTheAnswer taps into the plan and moves to Metas before the plan's reply comes
        // back; a late reply must not replace that section.
        leaveBeforeTheAnswer(main, open, "Metas");
        assertEquals(VirtualGymGoalsActivity.class, main.getSupportFragmentManager().findFragmentById(R.id.container).getClass());
        // or while the session is renewed
        leaveWhileTheSessionIsRenewed(main, open, "Metas");
        // The same holds when the move happens while the session token is being renewed.
        assertEquals(VirtualGymGoalsActivity.class, main.getSupportFragmentManager().findFragmentById(R.id.container).getClass());
    }

    @Test
    public void oldPlanShowsTheEvaluationAndTheDaysTablePage() {
        // This member has the older plan type, shown as a web table.
        MainActivity main = signInAs("rui.matos", "dieta2026");
        View plan = openFoodPlan(main, VirtualGymFoodPlanOldActivity.class);
        ShadowWebView table = shadowOf((WebView) plan.findViewById(R.id.webViewFoodPlan));
        // Earlier loads may use other URLs, so the wait looks for today's page in particular.
        waitFor(() -> table.getLastLoadedUrl() != null && table.getLastLoadedUrl().endsWith("dia_semana=" + today()));
        // The date and the description share one label, split by a newline.
        assertEquals("Avaliação:  03-11-2025\nPlano de perda de peso", text(plan, R.id.textViewEvaluationDate));
        assertEquals("Nutricionista: ", text(plan, R.id.cargoPlanoAlimentar));
        // today's page of plan 20, loaded with the member's token once it is renewed
        assertEquals(Constants.URL_NUTRITION_WEEK_FOOD_PLAN_BY_DAY_CHARTS + "?fk_idPlanoAlimentarSuplementacao=20&dia_semana="
                + today(), table.getLastLoadedUrl());
        assertEquals("Bearer " + token(), table.getLastAdditionalHttpHeaders().get("Authorization"));

        // Position 7 comes after the seven days and means the whole week, whose URL drops the day
        // parameter.
        chooseDay(plan, 7); // the whole week
        waitFor(() -> table.getLastLoadedUrl().startsWith(Constants.URL_NUTRITION_WEEK_FOOD_PLAN_CHARTS));
        assertEquals(Constants.URL_NUTRITION_WEEK_FOOD_PLAN_CHARTS + "?fk_idPlanoAlimentarSuplementacao=20", table.getLastLoadedUrl());
    }

    @Test
    public void monthlyPlanShowsMealOptionsAndAFoodsNutritionFacts() {
        // This member has a monthly plan, where the spinner lists the month's plans instead of
        // days.
        MainActivity main = signInAs("joana.reis", "mensal2026");
        View plan = openFoodPlan(main, VirtualGymFoodPlanNewActivity.class);
        ExpandableListView meals = plan.findViewById(R.id.listViewFoodPlan);
        waitFor(() -> meals.getExpandableListAdapter() != null);
        assertEquals("02-02-2026", text(plan, R.id.textViewEvaluationDate));
        assertEquals("Professor: ", text(plan, R.id.cargoPlanoAlimentar));
        Spinner plans = plan.findViewById(R.id.spinnerWeekDayOptions);
        assertEquals(2, plans.getAdapter().getCount());
        assertEquals("Dias de treino", plans.getSelectedItem());
        assertEquals(2, meals.getExpandableListAdapter().getGroupCount());
        // Each group holds the meal's name, start and end joined by slashes; dinner carries
        // placeholder words where times would go.
        assertEquals("Pequeno-almoço/08:00/09:00", meals.getExpandableListAdapter().getGroup(0));
        assertEquals("Jantar/Inicio/Fim", meals.getExpandableListAdapter().getGroup(1));
        assertEquals(2, meals.getExpandableListAdapter().getChildrenCount(0));

        // the first breakfast option: yoghurt and oats; the yoghurt's facts for its 170 g
        clickChild(meals, 0, 0);
        VirtualGymFoodPlanDetailsNewActivity option = next(main, VirtualGymFoodPlanDetailsNewActivity.class);
        assertEquals("Pequeno-almoço", text(option, R.id.textViewNomeRefeicao));
        // The label keeps two leading spaces before the times.
        assertEquals("  08:00 - 09:00", text(option, R.id.textViewHoraRefeicao));
        assertEquals("Opção 1", text(option, R.id.textViewNomeOpcao));
        ListView items = option.findViewById(R.id.listViewFoodPlanDetailsNew);
        assertEquals(2, items.getAdapter().getCount());
        clickRow(items, 0);
        VirtualGymNutritionalInformationActivity facts = next(option, VirtualGymNutritionalInformationActivity.class);
        // The facts load asynchronously, so the wait is for the calorie label to be filled.
        waitFor(() -> text(facts, R.id.textViewOverViewCal).length() > 0);
        assertEquals("Iogurte grego natural", text(facts, R.id.textViewSubTitle));
        // startsWith is used because these labels carry more text after the amount.
        assertTrue(text(facts, R.id.textViewOverViewCal).startsWith("165 kcal"));
        assertTrue(text(facts, R.id.textViewOverViewProt).startsWith("15.3 g"));
        assertEquals("170g", text(facts, R.id.radioButtonDose));
        ListView nutrients = facts.findViewById(R.id.listViewNutritionalFacts);
        assertEquals(4, nutrients.getAdapter().getCount());

        // the dinner's option holds notes: they open in the meal-details screen
        clickChild(meals, 1, 0);
        VirtualGymFoodPlanDetailsNewActivity dinner = next(main, VirtualGymFoodPlanDetailsNewActivity.class);
        ListView dinnerItems = dinner.findViewById(R.id.listViewFoodPlanDetailsNew);
        // Row 3, after the two foods and the supplement, is the notes row clicked below.
        assertEquals(4, dinnerItems.getAdapter().getCount()); // two foods, a supplement, the notes
        clickRow(dinnerItems, 3);
        VirtualGymFoodPlanDetailsActivity notes = next(dinner, VirtualGymFoodPlanDetailsActivity.class);
        assertEquals("Evitar fritos ao jantar.", text(notes, R.id.textViewObservacoes));
        assertEquals(View.VISIBLE, notes.findViewById(R.id.scrollViewObservacoes).getVisibility());

        // the other plan of the month
        plans.setSelection(1);
        waitFor(() -> meals.getExpandableListAdapter().getGroupCount() == 1);
        assertEquals("Almoço/12:30/13:30", meals.getExpandableListAdapter().getGroup(0));
    }

    @Test
    public void recipeOptionShowsIngredientsAndDoses() {
        MainActivity main = signInAs("joana.reis", "mensal2026");
        View plan = openFoodPlan(main, VirtualGymFoodPlanNewActivity.class);
        ExpandableListView meals = plan.findViewById(R.id.listViewFoodPlan);
        waitFor(() -> meals.getExpandableListAdapter() != null);
        // The second option of breakfast is the recipe, opened through its first item.
        clickChild(meals, 0, 1);
        VirtualGymFoodPlanDetailsNewActivity option = next(main, VirtualGymFoodPlanDetailsNewActivity.class);
        clickRow(option.findViewById(R.id.listViewFoodPlanDetailsNew), 0);
        VirtualGymNutritionalInformationActivity recipe = next(option, VirtualGymNutritionalInformationActivity.class);
        ListView ingredients = recipe.findViewById(R.id.listViewIngredients);
        // The ingredients adapter is set after the recipe loads.
        waitFor(() -> ingredients.getAdapter() != null);
        assertEquals("Panquecas de aveia e banana", text(recipe, R.id.textViewSubTitle));
        assertEquals(3, ingredients.getAdapter().getCount());
        assertEquals("80 g de Flocos de aveia", text(ingredients.getAdapter().getView(0, null, ingredients), R.id.textViewDesc));
        assertEquals("10m", text(recipe, R.id.textViewTempo));
        assertEquals("8m", text(recipe, R.id.textViewCozedura));
        assertEquals("2", text(recipe, R.id.textViewDoses));
        // one of two doses of a 300 g recipe: 150 g, 274 kcal
        assertEquals("150g", text(recipe, R.id.radioButtonDose));
        assertTrue(text(recipe, R.id.textViewOverViewCal).startsWith("274 kcal"));

        // an ingredient opens at once from the recipe's own data (no request), scaled to the dose
        clickRow(ingredients, 1);
        VirtualGymNutritionalInformationActivity banana = next(recipe, VirtualGymNutritionalInformationActivity.class);
        assertEquals("Banana", text(banana, R.id.textViewSubTitle));
        // One dose of banana is 60 g, and the whole recipe of two doses holds 120 g.
        assertEquals("60g", text(banana, R.id.radioButtonDose));
        assertEquals("120g", text(banana, R.id.radioButtonTotal));
    }

    @Test
    public void memberWithoutAnEvaluationIsWarned() {
        synchronized (backend) {
            // Index 1 is removed before index 0, so the second removal still finds its element;
            // both evaluations are gone before sign-in.
            backend.data().getAsJsonArray("foodPlanEvaluations").remove(1);
            backend.data().getAsJsonArray("foodPlanEvaluations").remove(0);
        }
        MainActivity main = signIn();
        View plan = openFoodPlan(main, VirtualGymFoodPlanActivity.class);
        // The expected text comes from the app's resources, and String.valueOf guards against a
        // dialog with no message.
        String warning = main.getString(R.string.last_nutrition_plan_error_dialog_message);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && warning.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        // With no evaluation the evaluator label stays empty.
        assertEquals("", text(plan, R.id.textViewEvaluator));
    }

    // ---------------------------------------------------------------- helpers

    private static MainActivity signInAs(String username, String password) {
        VirtualGymLoginActivity login = login(username, password);
        // Login starts the main activity asynchronously, so the wait ensures next finds it.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        return next(login, MainActivity.class);
    }

    private static View openFoodPlan(MainActivity main, Class<? extends Fragment> expected) {
        openSection(main, "Plano Alimentar");
        // The fragment in the container is the opened section, and its class shows which plan type
        // the member got.
        Fragment section = main.getSupportFragmentManager().findFragmentById(R.id.container);
        assertEquals(expected, section.getClass());
        return section.getView();
    }

    private static void chooseDay(View plan, int position) {
        Spinner days = plan.findViewById(R.id.spinnerWeekDayOptions);
        days.setSelection(position);
        // With layout-timed selection the position changes only after layout; the idle then runs
        // whatever the selection listener posted.
        waitFor(() -> days.getSelectedItemPosition() == position);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static void clickChild(ExpandableListView list, int group, int child) {
        // ExpandableListView clicks take flat list positions, so the group and child pair is
        // packed, then turned into one.
        int position = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        list.performItemClick(list.getExpandableListAdapter().getChildView(group, child, false, null, list), position, 0);
    }

    private static void clickRow(ListView list, int position) {
        // The row's position is also passed as its id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** Today as the plan's weekday number: 0 Monday .. 6 Sunday. */
    private static String today() {
        // DAY_OF_WEEK gives Sunday 1 up to Saturday 7; adding 5 and taking mod 7 turns Monday 2
        // into 0, Sunday 1 into 6 and Saturday 7 into 5.
        return String.valueOf((Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7);
    }

    private static String token() {
        // Reads the token from the same preferences the app saves it to, with "" when none is
        // stored.
        return context().getSharedPreferences("com.virtualgym", 0).getString("accessToken", "");
    }

}
