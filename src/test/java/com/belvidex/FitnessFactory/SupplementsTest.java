/*
 * Exercises the supplement shop end to end: choosing recommended products, checking out to a
 * pick-up point or a new address, entering contact data, and the orders and favourites that reach
 * the backend. Orders and favourites are read back as copies of the backend's data taken under its
 * lock, so assertions inspect what the app actually sent. The screens must be driven in order.
 * openShop waits for products, checkout opens the second activity and chooseMethod picks a
 * delivery method. confirm accepts the confirmation dialog and returns the contact screen, and
 * send hands that screen's result to the checkout before waiting for the stored order. useNewStore
 * switches the gym to the web store before sign-in, covering its recommendations, product search
 * and missing-address warning.
 */
package com.belvidex.FitnessFactory;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;

import com.belvidex.FitnessFactory.navigationdrawer.MainActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J20: the supplement shop (catalogue, favourites, cart, checkout) and the new store with its recommendations. */
public class SupplementsTest extends AppTestBase {

    @Test
    public void orderForAPickMePointIsStoredWithItsItemsAndHelper() {
        MainActivity main = signIn();
        View shop = openShop(main);
        ListView products = shop.findViewById(R.id.supplementationListView);
        // the member's plan recommends two products
        assertEquals(2, products.getAdapter().getCount());
        assertEquals("Marta Lopes", text(shop, R.id.textViewEvaluator));
        View whey = row(products, 0);
        assertEquals("Whey Protein Isolate 900 g", text(whey, R.id.itemTextViewName));
        assertEquals("Chocolate, Baunilha", text(whey, R.id.itemTextViewSabores));
        assertEquals("34.99 €", text(whey, R.id.itemTextViewPrice));

        // A tap on a product row puts one unit of it in the cart, so the count becomes 1 and the
        // total equals that single price.
        products.performItemClick(whey, 0, 0);
        assertEquals("1", text(shop, R.id.numeroDeArtigosSmall));
        assertEquals("34.99 €", text(shop, R.id.precoTotal));
        VirtualGymSupplementationSecondActivity checkout = checkout(main, shop);
        // The checkout's evaluator field shows the cart total followed by a line break and two
        // spaces, and the comparison is exact, so that trailing text matters.
        assertEquals("34.99 €\n  ", text(checkout, R.id.textViewEvaluator));

        // Delivery methods are picked by their position in the spinner's dialog: position 1 here,
        // position 2 for a new address in the next test.
        chooseMethod(checkout, 1); // Ponto de Recolha
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()); // the PickMe points have arrived
        // Choosing the city at position 1 narrows the places spinner to that city's points, whose
        // first entry is then chosen.
        checkout.findViewById(R.id.spinner_cidade).performClick();
        assertEquals("Lisboa", itemOfLatestDialog(0));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // Porto
        checkout.findViewById(R.id.spinner_place).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("Papelaria Central", text(checkout, R.id.spinner_place));
        assertEquals("Rua de Santa Catarina 200", text(checkout, R.id.itemPickMeLocationAddress));
        assertEquals("09:00 - 13:00", text(checkout, R.id.itemPickMe2Morning));
        assertEquals("14:00 - 19:00", text(checkout, R.id.itemPickMe2Noon));
        // Days without opening hours show three dashes, so both a closed afternoon and a closed
        // morning are checked.
        assertEquals("---", text(checkout, R.id.itemPickMeSNoon));
        assertEquals("---", text(checkout, R.id.itemPickMeDMorning));

        VirtualGymInsertEmailAndTelephone contact = confirm(checkout);
        // the gym pays commissions: the member may name the employee who helped
        Spinner helpers = contact.findViewById(R.id.spinnerProf);
        // The helpers spinner gets its adapter only once the employee list has loaded.
        waitFor(() -> helpers.getAdapter() != null);
        assertEquals(3, helpers.getAdapter().getCount());
        // Position 1 is the first employee; the leading number of the chosen entry, here 7, is
        // what the order later carries as the employee number.
        helpers.setSelection(1);
        assertEquals("7 - Rui Costa (Personal Trainer)", helpers.getSelectedItem());
        type(contact, R.id.editTextEmail, "ana.silva@mail.test");
        type(contact, R.id.editTextNIF, "245123987");
        JsonObject order = send(checkout, contact);

