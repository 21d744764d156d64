/*
 * Shows nutrition details for a recipe or a single food in two tabs, one for cooking (ingredients,
 * times, preparation) and one for eating (macro overview and a nutrient table). The data arrives
 * either as a JSON string in the launching intent or from the server through getMealInformation,
 * and both routes end in readJson, which fills the meal lists and the recipe fields and then calls
 * configLayout to populate the views. Each ingredient row starts a new instance of this same
 * activity, carrying that ingredient's own JSON so that the new screen skips the network request.
 * When the server reports a non-2xx status, the activity registers for a token refresh, and
 * onTokenChange either repeats the request or ends the session. correctLayout runs after every
 * change in content height and grows a filler view so the page fills the screen.
 */
package com.belvidex.FitnessFactory;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belvidex.FitnessFactory.lazyImages.ImageLoaderRecipeDetails;
import com.belvidex.FitnessFactory.library.ConstantsNew;
import com.belvidex.FitnessFactory.library.ListaPlanoTreino;
import com.belvidex.FitnessFactory.library.Meal;
import com.belvidex.FitnessFactory.library.RestClient;
import com.belvidex.FitnessFactory.library.tokenObserver.AccessTokenUtilities;
import com.belvidex.FitnessFactory.library.tokenObserver.Subject;
import com.belvidex.FitnessFactory.library.tokenObserver.TokenObserver;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements AsyncImageDisplay so that ImageLoaderRecipeDetails can hand the downloaded recipe
 * image file back through displayImage. Implements TokenObserver so that the result of
 * regenerating the access token arrives in onTokenChange.
 */
