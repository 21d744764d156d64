/*
 * Shows a member's supplement catalogue in a "recommended" tab and an "all" tab, with text search,
 * category and brand pickers, a favourites filter and a cart that hands its contents to
 * VirtualGymSupplementationSecondActivity for checkout. Loading is a chain of three asynchronous
 * requests: loadLastNutritionEvaluation, then loadSupplementationCategoriesOfFoodPlan, then
 * makeAllSugestedProductsRequest. If a reply carries a status outside 200–299, the fragment
 * registers as a token observer and onTokenChange replays the pending request once a new token
 * arrives. Products are grouped in mainArray by classification and product id, and in
 * recomendedProductsNewVersion by product id. Every cart entry is keyed by the varRef counter in
 * two parallel maps, and updateCarrinhoDados recomputes the totals from them.
 */
package com.belvidex.FitnessFactory;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.StrikethroughSpan;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belvidex.FitnessFactory.lazyImages.ImageLoaderSupplementationProducts;
import com.belvidex.FitnessFactory.library.Constants;
import com.belvidex.FitnessFactory.library.CustomListViewSupplementationProductsAdapter;
import com.belvidex.FitnessFactory.library.MenuTitles;
import com.belvidex.FitnessFactory.library.RestClient;
import com.belvidex.FitnessFactory.library.tokenObserver.AccessTokenUtilities;
import com.belvidex.FitnessFactory.library.tokenObserver.Subject;
import com.belvidex.FitnessFactory.library.tokenObserver.TokenObserver;
import com.belvidex.FitnessFactory.navigationdrawer.MainActivity;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VirtualGymSupplementationActivity extends Fragment implements TokenObserver {


  /**
   * One product variant as read from the products reply. Variants of one product share product_id
   * and are kept together in one list. Most fields hold the JSON strings unchanged; the int fields
   * and produtoVendaSabor carry cart state.
   */
  public class ListViewItem {
    public String product_classification;
    public String product_id;
    public String product_sku;
    public String product_flavor;
    public String image;
    public String brand;
    public String name;
    public boolean selected;
    public String description;
    public String price;


    //0 -> not in shopping cart
    //1 -> in shopping cart
    public String shopping;
    /**
     * Quantity as decimal text. updateCarrinhoDados parses it with Integer.valueOf and checkout
     * parses it with Double.valueOf, so it must stay a whole-number string.
     */
    public String quantidade;
    /**
     * "1" marks a favourite. add2Fav and removeFromFav write the opposite value back here when the
     * server call fails.
     */
    public String favoritos;
    /**
     * Holds the varRef key of the cart entry this copy belongs to, so removerProductShoppingCart
     * can find the entry in both cart maps.
     */
    public int campoRerencia;
    public String produtoVendaSabor;
    /**
     * Reset to 0 by removerProductShoppingCart when the copy leaves the cart.
     */
    public int posicaoSabor;
    public int valorprimeiraVez;

    /**
     * New catalogue items start with quantity "1" and shopping "0". The products reply passes 0,
     * 0, 0 and "0" for the four trailing cart fields.
     */
    public ListViewItem(String category,String product_id,String product_sku,String product_flavor,String imagee, String brand,
        String name, String description,
        String price,  String favoritos, int campoRerencia, int posicaoSabor, int valorprimeiraVez ,
        String produtoVendaSabor){

      this.product_classification = category;
      this.product_id = product_id;
      this.product_sku = product_sku;
      this.product_flavor = product_flavor;
      this.image = imagee;
      this.brand = brand;
      this.name = name;
      this.description = description;
      this.price = price;
      this.quantidade ="1";
      this.shopping = "0";
      this.favoritos = favoritos;
      this.campoRerencia = campoRerencia;
      this.posicaoSabor = posicaoSabor;
      this.valorprimeiraVez=valorprimeiraVez;
      this.produtoVendaSabor = produtoVendaSabor;

    }

    /**
     * Builds the cart copy of a variant when a product is tapped. It keeps every product field but
     * sets quantity "0", shopping "1" and selected false. The variant stored in
     * selectedshoppingcart is the catalogue object itself, not one of these copies, so cart totals
     * read the original's quantity.
     */
    public ListViewItem(ListViewItem listViewItem) {
      this.product_classification = listViewItem.product_classification;
      this.product_id = listViewItem.product_id;
      this.product_sku = listViewItem.product_sku;
      this.product_flavor = listViewItem.product_flavor;
      this.image = listViewItem.image;
      this.brand = listViewItem.brand;
      this.name = listViewItem.name;
      this.selected = false;
      this.description = listViewItem.description;
      this.price = listViewItem.price;
      this.quantidade ="0";
      this.shopping = "1";
      this.favoritos = listViewItem.favoritos;
      this.campoRerencia = listViewItem.campoRerencia;
      this.posicaoSabor = listViewItem.posicaoSabor;
      this.valorprimeiraVez = listViewItem.valorprimeiraVez;
      this.produtoVendaSabor = listViewItem.produtoVendaSabor;
    }

    public void setCampoReferencia(int campoReferencia) {
      this.campoRerencia = campoReferencia;
    }

    public void setPosicaoSabor(int sabor) {
      this.posicaoSabor =sabor;
    }

    public void setValorprimeiraVez(int valor){
      this.valorprimeiraVez=valor;
    }

    public void setProdutoVendaSabor(String valor){this.produtoVendaSabor=valor;}
  }

  /**
   * Inflated layout. The item-click animation also looks up views in it.
   */
  private View rootView;
  private ListView listViewSupplementation;
  /**
   * Member number read from preferences. It is sent with every request, so it must be loaded
   * before loadLastNutritionEvaluation runs.
   */
  private String numSocio;

  /**
   * Cart rows keyed by String.valueOf(varRef), one key per tap. Each value is the list of copied
   * variants of the tapped product, and the cart list adapter shows these.
   */
  public LinkedHashMap<String,ArrayList<ListViewItem>> shoppingcart;
  /**
   * Uses the same keys as shoppingcart. Each value is the variant whose price and quantity count
   * in the totals and in checkout.
   */
  public LinkedHashMap<String,ListViewItem> selectedshoppingcart;
  /**
   * Maps a category path to the brand names offered by the brand picker. Every entry is seeded
   * with "Todas as Marcas" when the categories reply arrives, and brands are appended as products
   * are read.
   */
  public LinkedHashMap<String,ArrayList<String>> filterProducts;
  /**
   * Maps a category path to the brands of its favourite items. It only has entries for categories
   * with at least one favourite.
   */
  public LinkedHashMap<String,ArrayList<String>> filterProductsFav;
  public Button spinner_categories;
  public Button spinner_brands;
  private LinearLayout linearLayoutPesquisa;
  /**
   * Product-list screen. It is swapped with secondLL, the cart screen, by startSecondActivity.
   */
  private RelativeLayout firstLL;
  private TextView precoTotal;
  private TextView numeroDeArtigosSmall;
  /**
   * Checkout button. Its background turns green once the undiscounted total reaches 20.
   */
  private LinearLayout finalizarCompraLL;
  private LinearLayout secondLL;
  private ListView listViewSecondSupplementation;
  Menu menu;
  MenuInflater inflater;
  /**
   * True while the favourites filter is active. It is passed to every adapter.filter call.
   */
  private boolean favoritos;
  private TextView title;
  Drawable drawable;
  private TextView textViewEvaluatorString;
  private TextView precoTotalString;
  private TextView evaluator;
  private RelativeLayout relativeCarrinho;
  private TabHost tabhost;
  /**
   * Classification of the previous item in the products loop, used to detect where a new category
   * starts.
   */
  private String lastName="";
  /**
   * Favourite brands of the category currently being read. The same list object is stored in
   * filterProductsFav.
   */
  private ArrayList<String> arrayBrands = new ArrayList<>();
  /**
   * The list that the category picker indexes. It points at allRecomendedCategories,
   * allProzisCategories or allRecomendedProducts, depending on the tab and the plan type.
   */
  ArrayList<String> allCategories;
  private Button buttonDeleteField;
  /**
   * 1 when the plan type in the evaluation reply is "OLD", where recommendations are whole
   * categories. 2 otherwise, where recommendations are product ids.
   */
  Integer planType = 1;
  /**
   * Incremented on every product tap. Its string form keys both cart maps, so tapping the same
   * product twice creates two separate cart entries.
   */
  private int varRef = 0;

  /**
   * 1 for the recommended tab ("tag1"), 2 for the all tab ("tag2"). It is set by the tab listener
   * and by the categories reply.
   */
  Integer currentTab = 1;
  private String gymIdentifier;
  private LinearLayout mainLL;

  ActionBar ab;
  private TextView evaluationDate;
  /**
   * Picker display names built by filter, one per entry of allCategories and in the same order.
   * chooseCategory relies on this to map a picked index back to a category.
   */
  ArrayList<String> allCategoriesLastName;

  /**
   * Full category path of the last category picked. It is the key used for the brand maps in
   * chooseBrand.
   */
  String nomeCategoriaSelecionada;
  private EditText textViewPesquisa;
  public CustomListViewSupplementationProductsAdapter adapter;
  ArrayList<String> allRecomendedCategories;
  ArrayList<String> allRecomendedProducts;
  ArrayList<String> allProzisCategories;
  private CustomListViewSupplementationProductsAdapter secondAdapter;
  /**
   * Discount as a fraction, for example 0.15 when the reply gives 15. It is 0 when the reply has
   * no discount.
   */
  private double discount;
  private String mTitle;
  /**
   * Maps classification, then product_id, to the list of variants, in reply order. It is rebuilt
   * on every products request.
   */
  private LinkedHashMap<String, LinkedHashMap<String, ArrayList<ListViewItem>>> mainArray;
  /**
   * Maps product_id to its variants, but only for ids listed in allRecomendedProducts. It
   * therefore stays empty for plan type 1.
   */
  private LinkedHashMap<String, ArrayList<ListViewItem>> recomendedProductsNewVersion;
  /**
   * Replaced by a new dialog in each loading method. Callbacks dismiss whichever dialog is
   * current.
   */
  private ProgressDialog progressDialog;
  /**
   * Request to replay after a token refresh. 1 restarts the loading chain, 2 adds a favourite and
   * 3 removes one. It is null when nothing is pending.
   */
  private Integer requestToReload = null;
  private ListViewItem itemToReload = null;
  /**
   * When false, onCreateOptionsMenu hides the favourites item. Callers pair it with
   * invalidateOptionsMenu so the menu is rebuilt.
   */
  public boolean canInteract = true;
  private Subject mAccessTokenUtilities;

  /**
   * A status of 1 means a new token is available and the pending request is replayed. Every
   * loading method records code 1, so any of them restarts the chain from
   * loadLastNutritionEvaluation. Any other status logs the user out through MainActivity.
   */
  @Override
  public void onTokenChange(Integer status) {

    if (status.intValue() == 1) {
      if (requestToReload != null) {
        switch (requestToReload) {
          case 1:
            loadLastNutritionEvaluation();
            break;

          case 2:
            if (itemToReload != null) {
              add2Fav(itemToReload);
              itemToReload = null;
            }
            break;

          case 3:
            if (itemToReload != null) {
              removeFromFav(itemToReload);
              itemToReload = null;
            }
            break;

          default:
            break;
        }
      }
      // Cleared even for unknown codes, so a later token change does not replay the same request
      // twice.
      requestToReload = null;
    } else {
      ((MainActivity) getActivity()).logout();
    }
  }
  /**
   * Static, so it is shared by all instances. 1 means the product list is showing and 2 the cart
   * list, as set by startSecondActivity.
   */
  public static Integer currentScreen = 1;

  /**
   * importarAssets must run first, because everything below, including the request callbacks, uses
   * the views it looks up. The request started here is asynchronous, and its handlers are
   * delivered to the main thread. They therefore run after this method has added the tabs and
   * listeners.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    rootView = inflater.inflate(R.layout.supplementation_data, container, false);
    setHasOptionsMenu(true);
    ab = ((MainActivity) getActivity()).getSupportActionBar();

    SharedPreferences settings1 = getActivity().getSharedPreferences("com.virtualgym", 0);
    // Stored title. onOptionsItemSelected compares it with MenuTitles.title_Lista_Suplementacao to
    // decide whether to switch favourites on or off.
    mTitle = settings1.getString("mTitle", "Suplementação");

    shoppingcart =new LinkedHashMap<>();
    selectedshoppingcart = new LinkedHashMap<>();
    filterProducts = new LinkedHashMap<>();
    filterProductsFav = new LinkedHashMap<>();

    importarAssets(rootView);
    numSocio =settings1.getString("numSocio", "");

    //Gets last evaluation
    loadLastNutritionEvaluation();

    // A TabHost found with findViewById must be set up before any tab is added.
    tabhost.setup();

    TabHost.TabSpec spec = tabhost.newTabSpec("tag1");

    spec.setContent(R.id.tab1);
    spec.setIndicator("Recomendadas");

    tabhost.addTab(spec);

    // Text view of the first tab's indicator. The categories reply later sets it to "RECOMENDADO
    // (n)".
    title = (TextView) tabhost.getTabWidget().getChildAt(0).findViewById(android.R.id.title);

    spec = tabhost.newTabSpec("tag2");
    spec.setContent(R.id.tab2);
    spec.setIndicator("Todas");

    tabhost.addTab(spec);

    // Every switch first hides both pickers and the list. The recommended tab then shows either
    // the category picker (plan type 1) or the recommended product list directly (plan type 2).
    // The all tab points the picker at the full category list.
    tabhost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
      @Override
      public void onTabChanged(String tabId) {


        SharedPreferences settings1 = getActivity().getSharedPreferences("com.virtualgym", 0);

        spinner_categories.setVisibility(View.GONE);
        spinner_brands.setVisibility(View.GONE);
        listViewSupplementation.setVisibility(View.INVISIBLE);
        if (tabId.equals("tag1")){
          currentTab= 1;
          if(allRecomendedCategories != null && planType == 1){
            if(allRecomendedCategories.size()>0) {
              spinner_categories.setVisibility(View.VISIBLE);
            }
            evaluator.setVisibility(View.VISIBLE);
            textViewEvaluatorString.setVisibility(View.VISIBLE);
            // The picker must index the same list that filter names, so allCategories is switched
            // before filter runs.
            allCategories = allRecomendedCategories;
            if(allRecomendedCategories.size() > 0){
              evaluator.setText(settings1.getString("nickName", ""));
              textViewEvaluatorString.setText("Recomendadas por:");

            }else{
              evaluator.setText("");
              textViewEvaluatorString.setText("Sem suplementação recomendada");
            }

            filter(1,allRecomendedCategories);

          }else if (planType== 2){
            if(allRecomendedProducts.size() > 0) {
              evaluator.setText(settings1.getString("nickName", ""));
              textViewEvaluatorString.setText("Recomendadas por:");
            }else{
              evaluator.setText("");
              textViewEvaluatorString.setText("Sem suplementação recomendada");
            }


            listViewSupplementation.setVisibility(View.VISIBLE);
            addAdapterToListView(recomendedProductsNewVersion);

          }
        }

        else if (tabId.equals("tag2")){
          currentTab= 2;
          if (allCategories.size() > 0) {
            spinner_categories.setVisibility(View.VISIBLE);
          }
          if (allProzisCategories != null) {


            allCategories = allProzisCategories;
            filter(2,allProzisCategories);
            }

        }

      }
    });
    favoritos = false;

    // Sums the discounted and the undiscounted total over the selected variants. The minimum order
    // of 20 is checked against the undiscounted sum, while the discounted sum, rounded to cents,
    // is sent to checkout. Example: two of "12.50" with discount 0.1 gives 25.00 undiscounted,
    // which passes, and 22.5 to pay.
    finalizarCompraLL.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View view) {

        double precoTotalCompra = 0.00;
        double valorTotaladdCartCompra = 0.00;
        for (ListViewItem item : selectedshoppingcart.values()) {
          Double itemPriceDiscount = Double.valueOf(item.price) * (1 - discount);
          Double itemPriceNormal = Double.valueOf(item.price);
          double quantity = Double.valueOf(item.quantidade);
          precoTotalCompra += (itemPriceDiscount * quantity);
          valorTotaladdCartCompra += (itemPriceNormal * quantity);
        }
        // Rounds to cents by scaling: 22.499999 becomes 2249.9999, rounds to 2250, and ends as
        // 22.5 after the division.
        precoTotalCompra = Math.round(precoTotalCompra * 100);
        precoTotalCompra = precoTotalCompra / 100;

        if (valorTotaladdCartCompra < 20) {
          showAlertDialogMessage("Valor em carrinho insuficiente",
              "Lamentamos, mas apenas é possível efetuar encomendas superiores a 20€.");
        } else {
          // The extras below are parallel arrays filled in the iteration order of
          // selectedshoppingcart, so index i of each array describes the same cart entry.
          Intent secondSupIntent = new Intent(getActivity().getApplicationContext(),
              VirtualGymSupplementationSecondActivity.class);

          secondSupIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          secondSupIntent.putExtra("precoTotal", precoTotalCompra);
          secondSupIntent.putExtra("numeroArtigos", numeroDeArtigosSmall.getText().toString());
          secondSupIntent.putExtra("discount", discount);

          ArrayList<String> arrayPrice = new ArrayList<>();
          ArrayList<String> arrayQuantidade = new ArrayList<>();
          ArrayList<String> arrayItems = new ArrayList<>();
          ArrayList<String> arraySkus = new ArrayList<>();
          ArrayList<String> arrayFlavors = new ArrayList<>();


          for (ListViewItem item : selectedshoppingcart.values()) {
            arrayItems.add(item.name);
            arrayQuantidade.add(item.quantidade);
            arraySkus.add(item.product_sku);
            arrayFlavors.add(item.product_flavor);
            Math.round((Double.parseDouble(item.price) * Double.parseDouble(item.quantidade)) * 100);
            arrayPrice.add(item.price);

          }

          String[] items = arrayItems.toArray(new String[arrayItems.size()]);
          String[] skus = arraySkus.toArray(new String[arraySkus.size()]);
          String[] flavors = arrayFlavors.toArray(new String[arrayFlavors.size()]);
          String[] quantidades = arrayQuantidade.toArray(new String[arrayQuantidade.size()]);
          String[] prices = arrayPrice.toArray(new String[arrayPrice.size()]);


          secondSupIntent.putExtra("items", items);
          secondSupIntent.putExtra("skus", skus);
          secondSupIntent.putExtra("flavors", flavors);
          secondSupIntent.putExtra("quantidades", quantidades);
          secondSupIntent.putExtra("prices", prices);
          secondSupIntent.putExtra("gymIdentifier", gymIdentifier);

          // Request code 1 is the one onActivityResult checks for.
          startActivityForResult(secondSupIntent, 1);
        }
      }

    });


    // Enter on key-down runs the search. Returning true consumes the key, so the field does not
    // also handle it.
    textViewPesquisa.setOnKeyListener(new View.OnKeyListener() {
      @Override
      public boolean onKey(View v, int keyCode, KeyEvent event) {
        if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
            (keyCode == KeyEvent.KEYCODE_ENTER)) {
          pesquisarProdutosFuncao();
          return true;
        }
        return false;
      }
    });
    spinner_categories.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        chooseCategory();
      }


    });

    spinner_brands.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        chooseBrand();
      }
    });
    // An empty field brings back the tabs and the category picker. Any text hides the tabs,
    // pickers and list until the search actually runs.
    textViewPesquisa.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
      }
      @Override
      public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
      }
      @Override
      public void afterTextChanged(Editable editable) {

        if (textViewPesquisa.getText().toString().length() == 0) {
          buttonDeleteField.setVisibility(View.GONE);
          tabhost.setVisibility(View.VISIBLE);
          spinner_categories.setVisibility(View.VISIBLE);
          spinner_categories.setText("Selecionar uma categoria");
          listViewSupplementation.setVisibility(View.GONE);

          // With plan type 2 the recommended tab has no category picker, so the recommended list
          // is shown again directly.
          if (planType == 2 && currentTab == 1 && allRecomendedProducts.size() > 0) {
            spinner_categories.setVisibility(View.GONE);
            listViewSupplementation.setVisibility(View.VISIBLE);
            addAdapterToListView(recomendedProductsNewVersion);
          }

        } else {
          buttonDeleteField.setVisibility(View.VISIBLE);
          tabhost.setVisibility(View.GONE);
          spinner_categories.setText("Selecionar uma categoria");
          spinner_categories.setVisibility(View.GONE);
          spinner_brands.setVisibility(View.GONE);
          listViewSupplementation.setVisibility(View.GONE);

        }
      }
    });

    // setText("") fires the watcher's afterTextChanged with an empty field, and that re-shows the
    // tab host and the category picker. So the GONE settings above are not what stays on screen.
    buttonDeleteField.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        buttonDeleteField.setVisibility(View.GONE);
        tabhost.setVisibility(View.GONE);
        spinner_categories.setText("Selecionar uma categoria");
        spinner_categories.setVisibility(View.GONE);
        spinner_brands.setVisibility(View.GONE);
        listViewSupplementation.setVisibility(View.GONE);

        textViewPesquisa.setText("");

        if (planType == 2 && currentTab == 1 && allRecomendedProducts.size() > 0) {
          spinner_categories.setVisibility(View.GONE);
          listViewSupplementation.setVisibility(View.VISIBLE);
          addAdapterToListView(recomendedProductsNewVersion);
        }
      }
    });

    return rootView;
  }

  /**
   * Keeps the theme's up-indicator drawable so that startSecondActivity can put it on the action
   * bar when the cart is shown.
   */
  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    drawable = ((MainActivity) getActivity()).getDelegate().getDrawerToggleDelegate().getThemeUpIndicator();
  }

  /**
   * Matches case-insensitively on any substring of the name, brand or category. With plan type 2
   * on the recommended tab, only recommended products are searched. Otherwise mainArray is
   * searched, limited to recommended categories on tab 1. Results are keyed by product id, so each
   * matching product is one row holding its matching variants.
   */
  public void pesquisarProdutosFuncao() {

    if (textViewPesquisa.getText().toString().length() > 0) {

      // mainArray is only null before the first products request has started.
      if (mainArray == null) {
        Toast.makeText(getActivity(), "Não foram encontrados produtos para a sua pesquisa", Toast.LENGTH_LONG).show();

      } else {
        listViewSupplementation.setVisibility(View.VISIBLE);
        LinkedHashMap<String, LinkedHashMap<String, ArrayList<ListViewItem>>> mainArrayExtra = new LinkedHashMap<String, LinkedHashMap<String, ArrayList<ListViewItem>>>();
        LinkedHashMap<String, ArrayList<ListViewItem>> recomendedProductsNewVersionArrayExtra = new LinkedHashMap<String, ArrayList<ListViewItem>>();
        Activity activity = getActivity();
        dismissKeyboard(activity);

        if (planType == 2 && currentTab == 1) {

          for (Map.Entry<String, ArrayList<ListViewItem>> entry : recomendedProductsNewVersion.entrySet()) {

            String key = entry.getKey();
            ArrayList<ListViewItem> value = entry.getValue();
            ArrayList<ListViewItem> newArrayListItems = new ArrayList<>();
            for (ListViewItem item : value) {

              // For example, typing "bar" matches a variant titled "Protein Bar", whatever its
              // brand or category.
              if (item.name.toUpperCase().contains(textViewPesquisa.getText().toString().toUpperCase())|| item.product_classification.toUpperCase().contains(textViewPesquisa.getText().toString().toUpperCase())|| item.brand.toUpperCase().contains(textViewPesquisa.getText().toString().toUpperCase())) {
                newArrayListItems.add(item);
                recomendedProductsNewVersionArrayExtra.put(item.product_id, newArrayListItems);
              }

            }

          }

        } else {

          for (Map.Entry<String, LinkedHashMap<String, ArrayList<ListViewItem>>> entry : mainArray.entrySet()) {

            String key = entry.getKey();

            LinkedHashMap<String, ArrayList<ListViewItem>> value = entry.getValue();


            // On tab 1 with plan type 1, only categories in allRecomendedCategories are searched.
            // On tab 2, every category is searched.
            if (currentTab == 2 || allRecomendedCategories.contains(key)) {

              for (Map.Entry<String, ArrayList<ListViewItem>> entry2 : value.entrySet()) {

                String key2 = entry2.getKey();
                ArrayList<ListViewItem> value2 = entry2.getValue();
                LinkedHashMap<String, ArrayList<ListViewItem>> gyms = new LinkedHashMap<String, ArrayList<ListViewItem>>();

                ArrayList<ListViewItem> newArrayListItems = new ArrayList<>();
                for (ListViewItem item : value2) {
                  if (item.name.toUpperCase().contains(textViewPesquisa.getText().toString().toUpperCase()) || key.toUpperCase().contains(textViewPesquisa.getText().toString().toUpperCase()) || item.brand.toUpperCase().contains(textViewPesquisa.getText().toString().toUpperCase())) {
                    newArrayListItems.add(item);
                    gyms.put(item.product_id, newArrayListItems);
                    mainArrayExtra.put(item.product_classification, gyms);
                    // mainArray is keyed by each item's product_classification, so get(key)
                    // returns the gyms map stored just above. putAll then merges this product's
                    // matching variants into the flat result.
                    recomendedProductsNewVersionArrayExtra.putAll(mainArrayExtra.get(key));

                  }
                }

              }

            }

          }
        }


        if (recomendedProductsNewVersionArrayExtra.size() == 0) {

          Toast.makeText(getActivity(), "Não foram encontrados produtos para a sua pesquisa", Toast.LENGTH_LONG).show();
          listViewSupplementation.setVisibility(View.INVISIBLE);
        } else {
          addAdapterToListView(recomendedProductsNewVersionArrayExtra);
        }
      }


    } else {
      Toast.makeText(getActivity(), "Campo de pesquisa vazio", Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Does nothing when no view has focus, because getCurrentFocus is then null.
   */
  public void dismissKeyboard(Activity activity) {
    InputMethodManager imm =
        (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
    if (null != activity.getCurrentFocus())
      imm.hideSoftInputFromWindow(activity.getCurrentFocus()
          .getApplicationWindowToken(), 0);
  }

  /**
   * The preference key "supSecondActivity" acts as a one-shot flag. When it is present, it is
   * removed and the cart is emptied and reset to the first screen. commit writes synchronously, so
   * the flag is already gone before the screen is reset.
   */
  @Override
  public void onResume() {
    super.onResume();
    SharedPreferences settings = getActivity().getSharedPreferences("com.virtualgym", 0);
    if (settings.contains("supSecondActivity")) {
      settings.edit().remove("supSecondActivity").commit();
      selectedshoppingcart.clear();
      shoppingcart.clear();

      updateCarrinhoDados();
      firstLL.setVisibility(View.VISIBLE);
      if(textViewPesquisa.getText().toString().length()==0) {
        tabhost.setVisibility(View.VISIBLE);
      }

      else{
        tabhost.setVisibility(View.GONE);
      }

      secondLL.setVisibility(View.GONE);
      linearLayoutPesquisa.setVisibility(View.VISIBLE);
      listViewSupplementation.setVisibility(View.INVISIBLE);
      precoTotal.setText("0.0€");
      numeroDeArtigosSmall.setText("0");
      spinner_categories.setText("Selecionar uma categoria");
      spinner_brands.setText("Todas as Marcas");

    }
  }
  /**
   * A successful checkout (request code 1) empties both cart maps. The cart is then always empty,
   * so the check below returns to the product list before the totals are cleared.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 1) {
      if (resultCode == Activity.RESULT_OK) {
        shoppingcart.clear();
        selectedshoppingcart.clear();
        secondAdapter.notifyDataSetChanged();
        if (shoppingcartSize() == 0) {
          startSecondActivity(1);
        }
        updateCarrinhoDados();

      }
    }
  }

  /**
   * Looks up every view the fragment uses. The product and cart screens are found last, after
   * updateCarrinhoDados, which only needs the checkout button, the total and the count found above
   * it.
   */
  public void importarAssets(View v) {
    buttonDeleteField = (Button) v.findViewById(R.id.buttonDeleteField);
    linearLayoutPesquisa = (LinearLayout) v.findViewById(R.id.linearLayoutPesquisa);
    textViewPesquisa = (EditText) v.findViewById(R.id.textViewPesquisa);

    float density = getResources().getDisplayMetrics().density;

    Drawable img = getResources().getDrawable(R.drawable.sup_drawable_icon_search_size);
    // setCompoundDrawables needs explicit bounds. 20 dp becomes 40 px at a density of 2.0.
    img.setBounds(0, 0, Math.round(20 * density), Math.round(20 * density));
    textViewPesquisa.setCompoundDrawables(img, null, null, null);

    precoTotalString = (TextView) v.findViewById(R.id.precoTotalString);
    relativeCarrinho = (RelativeLayout) v.findViewById(R.id.carrinho);
    tabhost = (TabHost) v.findViewById(R.id.tabHost2);
    textViewEvaluatorString = (TextView) v.findViewById(R.id.textViewEvaluatorString);
    evaluationDate = (TextView) v.findViewById(R.id.textViewEvaluationDate);

    spinner_brands = (Button) v.findViewById(R.id.spinner_brands);
    spinner_categories = (Button) v.findViewById(R.id.spinner_categories);
    listViewSupplementation = (ListView) v.findViewById(R.id.supplementationListView);
    listViewSecondSupplementation = (ListView) v.findViewById(R.id.supplementationSecondListView);
    numeroDeArtigosSmall = (TextView) v.findViewById(R.id.numeroDeArtigosSmall);
    precoTotal = (TextView) v.findViewById(R.id.precoTotal);
    finalizarCompraLL = (LinearLayout) v.findViewById(R.id.finalizarCompraLL);
    mainLL = (LinearLayout) v.findViewById(R.id.mainLL);
    updateCarrinhoDados();

    // Tapping the cart hides the tabs and tries to show the cart list. If the cart is empty,
    // startSecondActivity restores the tabs.
    v.findViewById(R.id.carrinho).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        tabhost.setVisibility(View.GONE);
        startSecondActivity(0);
      }
    });
    evaluator = (TextView) v.findViewById(R.id.textViewEvaluator);
    firstLL = (RelativeLayout) v.findViewById(R.id.firstStepLinearLayout);
    secondLL = (LinearLayout) v.findViewById(R.id.secondStepLinearLayout);
  }

  /**
   * Counts cart entries, one per tap, not the sum of quantities.
   */
  public int shoppingcartSize() {
    return shoppingcart.size();
  }

  /**
   * precoTotalCompra is the undiscounted total. precoTotalCompraFull is the discounted total and
   * is only summed when there is a discount. Both are rounded to cents. The button and text are
   * dimmed below an undiscounted 20. With a discount, the total shows two lines with the first
   * struck through.
   */
  public void updateCarrinhoDados() {
    DecimalFormat df = new DecimalFormat("0.00");
    double precoTotalCompra = 0.0;
    double precoTotalCompraFull = 0.0;
    int valorNumeroart = 0;
    Double itemPriceDiscount;
    Double itemPriceNormal;
    double quantity;
    if (selectedshoppingcart.size() != 0) {
      for (ListViewItem item : selectedshoppingcart.values()) {
        itemPriceNormal = Double.valueOf(item.price);
        quantity = Double.valueOf(item.quantidade);

        // The article count is the sum of quantities, so a quantity of "2" counts as two.
        valorNumeroart += Integer.valueOf(item.quantidade);
        precoTotalCompra += (itemPriceNormal * quantity);
        if (discount != 0) {
          itemPriceDiscount = Double.valueOf(item.price) * (1 - discount);
          precoTotalCompraFull += (itemPriceDiscount * quantity);
        }
      }

    }

    precoTotalCompra = Math.round(precoTotalCompra * 100);
    precoTotalCompra = precoTotalCompra / 100;

    precoTotalCompraFull = Math.round(precoTotalCompraFull * 100);
    precoTotalCompraFull = precoTotalCompraFull / 100;

    if (precoTotalCompra < 20) {
      finalizarCompraLL.setBackgroundColor(Color.argb(100, 132, 143, 135));
    } else {

      finalizarCompraLL.setBackgroundColor(Color.rgb(19, 151, 57));

    }

    // An undiscounted total of 0 also means a discounted total of 0, so this line shows "0.0 €",
    // which is how Double converts zero to text.
    if (precoTotalCompra == 0) {
      precoTotal.setText(precoTotalCompraFull + " €");
    } else {

      if (discount == 0) {
        precoTotal.setText(precoTotalCompra + " €");
      } else {

        // Example: one item at "30" with discount 0.2 gives "30.00 €\n24.00 €".
        SpannableStringBuilder spannable = new SpannableStringBuilder(df.format(precoTotalCompra) + " €\n" + df.format(precoTotalCompraFull) + " €");

        // strike through the undiscounted price on the first line
        spannable.setSpan(new StrikethroughSpan(), 0, df.format(precoTotalCompra).length() + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        precoTotal.setText(spannable, TextView.BufferType.EDITABLE);

      }
    }

    // Half-transparent white while the order is below the minimum.
    if (precoTotalCompra < 20) {
      precoTotal.setTextColor(Color.parseColor("#80FFFFFF"));
    } else {
      precoTotal.setTextColor(Color.parseColor("#FFFFFF"));
    }

    numeroDeArtigosSmall.setText("" + valorNumeroart);

  }

  /**
   * First step of loading. It fetches the member's last food-plan evaluation and uses it to set
   * planType and the evaluator nickname, then requests that plan's categories. A success flag of 0
   * still goes on to the categories request, with plan id "0". A reply that is not JSON, or that
   * lacks the expected fields, disables the screen.
   */
  public void loadLastNutritionEvaluation() {

    progressDialog = ProgressDialog.show(getActivity(), "", "A carregar lista de suplementação...");

    RequestParams params = new RequestParams();
    params.put("numSocio", numSocio);

    SharedPreferences settings = getActivity().getSharedPreferences("com.virtualgym", 0);
    // RestClient.currentToken is set before every request, and the literal "accessToken" is used
    // when no token is stored.
    RestClient.currentToken = settings.getString("accessToken", "accessToken");
    RestClient.get("apiNutrition.php?method=getLastFoodPlanEvaluation", params,
        new AsyncHttpResponseHandler() {

          public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

            String response;
            try {
              response = new String(responseBody, "UTF-8");
            } catch (UnsupportedEncodingException e1) {
              response = "";
              e1.printStackTrace();
            }

            // This first parse only looks for a token failure. A body that is not a JSON object is
            // logged here and then fails again in the next block, which disables the screen.
            try {
              JSONObject JSONresponseTokenTest = new JSONObject(response);
              if (JSONresponseTokenTest.has("status")) {
                if (JSONresponseTokenTest.getInt("status") < 200 || JSONresponseTokenTest.getInt("status") > 299) {

                  mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                  mAccessTokenUtilities.registerObserver(VirtualGymSupplementationActivity.this);
                  requestToReload = 1;
                  ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(getActivity(), getContext(), progressDialog);
                  return;
                }
              }
            } catch (JSONException e1) {
              e1.printStackTrace();
            }

            try {
              JSONObject JSONresponse = new JSONObject(response);
              if (Integer.parseInt(JSONresponse.getString("successGetLastFoodPlanEvaluation")) == 0) {
                progressDialog.dismiss();

                loadSupplementationCategoriesOfFoodPlan("0");

              } else if (Integer.parseInt(JSONresponse.getString("successGetLastFoodPlanEvaluation")) == 1) {

                JSONArray myResultJSONArray = new JSONObject(response).getJSONArray("getLastFoodPlanEvaluation");

                String lastFoodPlanID = "0";

                // If the array has several evaluations, the id and nickname from the last one win.
                for (int i = 0; i < myResultJSONArray.length(); i++) {
                  JSONObject explrObject = myResultJSONArray.getJSONObject(i);

                  lastFoodPlanID = explrObject.getString("id");
                  evaluator.setText(explrObject.getString("nickname"));
                  SharedPreferences settings1 = getActivity().getSharedPreferences("com.virtualgym", 0);
                  SharedPreferences.Editor editor = settings1.edit();
                  // The nickname is saved so the tab listener and the products reply can show it
                  // later without this reply.
                  editor.putString("nickName", explrObject.getString("nickname"));
                  editor.commit();
                }


                JSONObject JSONresponseTypeOfPlan = new JSONObject(response);
                // Any value other than "OLD", in any letter case, selects plan type 2.
                if(JSONresponseTypeOfPlan.getString("typeOfFoodPlan").toUpperCase().equals("OLD")){
                  planType=1;
                }else{
                  planType=2;
                }

                progressDialog.dismiss();
                loadSupplementationCategoriesOfFoodPlan(lastFoodPlanID);

              }
            } catch (JSONException e) {
              // A missing field or malformed reply is treated as having no supplementation.
              // canInteract is set to false and invalidateOptionsMenu is called so the favourites
              // item disappears.
              progressDialog.dismiss();

              mainLL.setVisibility(View.INVISIBLE);
              canInteract = false;

              textViewPesquisa.setVisibility(View.GONE);

              getActivity().invalidateOptionsMenu();
              Toast.makeText(getActivity(), "Lamentamos mas ainda não lhe foi sugerida qualquer suplementação.",
                  Toast.LENGTH_LONG).show();
              linearLayoutPesquisa.setVisibility(View.GONE);
              tabhost.setVisibility(View.INVISIBLE);
              evaluator.setVisibility(View.INVISIBLE);
              textViewEvaluatorString.setVisibility(View.INVISIBLE);
              relativeCarrinho.setVisibility(View.INVISIBLE);
              precoTotal.setVisibility(View.INVISIBLE);
              precoTotalString.setVisibility(View.INVISIBLE);
              spinner_categories.setVisibility(View.GONE);
              e.printStackTrace();
            }

          }

          // "Sim" retries the whole chain. "Não" only closes the dialog and leaves the progress
          // dialog dismissed.
          @Override
          public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            progressDialog.dismiss();
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
            alertDialogBuilder.setTitle("Aviso");
            alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
            alertDialogBuilder
                .setMessage("Falhou a comunicação com o servidor.\n\nTentar novamente?")
                .setCancelable(false)
                .setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int id) {
                    loadLastNutritionEvaluation();
                  }
                })
                .setNegativeButton("Não", new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                  }
                });

            /* show alert */
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
          }

        });

  }

  /**
   * Second step of loading. It sends the plan id and planType and reads each category with its
   * flag "recomendado". "0" puts the category in the full list. "1" puts it in the recommended
   * list, but only for plan type 1. For plan type 2 the recommended product ids are read instead.
   * An empty id is sent as "0".
   */
  public void loadSupplementationCategoriesOfFoodPlan(String lastFoodPlanID) {


    progressDialog = ProgressDialog.show(getActivity(), "", "A carregar listagem das categorias de suplementação...");
     lastFoodPlanID = lastFoodPlanID.length() == 0 ? "0" : lastFoodPlanID;
    RequestParams params = new RequestParams();
    params.put("fk_idPlanoAlimentarSuplementacao", lastFoodPlanID);
    params.put("type",planType);


    SharedPreferences settings = getActivity().getSharedPreferences("com.virtualgym", 0);
    RestClient.currentToken = settings.getString("accessToken", "accessToken");
    RestClient.get("apiNutrition.php?method=getAllProzisAndRecomendedCategoriesOfPlan", params,
        new AsyncHttpResponseHandler() {

          public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

            String response;
            try {
              response = new String(responseBody, "UTF-8");
            } catch (UnsupportedEncodingException e1) {
              response = "";
              e1.printStackTrace();
            }

            try {
              JSONObject JSONresponseTokenTest = new JSONObject(response);
              if (JSONresponseTokenTest.has("status")) {
                if (JSONresponseTokenTest.getInt("status") < 200 || JSONresponseTokenTest.getInt("status") > 299) {

                  mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                  mAccessTokenUtilities.registerObserver(VirtualGymSupplementationActivity.this);
                  requestToReload = 1;
                  ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(getActivity(), getContext(), progressDialog);
                  return;
                }
              }
            } catch (JSONException e1) {
              e1.printStackTrace();
            }

            try {
              JSONArray myResultJSONArray = new JSONObject(response).getJSONArray("getSupplementationListOfPlan");

              // Fresh lists on every reply, so stale categories never mix with new ones.
              allCategories = new ArrayList<>();
              allProzisCategories = new ArrayList<>();
              allRecomendedCategories = new ArrayList<>();
              allCategoriesLastName = new ArrayList<>();

              for (int i = 0; i < myResultJSONArray.length(); i++) {
                JSONObject explrObject = myResultJSONArray.getJSONObject(i);
                try {
                  if (explrObject.getString("recomendado").equals("0")) {

                    allProzisCategories.add(explrObject.getString("suplemento"));
                    String nomeMostraLista=explrObject.getString("suplemento");
                    allCategoriesLastName.add(nomeMostraLista);

                    // Seeds the brand list with the "all brands" entry. The products loop then
                    // calls filterProducts.get on each item's category without checking for null.
                    if (!filterProducts.containsKey(nomeMostraLista)) {
                      ArrayList<String> a = new ArrayList<>();
                      a.add("Todas as Marcas");
                      filterProducts.put(nomeMostraLista, a);
                    }

                  } else if (explrObject.getString("recomendado").equals("1") && planType==1) {

                    allRecomendedCategories.add(explrObject.getString("suplemento"));
                    String nomeMostraLista=explrObject.getString("suplemento");
                    allCategoriesLastName.add(nomeMostraLista);

                    if (!filterProducts.containsKey(nomeMostraLista)) {
                         ArrayList<String> a = new ArrayList<>();
                         a.add("Todas as Marcas");
                         filterProducts.put(nomeMostraLista, a);
                       }
                  }

                    // Runs once per category, so the final tab is set by the whole list. If any
                    // recommended category exists by the end, the recommended tab is selected;
                    // otherwise the all tab is, with a "no recommendation" label.
                    if(planType==1){
                      if (allRecomendedCategories.size() > 0) {
                         allCategories = allRecomendedCategories;
                          title.setText("RECOMENDADO (" + allRecomendedCategories.size()+")");
                          tabhost.setCurrentTab(0);
                          currentTab = 1;
                        } else {

                          title.setText("RECOMENDADO (" + allRecomendedCategories.size()+")");
                          allCategories = allProzisCategories;
                          tabhost.setCurrentTab(1);
                          currentTab = 2;
                          evaluator.setText("");
                          textViewEvaluatorString.setText("Sem suplementação recomendada");

                      }
                    }

                } catch (Exception e) {
                  e.printStackTrace();
                }
              }

              // Plan type 1 builds the picker names here. Plan type 2 shows products directly and
              // builds them only when the all tab is opened.
              if (planType == 1) {
                filter(currentTab, allCategories);
              }

              // Created for both plan types, so later size checks see an empty list rather than
              // null when the plan type is 1.
              allRecomendedProducts = new ArrayList<>();

                // Plan type 2 reads product ids and points allCategories at them. The picker is
                // hidden for this tab, so the list is used for its size in the title.
                if (planType == 2) {
                    JSONArray array = new JSONObject(response).getJSONArray("getListOFRecomendations");
                    for (int i = 0; i < array.length(); i++) {
                      JSONObject obj = array.getJSONObject(i);
                      allRecomendedProducts.add(obj.getString("fk_product_id"));
                    }

                   if (allRecomendedProducts.size() > 0) {

                    allCategories = allRecomendedProducts;
                    title.setText("RECOMENDADO ("+ allRecomendedProducts.size()+")");
                    tabhost.setCurrentTab(0);
                    currentTab = 1;




                  } else {

                    title.setText("RECOMENDADO ("+ allRecomendedProducts.size()+")");
                    allCategories = allProzisCategories;
                    tabhost.setCurrentTab(1);
                    currentTab=2;

                    evaluator.setText("");
                    textViewEvaluatorString.setText("Sem suplementação recomendada");

                  }
                }

              // Dismissed before the products request, which shows its own progress dialog.
              progressDialog.dismiss();

              try {
                // Only the category names with "recomendado" equal to "0" are sent to the products
                // request.
                makeAllSugestedProductsRequest(allProzisCategories);

              } catch (Exception e) {
                e.printStackTrace();
              }
            } catch (JSONException e) {
              progressDialog.dismiss();

              mainLL.setVisibility(View.INVISIBLE);
              canInteract = false;

              textViewPesquisa.setVisibility(View.GONE);

              getActivity().invalidateOptionsMenu();

              Toast.makeText(getActivity(), "Lamentamos mas ainda não lhe foi sugerida qualquer suplementação.",
                  Toast.LENGTH_LONG).show();

              evaluator.setVisibility(View.INVISIBLE);
              linearLayoutPesquisa.setVisibility(View.GONE);
              spinner_categories.setVisibility(View.GONE);

              e.printStackTrace();
            }

          }
          // The retry restarts from loadLastNutritionEvaluation, not from this request.
          @Override
          public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            progressDialog.dismiss();
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
            alertDialogBuilder.setTitle("Aviso");
            alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
            alertDialogBuilder
                .setMessage("Falhou a comunicação com o servidor.\n\nTentar novamente?")
                .setCancelable(false)
                .setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int id) {
                    loadLastNutritionEvaluation();
                  }
                })
                .setNegativeButton("Não", new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                  }
                });

            /* show alert */
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
          }

        });

  }

  /**
   * Last step of loading. It posts the category names as {"categorias":[{"nome":...}]} and
   * receives the gym identifier, an optional discount percentage, a commission mode and the
   * product list. From these it builds mainArray, recomendedProductsNewVersion and the brand
   * lists. A null gym identifier or an empty product list disables the screen.
   */
  public void makeAllSugestedProductsRequest(ArrayList<String> categories) throws JSONException {
    progressDialog = ProgressDialog.show(getActivity(), "", "A carregar todos os produtos da categoria selecionada...");

    JSONArray myJSONArray = new JSONArray();
    JSONObject obj2;
    for (String category : categories) {
      obj2 = new JSONObject();
      obj2.put("nome", category);
      myJSONArray.put(obj2);
    }

    JSONObject obj3 = new JSONObject();
    obj3.put("categorias", myJSONArray);

    // The maps are replaced before the reply arrives, so a search during loading finds an empty
    // catalogue.
    mainArray = new LinkedHashMap<>();
    recomendedProductsNewVersion = new LinkedHashMap<>();

    StringEntity se = new StringEntity(obj3.toString(), "UTF-8");
    SharedPreferences settings = getActivity().getSharedPreferences("com.virtualgym", 0);
    RestClient.currentToken = settings.getString("accessToken", "accessToken");
    RestClient.postJson(getActivity(), Constants.BASE_URL,
        "apiProzis.php?method=getAllAvailableProzisProductsByCategory&numSocio=" + numSocio, se, new AsyncHttpResponseHandler() {

      public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

        String response;
        try {
          response = new String(responseBody, "UTF-8");
        } catch (UnsupportedEncodingException e1) {
          response = "";
          e1.printStackTrace();
        }

        try {
          JSONObject JSONresponse = new JSONObject(response);
          if (JSONresponse.has("status")) {
            if (JSONresponse.getInt("status") < 200 || JSONresponse.getInt("status") > 299) {

              mAccessTokenUtilities = AccessTokenUtilities.getInstance();
              mAccessTokenUtilities.registerObserver(VirtualGymSupplementationActivity.this);
              requestToReload = 1;
              ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(getActivity(), getContext(), progressDialog);
              return;
            }
          }
        } catch (JSONException e1) {
          e1.printStackTrace();
        }

        try {
          JSONObject JSONresponse = new JSONObject(response);

          if (Integer.parseInt(JSONresponse.getString("successGetAllAvailableProzisProducts")) == 0) {

            showAlertDialogMessage("Falha no pedido",
                "Ocorreu um erro a comunicar com o servidor.\nPor favor, tente novamente");
            progressDialog.dismiss();
            return;

          } else {

            // isNull is true both for an absent key and for JSON null. Either way the screen is
            // disabled and both category lists are emptied.
            if (JSONresponse.isNull("gymIdentifier")) {
              showAlertDialogMessage("Falha no pedido",
                  "Lamentamos mas o seu clube ainda não possui esta funcionalidade ativada.\n\nMuito em breve estrará em funcionamento.\n\nAgradecemos a sua compreensão.");

              canInteract = false;

              textViewPesquisa.setVisibility(View.GONE);

              getActivity().invalidateOptionsMenu();

              title.setText("RECOMENDADO ("+ 0+")");
              
              tabhost.setVisibility(View.GONE);
              spinner_categories.setVisibility(View.GONE);

              allRecomendedCategories.clear();
              allProzisCategories.clear();

              textViewEvaluatorString.setVisibility(View.INVISIBLE);
              evaluator.setVisibility(View.INVISIBLE);
              relativeCarrinho.setVisibility(View.INVISIBLE);
              precoTotal.setVisibility(View.INVISIBLE);
              precoTotalString.setVisibility(View.INVISIBLE);

              progressDialog.dismiss();
              return;
            }

            if (JSONresponse.has("descontoClientes")) {
              Double discountValue = JSONresponse.getDouble("descontoClientes");
              // For example, a value of 15 gives a discount of 0.15 and the title "Desconto de
              // 15%".
              discount = discountValue / 100;
              DecimalFormat df = new DecimalFormat("0");
              if (discount > 0) {
                showAlertDialogMessage("Desconto de " + df.format(discountValue) + "%",
                    "Usufrua já do nosso desconto de " + df.format(discountValue)
                        + "% em todos os produtos de suplementação.\n\nAproveite e faça já a sua encomenda.");
              }
            } else {
              discount = 0;
            }

            SharedPreferences settings1 = getActivity().getSharedPreferences("com.virtualgym", 0);
            // Stored with apply, so the write to disk happens in the background. A null or absent
            // value is stored as "0".
            if (!JSONresponse.isNull("commissionMode")) {
              settings1.edit().putString("commissionMode", JSONresponse.getString("commissionMode")).apply();
            } else {
              settings1.edit().putString("commissionMode", "0").apply();
            }

            gymIdentifier = JSONresponse.getString("gymIdentifier");

            JSONArray myResultJSONArray = new JSONObject(response).getJSONArray("getAllAvailableProzisProducts");

            for (int i = 0; i < myResultJSONArray.length(); i++) {

              JSONObject explrObject = myResultJSONArray.getJSONObject(i);

              // Every field is read with getString, so a missing key throws. The catch below is
              // empty, so the remaining items are skipped and the code continues at the plan type
              // 2 block.
              ListViewItem temp = new ListViewItem(explrObject.getString("product_classification"),
                  explrObject.getString("product_id"),
                  explrObject.getString("product_sku"),
                  explrObject.getString("product_flavor"),
                  explrObject.getString("product_image1"), explrObject.getString("product_brand"),
                  explrObject.getString("product_title"), explrObject.getString("product_description_long"),
                  explrObject.getString("product_price"), explrObject.getString("favoritos"),0,0,0,"0");


              if (allRecomendedProducts.contains(temp.product_id)) {
                if (recomendedProductsNewVersion.containsKey(temp.product_id)) {
                  ArrayList<ListViewItem> arrayListProducts = recomendedProductsNewVersion.get(temp.product_id);
                  arrayListProducts.add(temp);
                } else {
                  ArrayList<ListViewItem> listProduct = new ArrayList<>();
                  listProduct.add(temp);
                  recomendedProductsNewVersion.put(temp.product_id, listProduct);
                }
              }



              // Items are grouped by classification and then by product id, so variants of one
              // product end up in one list in reply order.
              if (mainArray.containsKey(temp.product_classification)) {

                if (mainArray.get(temp.product_classification).containsKey(temp.product_id)) {
                  ArrayList<ListViewItem> arrayListProducts = mainArray.get(temp.product_classification)
                      .get(temp.product_id);
                  arrayListProducts.add(temp);
                } else {
                  ArrayList<ListViewItem> listProduct = new ArrayList<>();
                  listProduct.add(temp);
                  mainArray.get(temp.product_classification).put(temp.product_id, listProduct);

                }
              } else {
                LinkedHashMap<String, ArrayList<ListViewItem>> gym = new LinkedHashMap<>();
                ArrayList<ListViewItem> listProduct = new ArrayList<>();
                listProduct.add(temp);
                gym.put(temp.product_id, listProduct);
                mainArray.put(temp.product_classification, gym);

              }

              // The brand list for favourites is rebuilt whenever the classification changes, and
              // takes the brand only when the item is a favourite. This relies on the reply keeping items of one
              // classification together; otherwise an earlier category's list is replaced.
              if (!lastName.equals(explrObject.getString("product_classification"))) {
                arrayBrands = new ArrayList<>();
                arrayBrands.add("Todas as Marcas");
                if (temp.favoritos.equals("1")) {
                  arrayBrands.add(explrObject.getString("product_brand"));
                }
              } else {



                if (temp.favoritos.equals("1")) {
                  if (!arrayBrands.contains(explrObject.getString("product_brand"))) {
                    arrayBrands.add(explrObject.getString("product_brand"));
                  }
                  }



              }

              // Updated after the brand check, so the next item is compared with this item's
              // classification.
              lastName = temp.product_classification;

                // Every brand is added here, favourite or not, without duplicates.
                if (!filterProducts.get(lastName).contains(temp.brand)) {
                  filterProducts.get(lastName).add(temp.brand);
                }

                // Both branches store the current arrayBrands list object when the item is a
                // favourite. Brands added to that list later in the same run of the category
                // therefore also appear under this key.
                if (!filterProductsFav.containsKey(lastName)) {
                  if (temp.favoritos.equals("1")) {
                    filterProductsFav.put(lastName, arrayBrands);
                  }
                } else {
                  if (temp.favoritos.equals("1")) {
                    filterProductsFav.put(lastName, arrayBrands);
                  }
                }
            }

            if (myResultJSONArray.length() == 0) {
              mainLL.setVisibility(View.INVISIBLE);
              canInteract = false;

              textViewPesquisa.setVisibility(View.GONE);

              getActivity().invalidateOptionsMenu();
              Toast.makeText(getActivity(), "Lamentamos mas ainda não lhe foi sugerida qualquer suplementação.",
                  Toast.LENGTH_LONG).show();
            } else {
              mainLL.setVisibility(View.VISIBLE);
            }



          }
        } catch (Exception e) {
        }


        // Also runs after a parse failure, because the catch above swallows it. For plan type 2
        // with recommendations, the recommended list replaces the category picker.
        if (planType == 2 && allRecomendedProducts.size() > 0) {
          SharedPreferences settings1 = getActivity().getSharedPreferences("com.virtualgym", 0);

          if (allRecomendedProducts.size() > 0) {

            evaluator.setText(settings1.getString("nickName", ""));
            textViewEvaluatorString.setText("Recomendadas por:");
          } else {
            evaluator.setText("");
            textViewEvaluatorString.setText("Sem suplementação recomendada");
          }

          spinner_categories.setVisibility(View.GONE);



            listViewSupplementation.setVisibility(View.VISIBLE);
            addAdapterToListView(recomendedProductsNewVersion);


          }
        progressDialog.dismiss();

      }

      @Override
      public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

        showAlertDialogMessage("Falha de Comunicação",
            "Lamentamos, houve um problema de comunicação com o servidor.\n\nPor favor, tente novamente.");
        progressDialog.dismiss();

      }
    });

  }

  /**
   * Rebuilds the picker names from category paths split on ">". Each name keeps the trimmed last
   * segment. If that segment appears more than once in allCategories, the first segment is added
   * in parentheses. For example, "A > Bars" and "B > Bars" become "Bars (A)" and "Bars (B)". Both
   * branches build the names the same way. Callers set allCategories to the same list first.
   */
  public void filter(int allRecomendedAllProzis, ArrayList<String> categories) {
    allCategoriesLastName.clear();
    String[] y;
    spinner_categories.setText("Selecionar uma categoria");
    spinner_brands.setText("");
    spinner_brands.setVisibility(View.INVISIBLE);
    if (allRecomendedAllProzis == 1) {

      for (String entry1 : categories) {
        y = entry1.split(Pattern.quote(">"));
        String nomeFinal = y[y.length - 1].trim();
        if (verificarRepetidos(nomeFinal)) {
          nomeFinal = y[y.length - 1].trim() + " (" + y[0].trim() + ")";
        }
        allCategoriesLastName.add(nomeFinal);

      }
    } else {
      for (String entry1 : categories) {
        y = entry1.split(Pattern.quote(">"));
        String nomeFinal = y[y.length - 1].trim();
        if (verificarRepetidos(nomeFinal)) {
          nomeFinal = y[y.length - 1].trim() + " (" + y[0].trim() + ")";
        }
        allCategoriesLastName.add(nomeFinal);
      }
    }
  }

  /**
   * Counts entries of allCategories whose trimmed last segment equals the word, and returns true
   * as soon as a second one is found. None or one match returns false.
   */
  public boolean verificarRepetidos(String palavra) {
    String[] y;
    int contador = 0;
    for (String entry : allCategories) {
      y = entry.split(Pattern.quote(">"));
      if (palavra.equals(y[y.length - 1].trim())) {
        if (contador == 1) {
          return true;
        }
        contador = contador + 1;
      }
    }
    return false;
  }

  /**
   * Applies the naming rule once more to the names built by filter. Names already shortened
   * contain no ">", so they come out unchanged unless they collide again. The picked index is used
   * directly in allCategories, which is in step with allCategoriesLastName because filter adds one
   * name per category in order.
   */
  public void chooseCategory() {

    ArrayList<String> nomeSpiner = new ArrayList<>();
    if (allCategoriesLastName == null) {
      return;
    }

    for (String entry : allCategoriesLastName) {
      String y[] = entry.split(Pattern.quote(">"));
      String nomeFinal = y[y.length - 1].trim();
      if (verificarRepetidos(nomeFinal)) {
        nomeFinal = y[y.length - 1].trim() + " (" + y[0].trim() + ")";
      }
      nomeSpiner.add(nomeFinal);

    }

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setTitle("Escolha uma Categoria").setItems(nomeSpiner.toArray(new CharSequence[nomeSpiner.size()]), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {

        LinkedHashMap<String, ArrayList<ListViewItem>> newone = new LinkedHashMap<>();

        // Copies the chosen category's product map into a new map, so the adapter does not hold
        // mainArray's own map.
        newone.putAll(mainArray.get(allCategories.get(which)));
        addAdapterToListView(newone);

        nomeCategoriaSelecionada = allCategories.get(which).toString();
        spinner_categories.setText(nomeSpiner.get(which));
        spinner_brands.setText("Todas as Marcas");
        listViewSupplementation.setVisibility(View.VISIBLE);
        spinner_brands.setVisibility(View.VISIBLE);

        // The brand text was set to "Todas as Marcas" just above, so the first branch always runs.
        // It filters to all brands under the current favourites state.
        if (spinner_brands.getText().toString().equals("Todas as Marcas")) {
          adapter.filter(spinner_brands.getText().toString(), favoritos);
        } else {
          adapter.filter(allCategories.get(which).toString(), favoritos);
        }
        if (adapter.getCount() == 0) {
          Toast.makeText(getActivity(), "Não possui nenhuma marca deste produto marcada como favorito", Toast.LENGTH_LONG)
              .show();
        }

      }
    });

    /* create alert dialog */
    AlertDialog alertDialog = builder.create();

    /* show dialog */
    alertDialog.show();

  }

  /**
   * Offers the favourite brands when the favourites filter is on and all brands otherwise, both
   * keyed by the full path of the last picked category. A category with no favourite item has no
   * entry in filterProductsFav.
   */
  public void chooseBrand() {
    ArrayList<String> aux;
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    if (adapter.getCount() == 0) {
      Toast.makeText(getActivity(), "Não possui nenhuma marca deste produto marcada como favorito", Toast.LENGTH_LONG)
          .show();

    } else {


      if (favoritos) {

        aux = filterProductsFav.get(nomeCategoriaSelecionada);
      } else {

        aux = filterProducts.get(nomeCategoriaSelecionada);
      }

      builder.setTitle("Escolha uma Marca").setItems(aux.toArray(new CharSequence[aux.size()]), new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int itemSelecionado) {

          spinner_brands.setText(aux.get(itemSelecionado));
          adapter.filter(spinner_brands.getText().toString(), favoritos);
        }
      });

      /* create alert dialog */
      AlertDialog alertDialog = builder.create();

      /* show dialog */
      alertDialog.show();
    }
  }

  /**
   * Keeps the menu so that startSecondActivity can show or hide the favourites item later. The
   * item is hidden while canInteract is false.
   */
  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

    MenuItem item;

    this.inflater = inflater;
    this.menu = menu;
    inflater.inflate(R.menu.supplementation_menu, menu);

    item = menu.findItem(R.id.supplementation_favoritos);

    item.setVisible(canInteract);

  }

  /**
   * Favourites can only be toggled while a product list is active: either the plan type 2
   * recommended tab or a picked category. It cannot be toggled during a text search. mTitle
   * records the mode: equal to the plain title means off, so this switches it on, and otherwise it
   * switches it off.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    switch (item.getItemId()) {
      case R.id.supplementation_favoritos:


        if ((planType == 2 && currentTab == 1) || !spinner_categories.getText().equals("Selecionar uma categoria")) {

          if(textViewPesquisa.getText().toString().length() != 0) {
            item.setIcon(R.drawable.not_favorite_bar_button);

            Toast.makeText(getActivity(), "Impossível", Toast.LENGTH_SHORT).show();

          }

          else if (mTitle.equals(MenuTitles.title_Lista_Suplementacao)) {

            item.setIcon(R.drawable.favorite_bar_button);
            mTitle = getString(R.string.title_Lista_Suplementacao_fav);

            startFavFilter();

          } else {
            item.setIcon(R.drawable.not_favorite_bar_button);
            mTitle = MenuTitles.title_Lista_Suplementacao;
            stopFavFilter();
          }

        } else {
          item.setIcon(R.drawable.not_favorite_bar_button);
          Toast.makeText(getActivity(), "Escolha uma categoria...", Toast.LENGTH_SHORT).show();
        }

        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  /**
   * Single "Ok" button whose handler only closes the dialog.
   */
  private void showAlertDialogMessage(String alertTitle, String alertMessage) {

    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
    alertDialogBuilder.setTitle(alertTitle);
    alertDialogBuilder.setMessage(alertMessage);
    alertDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int id) {
      }
    });
    alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
    AlertDialog alertDialog = alertDialogBuilder.create();
    alertDialog.show();
  }

  /**
   * Loads the image from the URL asynchronously into a dialog-only ImageView through
   * ImageLoaderSupplementationProducts.
   */
  public void showImageDialog(String url) {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

    LayoutInflater inflater = getActivity().getLayoutInflater();
    final View dialogView = inflater.inflate(R.layout.image_dialog, null);
    ImageView img = (ImageView) dialogView.findViewById(R.id.image);
    ImageLoaderSupplementationProducts imageLoader = new ImageLoaderSupplementationProducts(
        getActivity().getApplicationContext());
    imageLoader.DisplayImage(url, img);
    builder.setView(dialogView);
    AlertDialog alertDialog = builder.create();

    /* show dialog */
    alertDialog.show();
  }

  /**
   * Replaces both adapters on every call. The cart adapter is given the shoppingcart and
   * selectedshoppingcart objects themselves, so notifyDataSetChanged after any cart change
   * refreshes the cart list. The click listener adds the tapped product to the cart under a new
   * varRef key and animates its image toward the cart.
   */
  public void addAdapterToListView(LinkedHashMap<String, ArrayList<ListViewItem>> newOne) {

    adapter = new CustomListViewSupplementationProductsAdapter(getActivity(), newOne, discount);

    listViewSupplementation.setAdapter(adapter);

    secondAdapter = new CustomListViewSupplementationProductsAdapter(getActivity(),shoppingcart , selectedshoppingcart, discount);

    listViewSecondSupplementation.setAdapter(secondAdapter);
    listViewSupplementation.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

        varRef++;

        // Each row of the product adapter is the variant list of one product.
        ArrayList<ListViewItem> produtos = (ArrayList<ListViewItem>) listViewSupplementation.getAdapter().getItem(
            position);

        ImageView view2 = (ImageView) rootView.findViewById(R.id.itemImageViewProductSmall);


        ImageView view1 = (ImageView) view.findViewById(R.id.itemImageViewProduct);

        // The small overlay image reuses the drawable already loaded in the tapped row, so no
        // second image load is needed.
        view2.setImageDrawable(view1.getDrawable());

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;
        int width = rootView.getMeasuredHeight();

        int[] location = new int[2];
        view1.getLocationOnScreen(location);


        int location2[] = new int[2];
        rootView.findViewById(R.id.carrinho).getLocationOnScreen(location2);



        TranslateAnimation translate = new TranslateAnimation(
            location[0],
            rootView.findViewById(R.id.carrinho).getX() + 40,
            location[1] - 130,
            rootView.findViewById(R.id.carrinho).getY());
        // Scales from 90 times to 0 over 1200 ms while the move lasts 1000 ms. fillAfter keeps the
        // final, zero-size state after the animation ends.
        ScaleAnimation scale = new ScaleAnimation(90, 0, 90, 0);

        scale.setDuration(1200);
        translate.setDuration(1000);
        translate.setFillAfter(true);

        AnimationSet as = new AnimationSet(true);
        as.setFillAfter(true);
        as.addAnimation(scale);
        as.addAnimation(translate);
        view2.setVisibility(View.VISIBLE);
        view2.startAnimation(as);
        float aux = -1;
        ArrayList<ListViewItem> lista = new ArrayList<ListViewItem>();

        // the most expensive variant becomes the selected one
        for (int i = 0; i < produtos.size(); i++) {
          // The comparison is strict and aux starts at -1, so the first variant is always taken
          // and ties keep the earlier one. For example, prices "19.9", "24.5", "24.5" select the
          // second variant. Each new winner overwrites the same key.
          if (aux < Float.parseFloat(produtos.get(i).price)) {
            aux = Float.parseFloat(produtos.get(i).price);
            selectedshoppingcart.put(String.valueOf(varRef), produtos.get(i));
          }
          // The cart list holds copies tagged with the key, so removing any row later finds both
          // map entries.
          ListViewItem listVI = new ListViewItem(produtos.get(i));
          listVI.setCampoReferencia(varRef);
          lista.add(listVI);
        }
        shoppingcart.put(String.valueOf(varRef), lista);
        secondAdapter.notifyDataSetChanged();
        updateCarrinhoDados();

        int a =shoppingcart.size();

      }
    });
  }

  /**
   * An argument of 1 returns to the product list. Any other value shows the cart list if it has
   * entries; otherwise it shows an alert and stays on the product list. Both paths use the menu
   * stored by onCreateOptionsMenu. The title is only set on KitKat and later, where
   * java.util.Objects exists.
   */
  public void startSecondActivity(int i) {

    if (i == 1) {

      firstLL.setVisibility(View.VISIBLE);
      secondLL.setVisibility(View.GONE);
      linearLayoutPesquisa.setVisibility(View.VISIBLE);
      menu.findItem(R.id.supplementation_favoritos).setVisible(true);
      ((MainActivity) getActivity()).restore();
      currentScreen = 1;

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        Objects.requireNonNull(((MainActivity) getActivity()).getSupportActionBar()).setTitle("Suplementação");
      }
      if(textViewPesquisa.getText().toString().length() != 0) {
        tabhost.setVisibility(View.GONE);
      }

      else{
        tabhost.setVisibility(View.VISIBLE);
      }
    } else {
      if (shoppingcartSize() > 0) {
        firstLL.setVisibility(View.GONE);
        secondLL.setVisibility(View.VISIBLE);
        linearLayoutPesquisa.setVisibility(View.GONE);
        menu.findItem(R.id.supplementation_favoritos).setVisible(false);
        ab.setHomeAsUpIndicator(drawable);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
          Objects.requireNonNull(((MainActivity) getActivity()).getSupportActionBar()).setTitle("Lista de Compras");
        }
        currentScreen = 2;

      } else {

        showAlertDialogMessage("O seu carrinho encontra-se vazio.",
            "Para visualizar a sua lista de compras, adicione todos os produtos que desejar ao seu carrinho.");

        if(textViewPesquisa.getText().toString().length() != 0) {
          tabhost.setVisibility(View.GONE);
        }

        else{
          tabhost.setVisibility(View.VISIBLE);
        }
        menu.findItem(R.id.supplementation_favoritos).setVisible(true);

        ((MainActivity) getActivity()).restore();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
          Objects.requireNonNull(((MainActivity) getActivity()).getSupportActionBar()).setTitle("Suplementação");
        }
        currentScreen = 1;
      }

    }
  }

  /**
   * The product is a cart copy. Its campoRerencia is the varRef key, so both maps lose the whole
   * entry. Once the cart is empty, the product list is shown again before the totals are
   * refreshed.
   */
  public void removerProductShoppingCart(ListViewItem product) {
    shoppingcart.remove(String.valueOf(product.campoRerencia));
    selectedshoppingcart.remove(String.valueOf(product.campoRerencia));
    product.setPosicaoSabor(0);

    secondAdapter.notifyDataSetChanged();
    if (shoppingcartSize() == 0) {

      startSecondActivity(1);

    }

    updateCarrinhoDados();
  }

  /**
   * Posts the member number and product id. If the server reports failure or the call fails, the
   * item's flag is set back to "0" and the list is refreshed. On a token failure, the item and
   * code 2 are stored so onTokenChange can repeat the call.
   */
  public void add2Fav(final ListViewItem listViewItem) {

    JSONObject obj = new JSONObject();

    StringEntity se = null;

    try {
      obj.put("fk_numSocio", numSocio);
      obj.put("product_id", listViewItem.product_id);
      se = new StringEntity(obj.toString(), "UTF-8");
    } catch (Exception e) {
      e.printStackTrace();
    }

    SharedPreferences settings = getActivity().getSharedPreferences("com.virtualgym", 0);
    RestClient.currentToken = settings.getString("accessToken", "accessToken");
    RestClient.postJson(getActivity(), Constants.BASE_URL,
        "apiProzis.php?method=addProductProzisToFavorites", se, new AsyncHttpResponseHandler() {

          public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

            String response;
            try {
              response = new String(responseBody, "UTF-8");
            } catch (UnsupportedEncodingException e1) {
              response = "";
              e1.printStackTrace();
            }

            try {
              JSONObject JSONresponseTokenTest = new JSONObject(response);
              if (JSONresponseTokenTest.has("status")) {
                if (JSONresponseTokenTest.getInt("status") < 200 || JSONresponseTokenTest.getInt("status") > 299) {

                  mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                  mAccessTokenUtilities.registerObserver(VirtualGymSupplementationActivity.this);
                  requestToReload = 2;
                  itemToReload = listViewItem;
                  ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(getActivity(), getContext(), progressDialog);
                  return;
                }
              }
            } catch (JSONException e1) {
              e1.printStackTrace();
            }

            try {
              JSONObject JSONresponse = new JSONObject(response);
              if (Integer.parseInt(JSONresponse.getString("successAddProductProzisToFavorites")) == 0) {
                showAlertDialogMessage("Falha a adicionar aos Favoritos", "Não foi possível adicionar \""
                    + listViewItem.name + "\" aos favoritos \nPor favor, tente novamente.");
                listViewItem.favoritos = "0";
                adapter.notifyDataSetChanged();
              }
            } catch (JSONException e) {
              e.printStackTrace();
            }

          }

          @Override
          public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            showAlertDialogMessage("Falha a adicionar aos Favoritos",
                "Não foi possível adicionar \"" + listViewItem.name + "\" aos favoritos \nPor favor, tente novamente.");
            listViewItem.favoritos = "0";
            adapter.notifyDataSetChanged();

          }
        });
  }

  /**
   * Mirrors add2Fav. Failure sets the flag back to "1", and a token failure stores code 3 for
   * replay.
   */
  public void removeFromFav(final ListViewItem listViewItem) {

    JSONObject obj = new JSONObject();

    StringEntity se = null;

    try {
      obj.put("fk_numSocio", numSocio);
      obj.put("product_id", listViewItem.product_id);
      se = new StringEntity(obj.toString(), "UTF-8");
    } catch (Exception e) {
      e.printStackTrace();
    }
    SharedPreferences settings = getActivity().getSharedPreferences("com.virtualgym", 0);
    RestClient.currentToken = settings.getString("accessToken", "accessToken");
    RestClient.postJson(getActivity(), Constants.BASE_URL,
        "apiProzis.php?method=removeProductProzisFromFavorites", se,
        new AsyncHttpResponseHandler() {

          public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

            String response;
            try {
              response = new String(responseBody, "UTF-8");
            } catch (UnsupportedEncodingException e1) {
              response = "";
              e1.printStackTrace();
            }

            try {
              JSONObject JSONresponseTokenTest = new JSONObject(response);
              if (JSONresponseTokenTest.has("status")) {
                if (JSONresponseTokenTest.getInt("status") < 200 || JSONresponseTokenTest.getInt("status") > 299) {

                  mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                  mAccessTokenUtilities.registerObserver(VirtualGymSupplementationActivity.this);
                  requestToReload = 3;
                  itemToReload = listViewItem;
                  ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(getActivity(), getContext(), progressDialog);
                  return;
                }
              }
            } catch (JSONException e1) {
              e1.printStackTrace();
            }

            try {
              JSONObject JSONresponse = new JSONObject(response);
              if (Integer.parseInt(JSONresponse.getString("successRemoveProductProzisFromFavorites")) == 0) {
                showAlertDialogMessage("Falha ao remover dos Favoritos", "Não foi possível remover \""
                    + listViewItem.name + "\" dos favoritos \nPor favor, tente novamente.");
                listViewItem.favoritos = "1";
                adapter.notifyDataSetChanged();
              }
            } catch (JSONException e) {
              e.printStackTrace();
            }

          }

          @Override
          public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            showAlertDialogMessage("Falha ao remover dos Favoritos",
                "Não foi possível remover \"" + listViewItem.name + "\" dos favoritos \nPor favor, tente novamente.");
            listViewItem.favoritos = "1";
            adapter.notifyDataSetChanged();

          }
        });
  }

  /**
   * Re-filters by the current brand text with favourites off. An adapter must already exist, which
   * the menu handler ensures by requiring an active list.
   */
  public void stopFavFilter() {

    favoritos = false;
    adapter.filter(spinner_brands.getText().toString(), favoritos);

    adapter.notifyDataSetChanged();

  }

  /**
   * Same as stopFavFilter, but with the favourites filter on.
   */
  public void startFavFilter() {

    favoritos = true;

    adapter.filter(spinner_brands.getText().toString(), favoritos);

    adapter.notifyDataSetChanged();
  }
}