        // Pick-up, at spinner position 1, sends deliveryMethod 1, while a new address at position
        // 2 sends 0 in the next test, so the field is not the spinner position.
        assertEquals("1", order.get("deliveryMethod").getAsString());
        assertEquals("FFCENTRO01", order.get("gymIdentifier").getAsString());
        JsonObject point = order.getAsJsonObject("pickMeData");
        assertEquals("PM101", point.get("number").getAsString());
        assertEquals("Papelaria Central", point.get("name").getAsString());
        // A pick-up order still sends an address block, with an empty city.
        assertEquals("", order.getAsJsonObject("addressData").get("city").getAsString());
        JsonObject buyer = order.getAsJsonObject("buyerData");
        assertEquals("Ana Silva", buyer.get("name").getAsString());
        assertEquals("245123987", buyer.get("NIF").getAsString());
        assertEquals("ana.silva@mail.test", buyer.get("email").getAsString());
        // The phone number is not typed in this test, so it comes from data the app already holds
        // for the member.
        assertEquals("912345678", buyer.get("phoneNumber").getAsString());
        assertEquals("7", buyer.get("numFuncionario").getAsString());
        JsonArray items = order.getAsJsonArray("items");
        assertEquals(1, items.size());
        JsonObject item = items.get(0).getAsJsonObject();
        assertEquals("P100-CHO", item.get("productSku").getAsString());
        assertEquals("Chocolate", item.get("productFlavor").getAsString());
        assertEquals("1", item.get("productQuantity").getAsString());
        // The price is sent as a plain decimal string, without the euro sign shown on screen.
        assertEquals("34.99", item.get("productPrice").getAsString());