public class VirtualGymNutritionalInformationActivity extends AppCompatActivity
        implements ImageLoaderRecipeDetails.AsyncImageDisplay, TokenObserver {


    /**
     * Strings
     */
    private static final String TAB_1_TAG = "COZINHAR";
    /**
     * The tab tags also serve as the visible label text, because getTabIndicator writes the title
     * passed to it into the tab's TextView.
     */
    private static final String TAB_2_TAG = "COMER";

    /**
     * Each of these strings stays null until an intent extra or a key in the JSON sets it. Later
     * code branches on that null: fk_idReceitas being null means a single food with no cooking
     * tab, and json being non-null means the data came from the intent rather than from the
     * server.
     */
    private String fk_idAlimentos = null,
    /**
     * Se nulo utilizar apenas fk_idAlimentos
     */
    fk_idReceitas = null,
    idOpcoesRefeicoes = null, nomeRefeicao = null, nomeOpcao = null,
    /**
     * Informação a partir da receita
     */
    nomeAlimento = null, nomeReceita = null, json = null,
    /**
     * Informação da couzedura da receita
     */
    preparation = null, preparationTime = null, doses = null, dosesToEat = null,
    /**
     * Informação associada à quantidade orginal de uma receita
     */
    recipeTotal = null,
    /**
     * Tempo de cozedura da receita
     */
    cookingTime = null,
    /**
     * Informação sobre como consumir a receita
     */
    doseInformation = null;

    /**
     * Indicar se deve ou não apresentar a imagem da receita
     */
    private boolean imagemExiste = true;


    /**
     * Created in getMealInformation, dismissed in both response callbacks, and also handed to the
     * token regeneration call when the status check fails.
     */
    ProgressDialog progressDialog;

    public static int pos;

    /**
     * Identificador da imagem da receita
     */
    private Integer idImagem;

    /**
     * Definir a vista para receitas e alimentos
     */
    LinearLayout linearLayoutPreparation, linearLayoutPreparationTitle, eat, prepare, linearLayoutIngredientsTableTitle,
            linearLayoutNutritionOverviewRow3, linearLayoutNutritionOverviewRow4, linearLayoutMain;

    /**
     * Vista para preparar ou comer
     */
    ScrollView scrollView;

    /**
     * Manipular o tamanho da vista
     */
    View TabWidget, viewCorrectLayout;

    /**
     * Manipular elementos da vista
     */
    TextView textViewCozedura, textViewTempo, textViewDoses, textViewPreparation, textViewDosesToEat, textViewDosesToEatGrams,
            textViewOverViewCal, textViewOverViewProt, textViewOverViewCarb, textViewOverViewLip, textViewDosesTotalGrams,
            textViewDosesTotal, textViewSubTitle;

    /**
     * Permitir efetuar ações sobre o elemento da vista
     */
    ImageView imageViewDoseTotal, imageViewRecipe, imageViewShowImage, imageViewInfo;

    /**
     * Apresentar uma lista de ingredientes
     */
    ListView listViewIngredients;

    /**
     * Apresentar uma lista de valores nutricionais
     */
    ListView listViewNutritionalFacts;

    /**
     * Ferramenta apenas disponível no eat para modificar a informação a apresentar
     */
    RadioGroup radioButtonReference;
    /**
     * Selects which value column the nutrient table shows. The group listener maps the 100g button
     * to adapter type 0, the total button to type 1 and the dose button to type 2.
     */
    RadioButton radioButton100g, radioButtonDose, radioButtonTotal;

    /**
     * Alimentos/ingredientes obtidos
     */
    private ArrayList<Meal> meals = new ArrayList<>();

    /**
     * Outros valores associados à receita
     */
    private ArrayList<Meal.NutritionInfo> nutritionInfos = new ArrayList<>();

    /**
     * Assigned only when a response carries a status outside 200–299, at the moment this activity
     * registers itself as an observer of the token singleton.
     */
    private Subject mAccessTokenUtilities = null;

    /**
     * Associar variáveis com o layout
     */
    public void importAssests() {
        // Must run after setContentView, because findViewById searches the inflated layout.
        // configManualDimensions, configTabs and every later configuration method dereference
        // these fields.
        this.listViewIngredients = (ListView) findViewById(R.id.listViewIngredients);
        this.listViewNutritionalFacts = (ListView) findViewById(R.id.listViewNutritionalFacts);
        this.linearLayoutIngredientsTableTitle = (LinearLayout) findViewById(R.id.linearLayoutIngredientsTableTitle);
        this.linearLayoutPreparationTitle = (LinearLayout) findViewById(R.id.linearLayoutPreparationTitle);
        this.linearLayoutPreparation = (LinearLayout) findViewById(R.id.linearLayoutPreparation);
        this.linearLayoutMain = (LinearLayout) findViewById(R.id.linearLayoutMain);
        this.linearLayoutNutritionOverviewRow3 = (LinearLayout) findViewById(R.id.linearLayoutNutritionOverviewRow3);
        this.linearLayoutNutritionOverviewRow4 = (LinearLayout) findViewById(R.id.linearLayoutNutritionOverviewRow4);

        this.textViewSubTitle = (TextView) findViewById(R.id.textViewSubTitle);
        this.prepare = (LinearLayout) findViewById(R.id.prepare);
        this.eat = (LinearLayout) findViewById(R.id.eat);
        this.textViewDoses = (TextView) findViewById(R.id.textViewDoses);
        this.textViewTempo = (TextView) findViewById(R.id.textViewTempo);
        this.textViewCozedura = (TextView) findViewById(R.id.textViewCozedura);
        this.textViewDosesTotalGrams = (TextView) findViewById(R.id.textViewDosesTotalGrams);
        this.textViewDosesTotal = (TextView) findViewById(R.id.textViewDosesTotal);
        this.textViewPreparation = (TextView) findViewById(R.id.textViewPreparation);
        this.textViewOverViewProt = (TextView) findViewById(R.id.textViewOverViewProt);
        this.textViewOverViewCarb = (TextView) findViewById(R.id.textViewOverViewCarb);
        this.textViewOverViewLip = (TextView) findViewById(R.id.textViewOverViewLip);
        this.textViewOverViewCal = (TextView) findViewById(R.id.textViewOverViewCal);
        this.textViewDosesToEat = (TextView) findViewById(R.id.textViewDosesToEat);
        this.textViewDosesToEatGrams = (TextView) findViewById(R.id.textViewDosesToEatGrams);

        this.imageViewRecipe = (ImageView) findViewById(R.id.imageViewRecipe);
        this.imageViewShowImage = (ImageView) findViewById(R.id.imageViewShowImage);
        this.imageViewDoseTotal = (ImageView) findViewById(R.id.imageViewDoseTotal);
        this.imageViewInfo = (ImageView) findViewById(R.id.imageViewInfo);
        this.viewCorrectLayout = findViewById(R.id.viewCorrectLayout);

        this.radioButtonReference = (RadioGroup) findViewById(R.id.radioButtonReference);
        this.radioButton100g = (RadioButton) findViewById(R.id.radioButton100g);
        this.radioButtonDose = (RadioButton) findViewById(R.id.radioButtonDose);
        this.radioButtonTotal = (RadioButton) findViewById(R.id.radioButtonTotal);

        // Keeps the tab strip as a plain View so that configManualDimensions can set its height.
        // configTabs looks the same view up again as a TabWidget to style it.
        this.TabWidget = findViewById(android.R.id.tabs);
        this.scrollView = (ScrollView) findViewById(R.id.scrollView);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The portrait lock is requested before the layout is set. Tablets, flagged through
        // ConstantsNew.tablet, keep whatever orientation the system allows.
        if (!ConstantsNew.tablet) {
            //Estabelecer modo vertical para o smartphone
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.nutricional_information);

        // importAssests has to come before configManualDimensions, which resizes textViewSubTitle,
        // imageViewRecipe and the tab strip through the fields bound here.
        importAssests();

        //Para estabelecer dimensões manuais em função do ecrã
        configManualDimensions();

        //Obter o tamanho do ecrã
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;

        //Obter informação para receita ou alimento
        Bundle extras = getIntent().getExtras();
        // Optional keys are read behind containsKey, so an absent key leaves its field null. The
        // three meal-option keys are read unconditionally, and Bundle.getString returns null for
        // any of them that is missing.
        if (extras != null) {
            if (extras.containsKey("fk_idAlimentos"))
                this.fk_idAlimentos = extras.getString("fk_idAlimentos");
            if (extras.containsKey("fk_idReceitas"))
                this.fk_idReceitas = extras.getString("fk_idReceitas");
            this.idOpcoesRefeicoes = extras.getString("idOpcoesRefeicoes");
            this.nomeRefeicao = extras.getString("nomeRefeicao");
            this.nomeOpcao = extras.getString("nomeOpcao");

            if (extras.containsKey("nomeAlimento"))
                this.nomeAlimento = extras.getString("nomeAlimento");
            if (extras.containsKey("nomeReceita"))
                this.nomeReceita = extras.getString("nomeReceita");
            if (extras.containsKey("json"))
                this.json = extras.getString("json");
            if (extras.containsKey("doses"))
                this.doses = extras.getString("doses");
            if (extras.containsKey("dosesToEat"))
                this.dosesToEat = extras.getString("dosesToEat");

        }

        //Modificar as tabs
        configTabs();

        // configTabs has already run here, using fk_idReceitas from the extras to decide whether
        // to hide the tabs. With no json extra the data is fetched from the server. Otherwise the
        // string is parsed locally, and a JSONException is only printed, which leaves the views
        // unfilled.
        if (json == null) {
            //Receitas ou alimentos da ementa com json igual a null
            //Receitas possuem fk_idAlimentos nulos
            getMealInformation();
        } else {
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(json);
                readJson(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Enables the up arrow, which onOptionsItemSelected handles by finishing. The title that
        // follows is the part of nomeRefeicao before the first "/", so "Lunch/Option 2" becomes
        // "Lunch".
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //Modificar o nome para essa informação primeiro
        getSupportActionBar().setTitle(this.nomeRefeicao.split("/")[0]);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only the home/up item is handled: it closes this screen and returns to the previous
        // activity on the back stack. Every item is still passed on to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the two tabs: TAB_1_TAG shows the "prepare" layout and TAB_2_TAG shows the "eat"
     * layout, each with an inflated icon-and-label indicator.
     */
    public void configTabs() {

        TabHost tabHost = (TabHost) findViewById(R.id.tabHost);
        // setup() is required before addTab when the TabHost comes from findViewById rather than
        // from a TabActivity, because it binds the tab strip and the content frame.
        tabHost.setup();
        TabHost.TabSpec spec1 = tabHost.newTabSpec(TAB_1_TAG);
        spec1.setContent(R.id.prepare);
        spec1.setIndicator(getTabIndicator(getApplicationContext(), TAB_1_TAG, R.drawable.icon_cook));
        tabHost.addTab(spec1);

        TabHost.TabSpec spec3 = tabHost.newTabSpec(TAB_2_TAG);
        spec3.setContent(R.id.eat);
        spec3.setIndicator(getTabIndicator(getApplicationContext(), TAB_2_TAG, R.drawable.icon_eat));
        tabHost.addTab(spec3);


        //Estilizar o botões tabs
        final TabWidget tw = (TabWidget) findViewById(android.R.id.tabs);
        // Indexes 0 and 1 are the two tabs added just above.
        final View tab1 = tw.getChildAt(0);
        final View tab2 = tw.getChildAt(1);

        tab1.setBackgroundResource(R.drawable.selector_tab_host_2);
        tab2.setBackgroundResource(R.drawable.selector_tab_host_2);

        // Gives every tab the same selector background and 5dp horizontal margins. The first-tab
        // and last-tab checks set the same values as the general case.
        final int count = tw.getChildCount();
        for (int i = 0; i < count; i++) {
            final View v = tw.getChildAt(i);
            v.setBackgroundResource(R.drawable.selector_tab_host_2);

            final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) v.getLayoutParams();

            params.setMargins(dp2px(5), 0, dp2px(5), 0);
            if (i == 0) params.setMargins(dp2px(5), 0, dp2px(5), 0);
            if (i == count - 1) params.setMargins(dp2px(5), 0, dp2px(5), 0);
        }
        // Re-lays out the strip so that the margins changed on the existing LayoutParams take
        // effect.
        tw.requestLayout();

        // A food without a recipe id has nothing to cook, so the eat tab is selected and the whole
        // tab strip is removed from the layout.
        if (this.fk_idReceitas == null) {
            //Mudar para o comer, não é possivel cozinhar um alimento
            tabHost.setCurrentTab(1);

            //Esconder o tabs
            findViewById(android.R.id.tabs).setVisibility(View.GONE);
        }


        // Switching tabs changes the height of the visible content, so correctLayout recomputes
        // the filler below it.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                correctLayout();
            }
        });

    }

    /**
     * Modificar a estrutura da tab
     */
    private View getTabIndicator(Context context, String title, int icon) {
        // Inflated with a null parent. TabHost applies its own layout params when it attaches this
        // view as the indicator.
        View view = LayoutInflater.from(context).inflate(R.layout.nutrition_tab_layout, null);
        ImageView iv = (ImageView) view.findViewById(R.id.imageView);
        iv.setImageResource(icon);
        TextView tv = (TextView) view.findViewById(R.id.textView);
        tv.setText(title);
        return view;
    }

    /**
     * Estabelecer manualmente determinadas dimensões do layout em função da altura do ecrã
     */
    public void configManualDimensions() {
        //O TextSubTitle deve possuir 6 % height do display
        int height = getScreenHeight();

        // Sizes are fractions of the screen height in pixels, computed with integer arithmetic. On
        // a 1920 px screen: subtitle 1920*6/100 = 115 px, recipe image 576 px, tab strip 96 px.
        this.textViewSubTitle.setHeight(height * 6 / 100);

        //Apresentar a associação alimento/receita ocupando 30% do height display
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) this.imageViewRecipe.getLayoutParams();
        layoutParams.height = height * 30 / 100;
        this.imageViewRecipe.setLayoutParams(layoutParams);

        LinearLayout.LayoutParams layoutParams2 = (LinearLayout.LayoutParams) this.TabWidget.getLayoutParams();
        layoutParams2.height = height * 5 / 100;
        this.TabWidget.setLayoutParams(layoutParams2);

    }

    /**
     * Preencher o layout com a informação recolhida em relação ao objeto selecionado
     */
    public void configLayout() {

        //Colocar a visualização da imagem da receita clicável
        this.imageViewShowImage.setOnClickListener(new View.OnClickListener() {
            // The arrow toggles the recipe image between VISIBLE and GONE and swaps the arrow
            // icon. The page height changes as a result, so correctLayout runs afterwards.
            @Override
            public void onClick(View v) {
                //Verificar se a imagem é visivel ou não
                if (imageViewRecipe.getVisibility() == View.VISIBLE) {
                    imageViewRecipe.setVisibility(View.GONE);
                    imageViewShowImage.setImageResource(R.drawable.icon_arrow_down);
                } else {
                    imageViewRecipe.setVisibility(View.VISIBLE);
                    imageViewShowImage.setImageResource(R.drawable.icon_arrow_up);
                }
                correctLayout();
            }
        });

        //Atualizar imagem
        if (this.fk_idReceitas != null && imagemExiste) {

            //Carregar a imagem com o tamanho real e mais qualidade
            String imageId = String.valueOf(idImagem);

            String serverURL = "https://cdn.example/images/recipes/" + imageId + ".jpg";
            // A placeholder is shown while ImageLoaderRecipeDetails downloads the image built from
            // idImagem. The loader then calls displayImage, which either loads the file through
            // Picasso or hides both image views.
            this.imageViewRecipe.setImageResource(R.drawable.recipe_placeholder);

            new ImageLoaderRecipeDetails(this.getApplicationContext(), this, serverURL).execute();

            this.imageViewRecipe.setVisibility(View.VISIBLE);
            this.imageViewShowImage.setVisibility(View.VISIBLE);

        } else {
            //Receita não possui imagem

            this.imageViewRecipe.setVisibility(View.GONE);
            this.imageViewShowImage.setVisibility(View.GONE);
        }

        // For a recipe, the cooking tab is filled only when at least one ingredient was read. For
        // a lone food (exactly one meal), that meal's own nutrient list replaces nutritionInfos,
        // so the eat tab shows the food's values rather than recipe totals.
        if (this.fk_idReceitas != null) { //Caso exista associado a uma receita
            if (this.meals.size() > 0) {
                //Atualizar o menu com a informação
                configPrepareLayout();
            }
        } else if (this.meals.size() == 1) {
            //Alimento isiolado como cozinhar não existe
            nutritionInfos = meals.get(0).nutritionInfo;
        }

        // The eat tab stays unfilled when readJson produced no nutrient rows, either at recipe
        // level or for the single food.
        if (nutritionInfos.size() > 0) {
            configEatLayout();
        }

        if (this.nomeAlimento != null) this.textViewSubTitle.setText(this.nomeAlimento);
        // When both names are present, the recipe name wins because it is written second.
        if (this.nomeReceita != null) this.textViewSubTitle.setText(this.nomeReceita);


        // Runs last so that the measurement includes everything configured above.
        correctLayout();
    }

    /**
     * Preencher o cozinhar com informação adicional
     */
    public void configPrepareLayout() {

        // A null or zero-length preparation text hides both the preparation title and its body.
        if (preparation == null) {
            this.textViewPreparation.setText("-");

            this.linearLayoutPreparation.setVisibility(View.GONE);
            this.linearLayoutPreparationTitle.setVisibility(View.GONE);

        } else {
            if (this.preparation.length() == 0) {
                this.textViewPreparation.setText("-");
                this.linearLayoutPreparation.setVisibility(View.GONE);
                this.linearLayoutPreparationTitle.setVisibility(View.GONE);
            }

            this.textViewPreparation.setText(this.preparation);
        }

        // Times are shown in minutes with an "m" suffix, so "25" becomes "25m". A missing value
        // shows "-".
        if (preparationTime == null) {
            this.textViewTempo.setText("-");
        } else {
            this.textViewTempo.setText(this.preparationTime + "m");
        }

        if (doses == null) {
            this.textViewDoses.setText("-");
        } else {
            this.textViewDoses.setText(this.doses);
        }


        if (cookingTime == null) this.textViewCozedura.setText("-");
        else this.textViewCozedura.setText(this.cookingTime + "m");

        // The adapter keeps a reference to the activity's meals list itself, so later additions to
        // that list would show up on the next refresh.
        CustomIngriedientsAdapter customIngriedientsAdapter = new CustomIngriedientsAdapter(this.meals);
        listViewIngredients.setAdapter(customIngriedientsAdapter);

        //Detetar a ação de apresentar os elementos associados ao ingrediente
        listViewIngredients.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Opens a new instance of this screen for the tapped ingredient. It passes that
                // ingredient's id, name and single-item JSON, together with the current option and
                // dose values, so the new screen parses the JSON locally instead of calling the
                // server.
                Intent mIntent = new Intent(getBaseContext(), VirtualGymNutritionalInformationActivity.class);
                mIntent.putExtra("fk_idAlimentos", meals.get(position).idAlimentos);
                mIntent.putExtra("nomeAlimento", meals.get(position).desc);
                mIntent.putExtra("json", meals.get(position).json);

                mIntent.putExtra("idOpcoesRefeicoes", idOpcoesRefeicoes);
                mIntent.putExtra("nomeRefeicao", nomeRefeicao);
                mIntent.putExtra("nomeOpcao", nomeOpcao);
                mIntent.putExtra("doses", doses);
                mIntent.putExtra("dosesToEat", dosesToEat);

                //Mudar de atividade
                startActivity(mIntent);
            }
        });

        //Dimensionar a lista
        int numberOfElements = this.meals.size();
        // Gives the list a fixed height of 40dp per row plus 20dp, so all rows show without the
        // list scrolling inside the ScrollView. At density 2 with 3 ingredients: 80*3 + 40 = 280
        // px.
        ViewGroup.LayoutParams params = listViewIngredients.getLayoutParams();

        //Não esta a considerar o titulo
        params.height = dp2px(40) * numberOfElements + dp2px(20);
        listViewIngredients.setLayoutParams(params);

    }

    /**
     * Apresentar valores nutricionais
     */
    public void configEatLayout() {
        // s is declared outside the loop. Rows whose tag is not cal, prot, carb or lip do not
        // rebuild it, and they also do not write it to any overview view.
        SpannableString s = null;
        for (Meal.NutritionInfo nutritionInfo : nutritionInfos) {

            //Texto a apresentar no overview
            //Reduzir a escala do texto quando o valor tem mais de 4 caracteres
            float scale = 1;
            // Shrinks long values by 5% per character beyond four. "1234.5" has 6 characters,
            // giving scale 1 - 2*0.05 = 0.9 and a relative size of 1.5*0.9 = 1.35.
            int numbChar = nutritionInfo.valorPorcao.length();
            if (numbChar > 4) {
                int rest = numbChar - 4;
                scale = (float) (1.0 - rest * 0.05);
            }

            StyleSpan italic = null;
            RelativeSizeSpan absSis = null;
            // The bold and size spans are created only on API 23+, the same guard used for
            // getColor(int) below. On older versions these spans stay null.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                italic = new StyleSpan(android.graphics.Typeface.BOLD); // Font  average BOLD
                absSis = new RelativeSizeSpan(1.5f * scale);
            }

            ForegroundColorSpan foregroundColorSpan = null;
            // Each macro tag gets its own overview colour resource: cal uses 1, lip uses 2, carb
            // uses 3 and prot uses 4.
            if (nutritionInfo.tag.equals("cal")) {
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    foregroundColorSpan = new ForegroundColorSpan(getColor(R.color.nutrincional_overview_1));
                }
            }

            if (nutritionInfo.tag.equals("prot")) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    foregroundColorSpan = new ForegroundColorSpan(getColor(R.color.nutrincional_overview_4));
                }
            }

            if (nutritionInfo.tag.equals("carb")) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    foregroundColorSpan = new ForegroundColorSpan(getColor(R.color.nutrincional_overview_3));
                }
            }

            if (nutritionInfo.tag.equals("lip")) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    foregroundColorSpan = new ForegroundColorSpan(getColor(R.color.nutrincional_overview_2));
                }
            }

            if (nutritionInfo.tag.equals("cal") || nutritionInfo.tag.equals("prot") ||
                    nutritionInfo.tag.equals("carb") || nutritionInfo.tag.equals("lip")) {

                // Calories are rounded to whole numbers, so "245.6" becomes "246". The other
                // macros keep the server string as it is.
                String stringValor = String.valueOf(nutritionInfo.valorPorcao);
                if (nutritionInfo.tag.equals("cal")) {
                    stringValor = String.format("%.0f", Float.parseFloat(nutritionInfo.valorPorcao));
                }

                String unidade = " " + nutritionInfo.unidade;
                String abreviatura = "\n" + nutritionInfo.abreviatura;
                // The text is value, unit, a space, then a newline with the abbreviation below.
                // For "12.5" and " g", the colour covers characters 0–6, while bold and size cover
                // only the value, characters 0–4.
                s = new SpannableString(stringValor + unidade + " " + abreviatura);
                s.setSpan(foregroundColorSpan, 0, stringValor.length() + unidade.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                s.setSpan(italic, 0, stringValor.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                s.setSpan(absSis, 0, stringValor.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }

            //Atualizar opção
            if (nutritionInfo.tag.equals("cal")) this.textViewOverViewCal.setText(s);
            if (nutritionInfo.tag.equals("prot")) this.textViewOverViewProt.setText(s);
            if (nutritionInfo.tag.equals("carb")) this.textViewOverViewCarb.setText(s);
            if (nutritionInfo.tag.equals("lip")) this.textViewOverViewLip.setText(s);

        }

        final CustomNutritionFactsAdapter customNutritionFactsAdapter = new CustomNutritionFactsAdapter(nutritionInfos);
        listViewNutritionalFacts.setAdapter(customNutritionFactsAdapter);

        //COnfigurar tamanho da lista
        int numberOfElements = nutritionInfos.size();
        ViewGroup.LayoutParams params = listViewNutritionalFacts.getLayoutParams();
        //Não esta a considerar o titulo
        params.height = dp2px(40) * numberOfElements + dp2px(20);
        listViewNutritionalFacts.setLayoutParams(params);

        this.listViewNutritionalFacts.requestLayout();

        //COlocar valor 100g
        this.radioButton100g.setText("100g");

        // The total button appears only when this screen was opened with a json extra. Its label
        // is the first meal's quantidadeNaUnidade followed by "g".
        if (this.json != null) {
            this.radioButtonTotal.setText(this.meals.get(0).quantidadeNaUnidade + "g");
            this.radioButtonTotal.setVisibility(View.VISIBLE);

        }

        float dose_num = 0;
        // Computes the grams in the eaten portion as base * dosesToEat / doses. The base is the
        // recipe total when known, otherwise the first meal's quantidadeNaUnidade. Example: total
        // "800", doses "4", dosesToEat "1" gives 200. Without both dose values, the first meal's
        // quantidadeNaUnidade is used directly.
        if (this.doses != null && this.dosesToEat != null) {
            if (this.recipeTotal == null) {
                dose_num = (Float.parseFloat(this.meals.get(0).quantidadeNaUnidade) *
                        Float.parseFloat(this.dosesToEat) / Float.parseFloat(this.doses));
            } else {
                dose_num = Float.parseFloat(this.recipeTotal) * Float.parseFloat(this.dosesToEat)
                        / Float.parseFloat(this.doses);
            }
        } else {
            dose_num = Float.parseFloat(this.meals.get(0).quantidadeNaUnidade);
        }

        //Verificar se é inteiro
        int dose_numInt = (int) dose_num;
        String dose_numString = null;
        if (dose_num == dose_numInt) {
            //É igual
            dose_numString = String.valueOf(dose_numInt);
        } else {
            //é float
            dose_numString = String.format("%.1f", dose_num);
        }

        this.radioButtonDose.setText(dose_numString + "g");


        // Food branch. Opened from the menu (no json), the dose row 4 is hidden. Opened from a
        // recipe ingredient, row 4 shows the doses eaten with their grams. Row 3 always shows the
        // food's quantity and unit, and appends the grams only when quantidade differs from
        // quantidadeNaUnidade.
        if (this.fk_idAlimentos != null) {
            if (this.json == null) {
                //Apresentar contagem
                this.linearLayoutNutritionOverviewRow4.setVisibility(View.GONE);
            } else {
                //Apresentar
                this.imageViewDoseTotal.setImageResource(R.drawable.icon_recipe_grean);
                this.textViewDosesToEat.setText(String.valueOf(this.dosesToEat));

                this.textViewDosesToEatGrams.setText(getString(R.string.doses) +
                        " " + "(" + dose_numString + "g)");

            }

            this.textViewDosesTotal.setText(String.valueOf(this.meals.get(0).quantidade));
            if (!this.meals.get(0).quantidade.equals(this.meals.get(0).quantidadeNaUnidade)) {
                this.textViewDosesTotalGrams.setText(this.meals.get(0).unidade +
                        " " + "(" + this.meals.get(0).quantidadeNaUnidade + "g)");
            } else {
                this.textViewDosesTotalGrams.setText(this.meals.get(0).unidade);
            }

        } else if (this.fk_idReceitas != null) {
            //Apresentar contagem
            this.linearLayoutNutritionOverviewRow3.setVisibility(View.GONE);

            //Apresentar
            this.textViewDosesToEat.setText(String.valueOf(this.dosesToEat));

            // Recipe branch: row 3 (food quantity) is hidden above, and the doses eaten are shown
            // with the portion grams computed earlier.
            this.textViewDosesToEatGrams.setText(getString(R.string.doses) +
                    " " + "(" + dose_numString + "g)");
        }

        // The info icon stays visible only when observation text exists. Tapping it shows that
        // text in a dialog.
        if (this.doseInformation == null) {
            this.imageViewInfo.setVisibility(View.GONE);
        } else if (this.doseInformation.length() == 0) {
            this.imageViewInfo.setVisibility(View.GONE);
        } else {

            this.imageViewInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAlertDialogMessage("Informação da dose", doseInformation);
                }
            });

        }


        //clicar e alimentar o numero de doses a consumir

        this.radioButtonReference.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {

                // These ids map to the adapter types documented in CustomNutritionFactsAdapter.
                // toogleDose refreshes the table with the chosen column.
                if (i == R.id.radioButtonDose) {
                    customNutritionFactsAdapter.toogleDose(2);
                } else if (i == R.id.radioButton100g) {
                    customNutritionFactsAdapter.toogleDose(0);
                } else if (i == R.id.radioButtonTotal) {
                    customNutritionFactsAdapter.toogleDose(1);
                }

            }
        });

        // On API 23+, each button's text turns white when checked and black when unchecked. The
        // dose button starts white and 100g starts black, in line with the adapter's default dose
        // column.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.radioButtonDose.setTextColor(getColor(R.color.whiteColorLetters));
            this.radioButton100g.setTextColor(getColor(R.color.blackColorLetters));


            this.radioButtonDose.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) radioButtonDose.setTextColor(getColor(R.color.whiteColorLetters));
                    else radioButtonDose.setTextColor(getColor(R.color.blackColorLetters));
                }
            });

            this.radioButton100g.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) radioButton100g.setTextColor(getColor(R.color.whiteColorLetters));
                    else radioButton100g.setTextColor(getColor(R.color.blackColorLetters));

                }
            });

            this.radioButtonTotal.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) radioButtonTotal.setTextColor(getColor(R.color.whiteColorLetters));
                    else radioButtonTotal.setTextColor(getColor(R.color.blackColorLetters));

                }
            });
        }
    }

    /**
     * Completar tamanho do layout
     */
    public void correctLayout() {

        //COnfigura o layout de forma a ocupar a totalidade do lado com cinza
        this.viewCorrectLayout.setVisibility(View.GONE);

        //Altura total do ecrã
        Integer deviceHeight = getScreenHeight();

        //Altura da action bar
        Integer actionBarHeight = getActionBarHeight();

        //Altura da status bar
        Integer statusBarHeight = getStatusBarHeight();

        //Medir apenas a root view => linearLayoutMain
        this.linearLayoutMain.measure(0, 0);
        // The filler was hidden first so that its previous height is not counted. measure(0, 0)
        // passes UNSPECIFIED in both directions, giving the content's natural height regardless of
        // the screen.
        Integer contentHeight = this.linearLayoutMain.getMeasuredHeight();

        //Total da altura dos elementos
        //10dp de margem em baixo
        Integer height = (deviceHeight - actionBarHeight - statusBarHeight - dp2px(10));
        // Available height is the screen minus the action bar, the status bar and a 10dp margin.
        // Example: 1920 - 168 - 72 - 30 = 1650. With 1200 px of content, the filler becomes 450 px
        // tall. Content at least as tall as the available height leaves the filler hidden.
        if (contentHeight < height) {

            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) this.viewCorrectLayout.getLayoutParams();
            layoutParams.height = height - contentHeight;
            this.viewCorrectLayout.setLayoutParams(layoutParams);

            this.viewCorrectLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Obter a receita a partir da informação associada
     */
    public void getMealInformation() {
        // The progress dialog stays up until one of the response callbacks dismisses it.
        this.progressDialog = ProgressDialog.show(this, "", getString(R.string.load_meal_details_progress_dialog));

        RequestParams params = new RequestParams();

        // Sends whichever ids are set, plus the meal option id. The food id goes out under the key
        // "fk_idAlimento".
        if (this.fk_idAlimentos != null) params.put("fk_idAlimento", this.fk_idAlimentos);
        if (this.fk_idReceitas != null) params.put("fk_idReceitas", this.fk_idReceitas);
        params.put("idOpcoesRefeicoes", this.idOpcoesRefeicoes);
        SharedPreferences sharedPreferences = getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
        // The stored access token is copied into RestClient's shared field before the request, and
        // it is re-read on every call, including a retry after the token has been regenerated.
        RestClient.currentToken = sharedPreferences.getString("accessToken", "accessToken");

        RestClient.get("apiNutrition.php?method=getFoodMealInformationsElementMobile", params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // The body is decoded as UTF-8. If decoding fails, response stays empty, and the
                // JSON parsing below then throws into the failure branch.
                progressDialog.dismiss();
                String response = "";
                try {
                    response = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                try {
                    JSONObject mainObject = new JSONObject(response);
                    // A status outside 200–299 starts token regeneration and stops processing.
                    // onTokenChange later repeats this request or ends the session. A
                    // JSONException in this check is only printed, and processing continues with
                    // the second parse.
                    if (mainObject.has("status")) {
                        //Verificar se o 'status' está compreendido entre o intervalo dos códigos bem sucedidos
                        if (mainObject.getInt("status") < 200 || mainObject.getInt("status") > 299) {
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymNutritionalInformationActivity.this);
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymNutritionalInformationActivity.this, getApplicationContext(), progressDialog);
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // A missing success key throws JSONException, which shows the request-failure
                    // dialog and hides the content.
                    Integer success = Integer.valueOf(jsonObject.getInt("successGetFoodMealInformationsElementMobile"));

                    if (success == 1) {
                        readJson(jsonObject);
                    } else {
                        // A server-supplied message is shown as is, and the content stays visible.
                        // Only the generic message path also hides the scroll view.
                        if (jsonObject.has("message")) {
                            showAlertDialogMessage("Aviso",
                                    jsonObject.getString("message"));
                        } else {
                            showAlertDialogMessage("Aviso", "Lamentamos, mas não foi possivel obter as informaçõe" +
                                    "s.\nPor favor, tente novamente.");

                            //Esconder a informação
                            scrollView.setVisibility(View.GONE);
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    showAlertDialogMessage("Falha no pedido",
                            "Lamentamos, mas ocorreu um erro no pedido.\nPor favor, tente novamente.");
                    //Esconder a informação
                    scrollView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Transport-level failures also dismiss the dialog and hide all content, because
                // there is nothing to display.
                progressDialog.dismiss();
                showAlertDialogMessage("Falha no pedido", "Lamentamos, mas ocorreu um erro no pedido.\nPor favor, tente novamento.");
                //Esconder a informação
                scrollView.setVisibility(View.GONE);

            }

        });
    }

    /**
     * Ler JSON e apresentar informação sobre a receita/alimentos
     */
    public void readJson(JSONObject jsonObject) throws JSONException {
        // Each element of getFoodMealInformations becomes a Meal. Its json is a new object
        // wrapping that single element under the same key, which is exactly the shape readJson
        // expects, so the ingredient screen launched from a row can parse it.
        if (jsonObject.has("getFoodMealInformations")) {
            JSONArray listMeals = jsonObject.getJSONArray("getFoodMealInformations");
            for (int i = 0; i < listMeals.length(); i++) {

                JSONObject mealObject = (JSONObject) listMeals.get(i);
                //Codigo para mandar apenas um alimento por area

                JSONObject jsonObject2 = new JSONObject();
                JSONArray jsonArray = new JSONArray();

                jsonArray.put(mealObject);
                jsonObject2.put("getFoodMealInformations", jsonArray);

                Meal meal = new Meal(mealObject.getString("fk_idAlimentos"), mealObject.getString("quantidade"),
                        mealObject.getString("quantidadeNaUnidade"), mealObject.getString("abreviaturaReceita"),
                        mealObject.getString("nome"), jsonObject2.toString());
                this.meals.add(meal);

                // Nutrient rows inside an element belong to that Meal's own list. configLayout
                // uses that list when the page shows a single food.
                JSONArray jsonArrayNutritionalInformation = mealObject.getJSONArray("nutritionInformation");
                for (int j = 0; j < jsonArrayNutritionalInformation.length(); j++) {
                    JSONObject nutritionObject = (JSONObject) jsonArrayNutritionalInformation.get(j);
                    Meal.NutritionInfo nutritionInfo = new Meal.NutritionInfo(nutritionObject.getString("descricao"),
                            nutritionObject.getString("abreviatura"), nutritionObject.getString("valorPor100"), nutritionObject.getString("valorTotal"), nutritionObject.getString("valorPorcao"),
                            nutritionObject.getString("tag"), nutritionObject.getInt("nivel"), nutritionObject.getString("unidade"));
                    meal.nutritionInfo.add(nutritionInfo);
                }
            }
        } else {

            //Apresentar erro
            showAlertDialogMessage("Aviso", "Lamentamos, mas ocorreu um erro.");
            //Esconder a informação
            scrollView.setVisibility(View.GONE);

        }

        // Recipe-level totals go into the activity's nutritionInfos. configLayout replaces that
        // list with the meal's own list for a lone food.
        if (jsonObject.has("getRecipeNutritionInformation")) {
            JSONArray jsonArrayNutritionalInformation = jsonObject.getJSONArray("getRecipeNutritionInformation");

            //Valores Altos
            for (int j = 0; j < jsonArrayNutritionalInformation.length(); j++) {
                JSONObject nutritionObject = (JSONObject) jsonArrayNutritionalInformation.get(j);
                Meal.NutritionInfo nutritionInfo = new Meal.NutritionInfo(nutritionObject.getString("descricao"),
                        nutritionObject.getString("abreviatura"), nutritionObject.getString("valorPor100"), nutritionObject.getString("valorTotal"), nutritionObject.getString("valorPorcao"),
                        nutritionObject.getString("tag"), nutritionObject.getInt("nivel"), nutritionObject.getString("unidade"));

                nutritionInfos.add(nutritionInfo);
            }
        }

        // Each optional key overwrites its field only when present. Values from the intent, such
        // as doses and dosesToEat, therefore survive when the JSON lacks doseTotal or nDosescomer.
        if (jsonObject.has("preparacao")) {
            this.preparation = jsonObject.getString("preparacao");
        }
        if (jsonObject.has("tempoPreparacao")) {
            this.preparationTime = jsonObject.getString("tempoPreparacao");
        }
        if (jsonObject.has("doseTotal")) {
            this.doses = jsonObject.getString("doseTotal");
        }

        if (jsonObject.has("tempoCozedura")) {
            this.cookingTime = jsonObject.getString("tempoCozedura");
        }

        if (jsonObject.has("nDosescomer")) {
            this.dosesToEat = jsonObject.getString("nDosescomer");
        }

        if (jsonObject.has("quantidadeTotalReceita")) {
            this.recipeTotal = jsonObject.getString("quantidadeTotalReceita");
        }

        if (jsonObject.has("observacoesDose")) {
            this.doseInformation = jsonObject.getString("observacoesDose");
        }

        // A value of 1 means the image exists and any other integer means it does not. When the
        // key is absent, the default of true is kept.
        if (jsonObject.has("imagemExiste")) {
            this.imagemExiste = (jsonObject.getInt("imagemExiste") == 1);
        }

        if (jsonObject.has("idImagem")) {
            this.idImagem = jsonObject.getInt("idImagem");
        }

        // Runs after every field has been assigned, because configLayout and the methods it calls
        // read all of them.
        configLayout();
    }

    /**
     * Binds each ingredient to a row reading quantity, unit, "de" and name, on alternating
     * background colours.
     */
    class CustomIngriedientsAdapter extends BaseAdapter {
        ArrayList<Meal> meals;

        CustomIngriedientsAdapter(ArrayList<Meal> meals) {
            this.meals = meals;
        }

        @Override
        public int getCount() {
            return meals.size();
        }

        @Override
        public Meal getItem(int position) {
            return meals.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Check if an existing view is being reused, otherwise inflate the view
            ViewHolder viewHolder; // view lookup cache stored in tag

            // The view-holder pattern: a new row caches its TextView in the tag, and a recycled
            // row retrieves it, which avoids repeated findViewById calls.
            Meal meal = meals.get(position);

            //usar cache para nao estar sempre a recompilar
            if (convertView == null) {
                // If there's no view to re-use, inflate a brand new view for row
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                convertView = inflater.inflate(R.layout.item_list_alimento, parent, false);
                viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // Populate the data from the data object via the viewHolder object
            // into the template view.
            viewHolder.textViewDesc.setText(meal.quantidade + " " + meal.unidade + " de " + meal.desc);

            //Atualizar cores
            if (position % 2 == 0) {
                //Atualizar cores
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Even positions get the light grey and odd positions the dark grey. Below API
                    // 23 no colour is set, so rows keep the layout's background.
                    convertView.setBackgroundColor(getColor(R.color.nutricional_info_gray_light));
                }
            } else {
                //Atualizar cores
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    convertView.setBackgroundColor(getColor(R.color.nutricional_info_gray_dark));
                }
            }

            // Return the completed view to render on screen
            return convertView;
        }

        //Encontrar a referencia correta
        class ViewHolder {
            private TextView textViewDesc;

            ViewHolder(View view) {
                textViewDesc = (TextView) view.findViewById(R.id.textViewDesc);
            }
        }
    }

    /**
     * Shows one value column of the nutrient list: type 0 is per 100g, 1 is total and 2 is per
     * dose. type starts at 2 so the table first shows per-dose values, matching the dose button's
     * initial styling.
     */
    class CustomNutritionFactsAdapter extends BaseAdapter {
        /**
         * 0- 100g
         * 1- Total
         * 2- Dose
         */

        int type = 2; //Dose é por defeito
        ArrayList<Meal.NutritionInfo> nutritionInfos;

        CustomNutritionFactsAdapter(ArrayList<Meal.NutritionInfo> nutritionInfos) {
            this.nutritionInfos = nutritionInfos;
        }

        @Override
        public int getCount() {
            return nutritionInfos.size();
        }

        @Override
        public Object getItem(int position) {
            return nutritionInfos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Check if an existing view is being reused, otherwise inflate the view
            ViewHolder viewHolder; // view lookup cache stored in tag

            // Rows read the list passed in, which is the activity's nutritionInfos at the moment
            // configEatLayout runs.
            Meal.NutritionInfo nutritionInfo = nutritionInfos.get(position);

            //usar cache para nao estar sempre a recompilar
            if (convertView == null) {
                // If there's no view to re-use, inflate a brand new view for row
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                convertView = inflater.inflate(R.layout.item_list_nutrition_facts, parent, false);
                viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // Populate the data from the data object via the viewHolder object
            // into the template view.

            //Converter de kcal em kjules kjules= 1 kcal*4,184
            String valorPor100 = "";
            // Picks the value string for the current column. Despite its name, valorPor100 holds
            // whichever column type selects.
            if (this.type == 0) {

                //100g
                valorPor100 = nutritionInfo.valorPor100;

            } else if (this.type == 1) {
                //Total
                valorPor100 = nutritionInfo.valorTotal;
            } else if (this.type == 2) {
                //Doses
                valorPor100 = nutritionInfo.valorPorcao;

            }
            SpannableString s;
            // Calorie rows show kcal and kJ using kJ = kcal * 4.184, both rounded. "250" gives
            // "250 <unit>/1046 kJ". The unit string is concatenated into the format pattern
            // itself.
            if (nutritionInfo.tag.equals("cal")) {

                Float valorKJouls = Float.parseFloat(valorPor100) * 4.184f;
                s = new SpannableString(String.format("%.0f " + nutritionInfo.unidade +
                        "/%.0f kJ", Float.parseFloat(valorPor100), valorKJouls));
            } else {
                s = new SpannableString(valorPor100 + " " + nutritionInfo.unidade);
            }

            StyleSpan italic = null;
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                italic = new StyleSpan(android.graphics.Typeface.BOLD); // Font  average BOLD
            }
            SpannableString desc = new SpannableString(nutritionInfo.descricao);

            // Level-0 rows are headline nutrients: the description and value are bold, and the
            // padding returns to the original values the holder captured. This matters because a
            // recycled row may still carry a level-1 indent.
            if (nutritionInfo.nivel == 0) {
                desc.setSpan(italic, 0, nutritionInfo.descricao.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

                viewHolder.textViewDesc.setText(desc);

                s.setSpan(italic, 0, s.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                viewHolder.textViewValue.setText(s);
                viewHolder.textViewDesc.setPadding(viewHolder.paddingLeft, viewHolder.paddingTop,
                        viewHolder.paddingRight, viewHolder.paddingBottom);

            } else if (nutritionInfo.nivel == 1) {
                //Acrescentar indentaçã
                viewHolder.textViewDesc.setText(desc);
                viewHolder.textViewValue.setText(s);
                // Level-1 rows are sub-nutrients, indented with 40 px left and 20 px right padding
                // in raw pixels rather than dp.
                viewHolder.textViewDesc.setPadding(40, 0, 20, 0);
            }


            //Atualizar cores
            if (position % 2 == 0) {
                //Atualizar cores
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    convertView.setBackgroundColor(getColor(R.color.nutricional_info_gray_light));
                }
            } else {
                //Atualizar cores
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    convertView.setBackgroundColor(getColor(R.color.nutricional_info_gray_dark));
                }
            }

            // Return the completed view to render on screen
            return convertView;
        }

        //Encontrar a referencia correta
        class ViewHolder {
            private TextView textViewDesc;
            private TextView textViewValue;
            private int paddingLeft, paddingTop, paddingRight, paddingBottom;

            ViewHolder(View view) {
                textViewDesc = (TextView) view.findViewById(R.id.textViewDesc);
                textViewValue = (TextView) view.findViewById(R.id.textViewValue);
                // The padding is captured from the freshly inflated layout, before any row changes
                // it, so level-0 rows can restore it.
                paddingLeft = textViewDesc.getPaddingLeft();
                paddingTop = textViewDesc.getPaddingTop();
                paddingRight = textViewDesc.getPaddingRight();
                paddingBottom = textViewDesc.getPaddingBottom();
            }
        }

        /**
         * Changing the column and calling notifyDataSetChanged makes the ListView rebind every
         * visible row with the new values.
         */
        public void toogleDose(int type) {
            this.type = type;
            notifyDataSetChanged();

        }

    }

    private Integer getScreenHeight() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // Returns the default display's heightPixels. configManualDimensions and correctLayout use
        // it as the base for their calculations.
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.heightPixels;
    }

    private Integer getActionBarHeight() {
        TypedValue tv = new TypedValue();
        // Resolves the theme's actionBarSize attribute to a dimension resource, then converts it
        // to pixels.
        getApplicationContext().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true);

        return getResources().getDimensionPixelSize(tv.resourceId);
    }

    public Integer getStatusBarHeight() {
        Rect rectangle = new Rect();
        Window window = getWindow();
        // The top edge of the window's visible frame is used as the status bar height.
        window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
        return rectangle.top;

    }

    protected int dp2px(int dps) {
        float scale = this.getApplicationContext().getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel by adding 0.5 before truncating. At density 2.625, 10dp
        // gives 26.25 + 0.5 = 26.75, which becomes 26.
        return (int) (dps * scale + 0.5f);
    }

    @Override
    public void displayImage(File file) {

        // A null or non-existent file hides the image area. Otherwise Picasso loads the file into
        // the recipe image, replacing the placeholder.
        if (file != null) {

            if (file.exists()) {
                Picasso.get().load(file).into(this.imageViewRecipe);
            } else {
                hideImage();
            }

        } else {
            hideImage();
        }
    }

    /**
     * Caso não exista imagem
     */
    public void hideImage() {
        // Hides both the image and its toggle arrow, then recomputes the filler because the
        // content has become shorter.
        this.imageViewRecipe.setVisibility(View.GONE);
        this.imageViewShowImage.setVisibility(View.GONE);
        this.correctLayout();
    }

    private void showAlertDialogMessage(String title, String message) {
        android.app.AlertDialog.Builder alertDialog = new android.app.AlertDialog.Builder(VirtualGymNutritionalInformationActivity.this);
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        // The button handler is empty. Clicking the positive button dismisses the dialog, so "Ok"
        // only closes it.
        alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        alertDialog.create().show();
    }

    @Override
    public void onTokenChange(Integer total) {
        // total == 1 means a new token was obtained, so the request is repeated. Any other value
        // ends the session.
        if (total == 1) {
            //Repetir o pedido com o novo token
            getMealInformation();
        } else {
            //Terminate session - Invalid Credentials

            //Eliminar instancia ListaPlanoTreino
            ListaPlanoTreino.getSingletonInstance().removeSingletonInstance();
            // Before returning to login, the training-plan singleton is removed and the stored
            // password and title are deleted, while firstTimeMenu is set for the next menu
            // display.
            SharedPreferences sharedPreferences = getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);

            //Apagar dados que sejam cruciais para fazer os pedidos ao servidor
            sharedPreferences.edit().remove("password").apply();
            //Apagar o titulo guardado
            sharedPreferences.edit().remove("mTitle").apply();


            //Mudar para main activity
            ConstantsNew.firstTimeMenu = true;
            Intent mIntent = new Intent(getApplicationContext(), VirtualGymMainLoginActivity.class);
            // CLEAR_TOP removes any activities above an existing login activity, and finish closes
            // this screen so that back does not return to it.
            mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            finish();
            startActivity(mIntent);
        }
    }

}
