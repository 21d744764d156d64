/*
 * Drives the shopping-list screens through the signed-in app and checks what they show for the
 * member's food plan. A test may first change the backend's data under its lock. It then signs in,
 * opens the section from the drawer and waits for the list's adapter or message before asserting,
 * because the content is only filled once the data arrives. openShoppingList also checks which
 * fragment class fills the container. assertRow builds a fresh row from the adapter and compares
 * its three texts. A second member's login covers the older plan screen, whose list sits in its
 * second tab.
 */
package com.belvidex.FitnessFactory;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.belvidex.FitnessFactory.navigationdrawer.MainActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** J19: the shopping list of the member's food plan. */
public class ShoppingListTest extends AppTestBase {

    @Test
    public void listsThePlansFoodsSummedAndSortedByShop() {
        MainActivity main = signIn();
        View list = openShoppingList(main);
        ListView foods = list.findViewById(R.id.shoppingListView);
        // The adapter is set only once the plan's foods have loaded, so reading the count before
        // this would fail.
        waitFor(() -> foods.getAdapter() != null);
        assertEquals("12-01-2026", text(list, R.id.textViewEvaluationDate));
        assertEquals("Marta Lopes", text(list, R.id.textViewEvaluator));
        // every food of the week's meals, the recipes' ingredients in the meals' shares included
        assertEquals(8, foods.getAdapter().getCount());
        // Rows 0, 3 and 7 name the shops Frutaria, Laticínios and Talho, which run in alphabetical
        // order, so these checks also pin the sort by shop.
        assertRow(foods, 0, "Banana", "180g", "Frutaria");
        assertRow(foods, 3, "Leite meio-gordo", "200ml", "Laticínios");
        assertRow(foods, 7, "Peito de frango", "300g", "Talho"); // 150 g at lunch, 150 g in Tuesday's recipe
    }

    @Test
    public void planWithoutFoodsShowsTheEmptyList() {
        synchronized (backend) {
            // The meals are emptied before sign-in so that the app loads a plan with no foods;
            // changing them afterwards could come too late for the first load.
            backend.data().add("mealPlanMeals", new com.google.gson.JsonArray());
        }
        MainActivity main = signIn();
        View list = openShoppingList(main);
        TextView message = list.findViewById(R.id.textViewDescricao);
        // The message is set when the load finishes, so an empty text means the screen is still
        // waiting.
        waitFor(() -> message.getText().length() > 0);
        assertEquals("Lamentamos, mas não exitem alimentos na sua lista de compras.", message.getText().toString());
        // With no foods the content block is hidden; a member with no plan at all is instead
        // checked through the empty layout in the next test.
        assertEquals(View.GONE, list.findViewById(R.id.content).getVisibility());
    }

    @Test
    public void memberWithoutAPlanIsToldSo() {
        synchronized (backend) {
            // Removing every food-plan evaluation leaves the member without a plan, which gives a
            // different message from the empty plan above.
            backend.data().add("foodPlanEvaluations", new com.google.gson.JsonArray());
        }
        MainActivity main = signIn();
        View list = openShoppingList(main);
        TextView message = list.findViewById(R.id.textViewDescricao);
        waitFor(() -> message.getText().length() > 0);
        assertEquals("Ainda não possui plano alimentar.\nPor favor fale com o seu treinador", message.getText().toString());
        assertEquals(View.VISIBLE, list.findViewById(R.id.linearLayoutEmpty).getVisibility());
    }

    @Test
    public void oldPlanShowsItsListInTheFoodPlansTab() {
        VirtualGymLoginActivity login = login("rui.matos", "dieta2026");
        // The login completes only after the backend answers, so this waits for the activity it
        // starts before taking it.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        MainActivity main = next(login, MainActivity.class);
        openSection(main, "Plano Alimentar");
        Fragment plan = main.getSupportFragmentManager().findFragmentById(R.id.container);
        assertEquals(VirtualGymFoodPlanOldActivity.class, plan.getClass());
        ListView products = plan.getView().findViewById(R.id.shoppingListView);
        waitFor(() -> products.getAdapter() != null);
        // In the old plan screen the products list stays hidden until its tab is chosen, even
        // though its adapter is already filled.
        assertEquals(View.GONE, products.getVisibility());

        TabHost tabs = plan.getView().findViewById(R.id.tabHostFoodPlan);
        // Tab index 1 is the shopping list; selecting it swaps which of the two layouts is
        // visible.
        tabs.getTabWidget().getChildTabViewAt(1).performClick();
        assertEquals(View.VISIBLE, products.getVisibility());
        assertEquals(View.GONE, plan.getView().findViewById(R.id.linearLayoutFoodPlan).getVisibility());
        assertEquals(3, products.getAdapter().getCount());
        View fish = products.getAdapter().getView(0, null, products);
        assertEquals("Pescada congelada", text(fish, R.id.itemTextViewName));
        assertEquals("1 kg", text(fish, R.id.itemTextViewQuantity));
        assertEquals("Peixaria", text(fish, R.id.itemTextViewLocal));
    }

    // ---------------------------------------------------------------- helpers

    private static View openShoppingList(MainActivity main) {
        openSection(main, "Lista de Compras");
        Fragment section = main.getSupportFragmentManager().findFragmentById(R.id.container);
        assertEquals(VirtualGymShoppingList.class, section.getClass());
        return section.getView();
    }

    private static void assertRow(ListView list, int position, String name, String quantity, String shop) {
        // Passing null as the convert view makes the adapter build a new row, so the check does
        // not depend on which rows are laid out on screen.
        View row = list.getAdapter().getView(position, null, list);
        assertEquals(name, text(row, R.id.itemTextViewName));
        assertEquals(quantity, text(row, R.id.itemTextViewQuantity));
        assertEquals(shop, text(row, R.id.itemTextViewLocal));
    }

}