        // the thank-you dialog closes the checkout and tells the shop to empty its cart
        AlertDialog thanks = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Encomenda Enviada", shadowOf(thanks).getTitle().toString());
        thanks.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Running the main looper lets the work posted by the button's click finish before the
        // test checks that the checkout closes.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(checkout.isFinishing());
        // The signal to the shop goes through shared preferences rather than an activity result,
        // so the test reads the flag directly.
        assertEquals("SIM", context().getSharedPreferences("com.virtualgym", 0).getString("supSecondActivity", ""));
    }

    @Test
    public void orderForANewAddressAsksForWhatIsMissing() {
        MainActivity main = signIn();
        View shop = openShop(main);
        ListView products = shop.findViewById(R.id.supplementationListView);
        // One product must be in the cart, or there is nothing to check out.
        products.performItemClick(row(products, 0), 0, 0);
        VirtualGymSupplementationSecondActivity checkout = checkout(main, shop);

        chooseMethod(checkout, 2); // Nova morada: the saved data is cleared
        assertEquals("", text(checkout, R.id.itemNomeEditText));
        // With every address field empty, the first check to fail is the one for missing fields.
        checkout.findViewById(R.id.efectuarEncomenda).performClick();
        assertEquals("Campos por preencher", latestTitle());
        type(checkout, R.id.itemNomeEditText, "Ana Silva");
        type(checkout, R.id.itemMoradaEditText, "Rua do Almada 5");
        // A first postal-code part of three digits is rejected, while the four digits typed
        // further down pass; the two parts are later joined as 4050-123.
        type(checkout, R.id.itemCodigoPostalEditText, "405");
        type(checkout, R.id.itemCodigoPostalEditText2, "123");
        type(checkout, R.id.itemCidadeEditText, "Porto");
        checkout.findViewById(R.id.efectuarEncomenda).performClick();
        assertEquals("Código Postal Inválido", latestTitle());
        // Only the first postal-code part is retyped; the other fields keep their values.
        type(checkout, R.id.itemCodigoPostalEditText, "4050");

        VirtualGymInsertEmailAndTelephone contact = confirm(checkout);
        Spinner helpers = contact.findViewById(R.id.spinnerProf);
        waitFor(() -> helpers.getAdapter() != null);
        // no tax number saved yet: the contact screen refuses to go on
        type(contact, R.id.editTextEmail, "ana.silva@mail.test");
        // Without a tax number the contact screen shows a toast, stays open and stores no order,
        // as the next three lines check.
        confirmButton(contact).performClick();
        assertEquals(contact.getString(R.string.insert_valid_nif), ShadowToast.getTextOfLatestToast());
        assertFalse(contact.isFinishing());
        assertEquals(0, orders().size());
        type(contact, R.id.editTextNIF, "245123987");
        JsonObject order = send(checkout, contact);

        assertEquals("0", order.get("deliveryMethod").getAsString());
        JsonObject address = order.getAsJsonObject("addressData");
        assertEquals("Rua do Almada 5", address.get("addressName").getAsString());
        assertEquals("Porto", address.get("city").getAsString());
        // The two postal-code fields are joined with a hyphen, and the country is filled in
        // although no field asked for it.
        assertEquals("4050-123", address.get("postalCode").getAsString());
        assertEquals("Portugal", address.get("country").getAsString());
        assertEquals("", order.getAsJsonObject("pickMeData").get("name").getAsString());
        // No employee was chosen, so the spinner's default selection sends 0.
        assertEquals("0", order.getAsJsonObject("buyerData").get("numFuncionario").getAsString());
        // the new address is kept for the next order
        assertEquals("Rua do Almada 5", context().getSharedPreferences("com.virtualgym", 0).getString("morada", ""));
    }

    @Test
    public void favouriteAddedIsListedAsOneAndRemoved() {
        MainActivity main = signIn();
        View shop = openShop(main);
        ListView products = shop.findViewById(R.id.supplementationListView);
        // Tapping the star on the first row marks that product as a favourite; saving happens in
        // the background, hence the wait.
        row(products, 0).findViewById(R.id.itemImageViewFavoritos).performClick();
        waitFor(() -> favourites().contains("P100"));
        assertEquals(2, favourites().size()); // with the multivitamin marked before

        // only the favourites among the recommended products
        shadowOf(main).clickMenuItem(R.id.supplementation_favoritos);
        // Only one of the two recommended products is a favourite, so the filtered list has one
        // row although the member has two favourites.
        assertEquals(1, products.getAdapter().getCount());
        assertEquals("Whey Protein Isolate 900 g", text(row(products, 0), R.id.itemTextViewName));

        // the store lists it as a favourite when the shop opens again
        openSection(main, "Lista de Compras");
        shop = openShop(main);
        products = shop.findViewById(R.id.supplementationListView);
        ImageView star = row(products, 0).findViewById(R.id.itemImageViewFavoritos);
        // The drawable is compared by the resource it was created from.
        assertEquals(R.drawable.icon_star_full, shadowOf(star.getDrawable()).getCreatedFromResId());

        // A second tap on a full star removes the favourite again, leaving only the earlier one.
        star.performClick();
        waitFor(() -> !favourites().contains("P100"));
        assertEquals(1, favourites().size());
    }

    @Test
    public void oldPlanRecommendsCategoriesAndAllCategoriesCanBeBrowsed() {
        // This member has the older plan format, which recommends categories rather than single
        // products.
        VirtualGymLoginActivity login = login("rui.matos", "dieta2026");
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        MainActivity main = next(login, MainActivity.class);
        openSection(main, "Suplementação");
        View shop = main.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        ListView products = shop.findViewById(R.id.supplementationListView);
        TabHost tabs = shop.findViewById(R.id.tabHost2);
        // The latest dialog is the loading one; once it closes, categories and products are in.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("RECOMENDADO (1)", text(tabs.getTabWidget().getChildTabViewAt(0), android.R.id.title));
        assertEquals("Recomendadas por:", text(shop, R.id.textViewEvaluatorString));

        shop.findViewById(R.id.spinner_categories).performClick();
        // In the recommended tab the category spinner offers only the single recommended category.
        assertEquals(1, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("Whey", text(shop, R.id.spinner_categories));
        assertEquals(2, products.getAdapter().getCount());
        assertEquals("Gold Standard Whey 908 g", text(row(products, 1), R.id.itemTextViewName));

        // Tab 1 lists every category, where Creatina sits at position 3 and holds one product.
        tabs.getTabWidget().getChildTabViewAt(1).performClick();
        shop.findViewById(R.id.spinner_categories).performClick();
        assertEquals("Creatina", itemOfLatestDialog(3));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        assertEquals(1, products.getAdapter().getCount());
        assertEquals("Creatina Monohidratada 300 g", text(row(products, 0), R.id.itemTextViewName));
    }

    @Test
    public void newStoreOpensARecommendationsSearch() {
        // The gym settings must change before sign-in so that the supplements section opens the
        // web store.
        useNewStore("https://loja.prozis.example/ffcentro");
        MainActivity main = signIn();
        openSection(main, "Suplementação");
        Fragment store = main.getSupportFragmentManager().findFragmentById(R.id.container);
        assertEquals(VirtualGymSupplementationNewActivity.class, store.getClass());
        ShadowWebView page = shadowOf((WebView) store.getView().findViewById(R.id.webView));
        // The recommendations are held in a static list on the store fragment, and the test waits
        // until both have loaded.
        waitFor(() -> VirtualGymSupplementationNewActivity.recomendations.size() == 2);
        assertEquals("https://loja.prozis.example/ffcentro", page.getLastLoadedUrl());

        shadowOf(main).clickMenuItem(R.id.goToRecomendations);
        VirtualGymSupplementationRecommendationsActivity list = next(main, VirtualGymSupplementationRecommendationsActivity.class);
        ListView recommendations = list.findViewById(R.id.listViewRecomendations);
        assertEquals("Creatina Monohidratada 300 g", text(row(recommendations, 1), R.id.textViewValue));
        // Tapping a recommendation copies its name to the clipboard and closes the list with a
        // result.
        row(recommendations, 0).performClick();
        ClipboardManager clipboard = (ClipboardManager) context().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Whey Protein Isolate 900 g", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(list.isFinishing());

        // The list's result is delivered to the main activity by hand, which then starts the
        // product screen.
        shadowOf(main).receiveResult(list.getIntent(), shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        VirtualGymSupplementationBuyProductActivity product = next(main, VirtualGymSupplementationBuyProductActivity.class);
        assertEquals("Whey Protein Isolate 900 g", text(product, R.id.textViewProduct));
        ShadowWebView search = shadowOf((WebView) product.findViewById(R.id.webViewBuyProduct));
        waitFor(() -> search.getLastLoadedUrl() != null);
        // The search address is searchPattern with its placeholder replaced by the product name,
        // spaces encoded as plus signs.
        assertEquals("https://loja.prozis.example/ffcentro/pesquisa?q=Whey+Protein+Isolate+900+g", search.getLastLoadedUrl());
    }

    @Test
    public void newStoreWithoutAnAddressWarns() {
        // The literal text null as the store address counts as no address.
        useNewStore("null");
        MainActivity main = signIn();
        openSection(main, "Suplementação");
        View store = main.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        assertEquals(main.getString(R.string.loja_indes), String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        // Without an address the section warns, keeps the web view hidden and loads nothing into
        // it.
        assertEquals(View.GONE, store.findViewById(R.id.webView).getVisibility());
        assertNull(shadowOf((WebView) store.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    // ---------------------------------------------------------------- helpers

    private void useNewStore(String address) {
        // Changes are made under the backend's lock, as every other read and write of its data in
        // these tests is.
        synchronized (backend) {
            JsonObject type = backend.data().getAsJsonObject("gym").getAsJsonObject("supplementationType");
            // Together these three settings put the gym on the web store; searchPattern carries
            // the %%search%% placeholder that the product screen fills in.
            type.addProperty("fk_idModoComissionamentoSuplementacao", "3");
            type.addProperty("identificadorProzisNovo", address);
            type.addProperty("searchPattern", "https://loja.prozis.example/ffcentro/pesquisa?q=%%search%%");
        }
    }

    /** Opens the old shop and waits for its products. */
    private static View openShop(MainActivity main) {
        openSection(main, "Suplementação");
        Fragment shop = main.getSupportFragmentManager().findFragmentById(R.id.container);
        assertEquals(VirtualGymSupplementationActivity.class, shop.getClass());
        ListView products = shop.getView().findViewById(R.id.supplementationListView);
        // The count is checked as well as the adapter, since a set adapter alone does not show
        // that the products are in.
        waitFor(() -> products.getAdapter() != null && products.getAdapter().getCount() > 0);
        return shop.getView();
    }

    private static VirtualGymSupplementationSecondActivity checkout(MainActivity main, View shop) {
        // The finish-purchase area starts the checkout activity.
        shop.findViewById(R.id.finalizarCompraLL).performClick();
        return next(main, VirtualGymSupplementationSecondActivity.class);
    }

    private static void chooseMethod(VirtualGymSupplementationSecondActivity checkout, int method) {
        checkout.findViewById(R.id.spinner_methods).performClick();
        // The spinner opens a list dialog in this test environment, so the method is picked by
        // clicking its position there.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(method);
    }

    /** Places the order, confirms it, and opens the contact screen the confirmation leads to. */
    private static VirtualGymInsertEmailAndTelephone confirm(VirtualGymSupplementationSecondActivity checkout) {
        checkout.findViewById(R.id.efectuarEncomenda).performClick();
        // The confirmation must be the latest dialog; its positive button leads to the contact
        // screen.
        AlertDialog confirmation = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Confirmar Encomenda", shadowOf(confirmation).getTitle().toString());
        confirmation.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return next(checkout, VirtualGymInsertEmailAndTelephone.class);
    }

    /** Confirms the contact data and hands its result to the checkout; returns the order the stand-in stored. */
    private JsonObject send(VirtualGymSupplementationSecondActivity checkout, VirtualGymInsertEmailAndTelephone contact) {
        confirmButton(contact).performClick();
        assertTrue(contact.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(contact).getResultCode());
        // The contact screen's OK is delivered to the checkout by hand, with an empty intent
        // rather than the screen's own result intent.
        shadowOf(checkout).receiveResult(contact.getIntent(), Activity.RESULT_OK, new Intent());
        // The order is sent only after the result arrives, so the test waits for exactly one
        // stored order and then for the thank-you dialog.
        waitFor(() -> orders().size() == 1);
        waitFor(() -> "Encomenda Enviada".equals(latestTitle()));
        return orders().get(0).getAsJsonObject();
    }

    private JsonArray orders() {
        synchronized (backend) {
            // A deep copy taken under the lock lets assertions read the orders while the backend
            // keeps working on its own data.
            return backend.data().getAsJsonArray("prozisOrders").deepCopy();
        }
    }

    private java.util.List<String> favourites() {
        java.util.List<String> ids = new java.util.ArrayList<>();
        synchronized (backend) {
            // Only favourites of member 1024, the signed-in member, count; each one contributes
            // its product id.
            for (JsonObject favourite : records(backend.data().getAsJsonArray("prozisFavorites"), "fk_numSocio", "1024")) {
                ids.add(favourite.get("product_id").getAsString());
            }
        }
        return ids;
    }

    private static Button confirmButton(Activity activity) {
        // The confirm button is found under the content root by its type and its label text.
        return find((ViewGroup) activity.findViewById(android.R.id.content), Button.class, activity.getString(R.string.confirm));
    }

    private static String latestTitle() {
        Dialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null when no alert dialog has been shown yet, so waitFor conditions can call
        // this early.
        return dialog == null ? null : String.valueOf(shadowOf((AlertDialog) dialog).getTitle());
    }

    private static String itemOfLatestDialog(int index) {
        // Reads one choice of the latest list dialog, used to check spinner entries before
        // clicking one.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[index].toString();
    }

}
