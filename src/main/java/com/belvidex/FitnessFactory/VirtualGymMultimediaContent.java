/*
 * A fragment that loads the media items a member can access, with their types and categories, from
 * one REST call and shows them as a vertical list of cards above two horizontal rows of category
 * chips. onCreateView binds the views, then getListOfMultimediaItems fills the three shared lists,
 * and only after that does setAdapter build the adapters, because they copy those lists when they
 * are constructed. Chip taps, the favourites menu toggle and the filter dialog each rebuild the
 * content adapter's filtered list from the same shared items. When the server reports a non-2xx
 * status, the fragment registers as a token observer, queues reload id 1 and waits for
 * onTokenChange before fetching again.
 */
package com.belvidex.FitnessFactory;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belvidex.FitnessFactory.library.Constants;
import com.belvidex.FitnessFactory.library.ConstantsNew;
import com.belvidex.FitnessFactory.library.DatesUtilities;
import com.belvidex.FitnessFactory.library.LayoutUtilities;
import com.belvidex.FitnessFactory.library.MenuTitles;
import com.belvidex.FitnessFactory.library.MultimediaItem;
import com.belvidex.FitnessFactory.library.RestClient;
import com.belvidex.FitnessFactory.library.tokenObserver.AccessTokenUtilities;
import com.belvidex.FitnessFactory.library.tokenObserver.Subject;
import com.belvidex.FitnessFactory.library.tokenObserver.TokenObserver;
import com.belvidex.FitnessFactory.navigationdrawer.MainActivity;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements TokenObserver so that AccessTokenUtilities can report the outcome of a token refresh
 * that this fragment requested.
 */
public class VirtualGymMultimediaContent extends Fragment implements TokenObserver {

    /**
     * Holds, in order, the card list of media items, the top row of parent-category chips and the
     * row of child-category chips.
     */
    RecyclerView listViewContent, listViewFilterCategories, listViewFilterSubCategories;

    View rootView;
    SharedPreferences prefs;
    ProgressDialog progressDialog;
    LinearLayout linearLayoutEmpty;
    ImageView imageViewIcon;
    TextView textViewDescricao;
    /**
     * When true, filter() drops every item whose favourite flag is off. onCreateOptionsMenu also
     * reads it to pick the icon again whenever the menu is rebuilt.
     */
    boolean favsSelected = false;
    /**
     * Set during parsing when an item's id matches the activity's pending idConteudosMedia. It is
     * read once the list is built and is then reset to null, so the details screen opens for it a
     * single time.
     */
    MultimediaItem multimediaItemNotification = null;

    /**
     * Must run after rootView is inflated and before getListOfMultimediaItems, because the request
     * reads prefs and its callbacks write to these views.
     */
    public void importarAssets() {
        prefs = getActivity().getSharedPreferences("com.virtualgym", 0);

        listViewContent = (RecyclerView) rootView.findViewById(R.id.listViewContent);
        listViewFilterCategories = (RecyclerView) rootView.findViewById(R.id.listViewFilterCategories);
        listViewFilterSubCategories = (RecyclerView) rootView.findViewById(R.id.listViewFilterSubCategories);

        linearLayoutEmpty = (LinearLayout) rootView.findViewById(R.id.linearLayoutEmpty);
        imageViewIcon = (ImageView) rootView.findViewById(R.id.imageViewIcon);
        textViewDescricao = (TextView) rootView.findViewById(R.id.textViewDescricao);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Uses attachToRoot false because the fragment hands the view back to the framework
        // instead of adding it to the container.
        rootView = inflater.inflate(R.layout.multimedia_content, container, false);
        importarAssets();

        //************Creating media Folder************
        File dir = new File(Environment.getExternalStorageDirectory() + "/BelviDex - FitnessFactory/MediaContent");
        // The result of mkdirs is ignored. Because mkdirs also creates missing parents, the Thumbs
        // folder below could be created even if this step had not run.
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File dirThumb = new File(Environment.getExternalStorageDirectory() + "/BelviDex - FitnessFactory/MediaContent/Thumbs");
        if (!dirThumb.exists()) {
            dirThumb.mkdirs();
        }
        //*********************************************

        DisplayMetrics displayMetrics = new DisplayMetrics();
        // Takes the screen height in pixels and keeps 45% of it as the height of each card. For
        // example, 1920 px gives (int)(0.45 × 1920) = 864.
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;
        contentHeight = (int) (0.45 * (double) height);

        // onBindViewHolder appends one entry to each of these static lists on every bind, so
        // clearing them here makes their length count binds since this view was created.
        ConstantsNew.isDownloadingList.clear();

        ConstantsNew.DOWNLOAD_MEDIA_TO_CACHE_TASK_ARRAY_LIST.clear();
        getListOfMultimediaItems();

        // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected are never
        // invoked.
        setHasOptionsMenu(true);

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request code 8100 is used by both places that open the details screen. Result code 8101
        // carries back the item with its possibly changed favourite flag.
        if (requestCode == 8100 && resultCode == 8101) {
            MultimediaItem multimediaItemRead = (MultimediaItem) data.getSerializableExtra("mediaItem");

            // The filtered list holds references to these same objects, so updating the flag here
            // also changes the rows on screen once the adapter is notified.
            for (MultimediaItem multimediaItem : multimediaItems) {
                if (multimediaItemRead.idConteudosMedia == multimediaItem.idConteudosMedia) {
                    multimediaItem.setFav(multimediaItemRead.isFav());
                }
            }

            // customAdapter stays null until a load succeeds, so a result that arrives before then
            // only updates the data.
            if (customAdapter != null)
                customAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        super.onCreateOptionsMenu(menu, inflater);
        getActivity().getMenuInflater().inflate(R.menu.multimedia_menu, menu);

        // The filter action is hidden in the menu built here, so the show_filter branch below runs
        // only if that item becomes visible.
        menu.findItem(R.id.show_filter).setVisible(false);

        // Invalidating the menu rebuilds it through this method, so the icon is chosen again from
        // favsSelected rather than kept from the previous menu.
        if (favsSelected)
            menu.findItem(R.id.select_favorites).setIcon(R.drawable.favorite_bar_button);
        else
            menu.findItem(R.id.select_favorites).setIcon(R.drawable.not_favorite_bar_button);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.show_filter:
                // The map keys become the dialog's buttons. HashMap does not keep insertion order,
                // so the button order, and which list the dialog opens on, follow the map's
                // iteration order.
                HashMap<String, ArrayList<MultimediaItem.Filter>> types = new HashMap<String, ArrayList<MultimediaItem.Filter>>();
                types.put("Tipos", multimediaItemTypes);
                types.put("Categorias", multimediaItemCategories);

                FilterDialog filterDialog = new FilterDialog(types);
                filterDialog.showFilterDialog();
                return true;

            case R.id.select_favorites:
                // The favourites toggle runs the no-argument filter(). That rebuilds the list from
                // all items with only the favourites rule applied, so any chip selection stops
                // affecting the list even though the chip stays highlighted.
                favsSelected = !favsSelected;
                if (favsSelected) {
                    item.setIcon(R.drawable.favorite_bar_button);
                    ((MainActivity) getActivity()).setActionBarTitle(MenuTitles.title_Content_Fav);
                } else {
                    item.setIcon(R.drawable.not_favorite_bar_button);
                    ((MainActivity) getActivity()).setActionBarTitle(MenuTitles.title_Content);
                }
                if (customAdapter != null)
                    customAdapter.filter();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * These three lists are shared by the content adapter, both chip adapters and the filter
     * dialog. Each load replaces them with new instances.
     */
    private ArrayList<MultimediaItem> multimediaItems;
    private ArrayList<MultimediaItem.Filter> multimediaItemTypes;
    private ArrayList<MultimediaItem.Filter> multimediaItemCategories;

    /**
     * Shows a wait dialog, resets the lists and issues the GET request. All parsing and display
     * happen later, in the response handler.
     */
    private void getListOfMultimediaItems() {

        // A new dialog is created only when none exists or the previous one is no longer showing,
        // so repeated loads do not stack dialogs.
        if (progressDialog == null) {
            progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.wait_progress_dialog_message));
        } else {
            if (!progressDialog.isShowing())
                progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.wait_progress_dialog_message));
        }

        // Until the response arrives these lists are empty, while adapters built by an earlier
        // load keep the copies they took.
        multimediaItems = new ArrayList<MultimediaItem>();
        multimediaItemTypes = new ArrayList<MultimediaItem.Filter>();
        multimediaItemCategories = new ArrayList<MultimediaItem.Filter>();
        RequestParams params = new RequestParams();
        // An empty string is sent when no member number has been stored.
        params.put("numSocio", prefs.getString("numSocio", ""));

        // Sets the static token that RestClient reads. If none is stored, the literal
        // "accessToken" is used as the default.
        RestClient.currentToken = getActivity().getSharedPreferences("com.virtualgym", 0).getString("accessToken", "accessToken");
        RestClient.get("apiMediaContent.php?method=getMediaContentAvailableByNumSocio", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // A response that arrives after the fragment has detached is dropped, since every
                // later step needs the activity.
                if (getActivity() == null)
                    return;

                // If decoding fails, responseString stays empty, new JSONObject throws
                // JSONException, and the catch below shows the generic communication error.
                String responseString = "";
                try {
                    responseString = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {

                    JSONObject responseJSON = new JSONObject(responseString);
                    // A body-level status outside 200–299 (for example 401) starts a token refresh
                    // and returns early. A 2xx status, or no status key, continues to the normal
                    // parsing.
                    if (responseJSON.has("status")) {
                        if (responseJSON.getInt("status") < 200 || responseJSON.getInt("status") > 299) {
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymMultimediaContent.this);
                            // Id 1 marks this media-list request, so onTokenChange knows to call
                            // getListOfMultimediaItems again once a new token arrives.
                            requestToReload.add(1);

                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(getActivity(), getContext(), progressDialog);
                            return;
                        }
                    }

                    responseJSON = new JSONObject(responseString);
                    // Only a flag of exactly 1 counts as success. Any other value shows the
                    // server's message, and a missing key ends in the JSONException branch.
                    Integer successGetMediaContent = Integer.valueOf(responseJSON.getInt("successGetMediaContentAvailableByNumSocio"));
                    if (successGetMediaContent == 1) {

                        JSONArray jsonArrayTypes = responseJSON.getJSONArray("getMediaContentTypes");
                        for (int i = 0; i < jsonArrayTypes.length(); i++) {
                            JSONObject jsonObject = jsonArrayTypes.getJSONObject(i);
                            MultimediaItem.Type type = new MultimediaItem.Type(jsonObject.getInt("idTiposMedia"), jsonObject.getString("descricao"));
                            // Every type starts active, so opening the filter dialog shows all
                            // boxes checked, and confirming without changes keeps every item.
                            type.setActive(true);
                            multimediaItemTypes.add(type);
                        }

                        JSONArray jsonArrayCategories = responseJSON.getJSONArray("getMediaContentCategories");
                        for (int i = 0; i < jsonArrayCategories.length(); i++) {
                            JSONObject jsonObject = jsonArrayCategories.getJSONObject(i);

                            List<Integer> list = new ArrayList<Integer>();
                            // The child ids arrive as a comma-separated string, and the literal
                            // "null" means the category has none. Parts that are not integers are
                            // skipped silently. For example, "4,7,x" gives [4, 7], and "4, 7"
                            // gives [4] because " 7" fails to parse.
                            if (!jsonObject.getString("listIdCategoriasConteudoFilho").equals("null")) {
                                String[] split = jsonObject.getString("listIdCategoriasConteudoFilho").split(",");
                                for (String value : split) {
                                    try {
                                        list.add(Integer.parseInt(value));
                                    } catch (Exception e) {

                                    }
                                }
                            }
                            // A category with an empty child list is a leaf. The top chip row
                            // (type 0) lists only categories whose child list is not empty.
                            MultimediaItem.Category category = new MultimediaItem.Category(jsonObject.getInt("idCategoriasConteudo"), jsonObject.getString("descricao"), list);
                            category.setActive(true);
                            multimediaItemCategories.add(category);
                        }

                        JSONArray jsonArray = responseJSON.getJSONArray("getMediaContent");
                        // The wait dialog is dismissed here only when at least one item came back.
                        // An empty array goes to requestError, which dismisses it there.
                        if (jsonArray.length() != 0) {
                            progressDialog.dismiss();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);

                                MultimediaItem multimediaItem = new MultimediaItem(jsonObject.getInt("idConteudosMedia"), jsonObject.getInt("fk_idTiposMedia"),
                                        jsonObject.getInt("fk_idCategoriasConteudo"), jsonObject.getString("descricao"), jsonObject.getString("descricaoLonga"),
                                        jsonObject.getString("descricaoTipoConteudo"), jsonObject.getString("dataInicio"), jsonObject.getString("link"),
                                        jsonObject.getString("linkThumbnail"));

                                // The activity's pending id is a string. A match keeps this item
                                // for opening and clears the pending id. A parse failure or a
                                // non-MainActivity host is caught and ignored.
                                try {
                                    if (((MainActivity) getActivity()).idConteudosMedia != null) {
                                        int fkidConteudosMedia = Integer.parseInt(((MainActivity) getActivity()).idConteudosMedia);
                                        if (jsonObject.getInt("idConteudosMedia") == fkidConteudosMedia) {
                                            multimediaItemNotification = multimediaItem;
                                            ((MainActivity) getActivity()).idConteudosMedia = null;
                                        }
                                    }
                                } catch (Exception e) {

                                }

                                // The favourite flag arrives as a string, and only "1" marks the
                                // item as a favourite.
                                if (jsonObject.getString("favorito").equals("1"))
                                    multimediaItem.setFav(true);

                                multimediaItems.add(multimediaItem);
                            }

                            // Must come after the loop, because the adapters copy multimediaItems
                            // and multimediaItemCategories in their constructors.
                            setAdapter();

                            // Builds the same "parent > child" label that onBindViewHolder builds,
                            // then opens the details screen for the pending item with position 0.
                            if (multimediaItemNotification != null) {
                                String categoria = "", subcategoria = "";
                                // The category whose own id matches gives the child name, and the
                                // category that lists that id among its children gives the parent
                                // name. Later matches overwrite earlier ones. For example, with
                                // item category 7 and category 3 listing [7], the label becomes
                                // "name of 3 > name of 7".
                                for (MultimediaItem.Filter filter : multimediaItemCategories) {
                                    try {
                                        MultimediaItem.Category category = (MultimediaItem.Category) filter;
                                        if (category.idCategoriasConteudo == multimediaItemNotification.idCategoriasConteudo) {
                                            categoria = category.descricao;
                                        } else {
                                            if (category.listIdCategoriasConteudoFilho.contains(multimediaItemNotification.idCategoriasConteudo)) {
                                                subcategoria = category.descricao;
                                            }
                                        }
                                    } catch (Exception e) {

                                    }

                                }

                                if (!subcategoria.equals(""))
                                    categoria = subcategoria + " > " + categoria;

                                Intent i = new Intent(getContext(), VirtualGymMultimediaContentDetails.class);
                                i.putExtra("position", 0);
                                i.putExtra("mediaItem", multimediaItemNotification);
                                i.putExtra("categoria", categoria);
                                startActivityForResult(i, 8100);
                            }
                            // Reset so that a later reload does not open the details screen again
                            // for the same item.
                            multimediaItemNotification = null;

                        } else {
                            requestError(responseJSON.getString("title"), responseJSON.getString("message"));
                        }
                    } else {
                        requestError(responseJSON.getString("title"), responseJSON.getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    requestError(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                }

                // Runs after success and after the error branches, but not on the token-refresh
                // path, which returns earlier.
                getActivity().invalidateOptionsMenu();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // Any transport-level or HTTP failure shows the same generic communication
                // message.
                requestError(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
            }
        });

    }

    /**
     * Dismisses any wait dialog, hides the card list and shows the empty-state block with a fixed
     * icon and the given text.
     */
    public void requestError(String title, String text) {
        if (progressDialog != null)
            progressDialog.dismiss();

        listViewContent.setVisibility(View.GONE);
        linearLayoutEmpty.setVisibility(View.VISIBLE);

        imageViewIcon.setVisibility(View.VISIBLE);
        imageViewIcon.setImageResource(R.drawable.contents_multimedia);

        textViewDescricao.setVisibility(View.VISIBLE);
        textViewDescricao.setText(text);
    }

    /**
     * Set in onCreateView before any row is bound, and used to size the media area of each card.
     */
    int contentHeight;

    CustomAdapter customAdapter;
    /**
     * customAdapterFilter drives the top row. customAdapterFilter2 is replaced each time a parent
     * chip other than the first is tapped, and stays null until then.
     */
    CustomHorizontalFilterAdapter customAdapterFilter, customAdapterFilter2;

    /**
     * Only the card list and the top chip row get adapters here. The child-chip row gets one the
     * first time a parent chip is tapped.
     */
    private void setAdapter() {

        customAdapter = new CustomAdapter();
        listViewContent.setAdapter(customAdapter);
        listViewContent.setLayoutManager(new LinearLayoutManager(getContext()));

        LinearLayoutManager linearLayoutManager1 = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        customAdapterFilter = new CustomHorizontalFilterAdapter(0, linearLayoutManager1);
        listViewFilterCategories.setAdapter(customAdapterFilter);
        listViewFilterCategories.setLayoutManager(linearLayoutManager1);

    }

    /**
     * Looks up each card's views once, when the holder is created. The left icons on the category
     * and date labels (15 dp) are also set here, so they are not reset on every bind.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        View vi;

        ImageView itemImageViewThumb, imageViewHolder;
        ImageButton imageViewStartDownload, imageViewAddRemoveFavs;
        ProgressBar progressBarDownload;
        TextView textViewNome, textViewDuration, textViewTipo, textViewCategoria, textViewPai, textViewData;
        CardView cardView;
        RelativeLayout relativeLayoutMedia;
        LinearLayout linearLayoutDescs;

        public ViewHolder(View v) {
            super(v);

            vi = v;
            itemImageViewThumb = (ImageView) vi.findViewById(R.id.itemImageViewThumb);
            imageViewHolder = (ImageView) vi.findViewById(R.id.imageViewHolder);
            imageViewStartDownload = (ImageButton) vi.findViewById(R.id.imageViewStartDownload);
            imageViewAddRemoveFavs = (ImageButton) vi.findViewById(R.id.imageViewAddRemoveFavs);
            progressBarDownload = (ProgressBar) vi.findViewById(R.id.progressBarDownload);

            textViewNome = (TextView) vi.findViewById(R.id.textViewNome);
            textViewDuration = (TextView) vi.findViewById(R.id.textViewDuration);
            textViewTipo = (TextView) vi.findViewById(R.id.textViewTipo);
            textViewCategoria = (TextView) vi.findViewById(R.id.textViewCategoria);
            LayoutUtilities.setLeftDrawable(getContext(), textViewCategoria, R.drawable.sub_group_img, LayoutUtilities.dp2px(getContext(), 15));
            textViewPai = (TextView) vi.findViewById(R.id.textViewPai);

            textViewData = (TextView) vi.findViewById(R.id.textViewData);
            LayoutUtilities.setLeftDrawable(getContext(), textViewData, R.drawable.text_field_icon_calendar_menu_black, LayoutUtilities.dp2px(getContext(), 15));

            cardView = (CardView) vi.findViewById(R.id.cardView);
            relativeLayoutMedia = (RelativeLayout) vi.findViewById(R.id.relativeLayoutMedia);
            linearLayoutDescs = (LinearLayout) vi.findViewById(R.id.linearLayoutDescs);
        }
    }


    /**
     * Shows multimediaItemsFilterd, a separate list of references to the items in multimediaItems.
     * filter() and individualFilter() clear it and refill it from that full list.
     */
    class CustomAdapter extends RecyclerView.Adapter<ViewHolder> {

        ArrayList<MultimediaItem> multimediaItemsFilterd;


        public CustomAdapter() {

            multimediaItemsFilterd = new ArrayList<MultimediaItem>();
            // Copies the items that exist when the adapter is constructed, which is why it is
            // built only after parsing finishes.
            multimediaItemsFilterd.addAll(multimediaItems);

        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).
                    inflate(
                            R.layout.multimedia_content_item
                            , parent, false);

            ViewHolder vh = new ViewHolder(v);

            return vh;
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {

            final MultimediaItem item = multimediaItemsFilterd.get(position);

            // Each bind appends to both shared lists, including when a row scrolls back into view.
            ConstantsNew.isDownloadingList.add(false);
            ConstantsNew.DOWNLOAD_MEDIA_TO_CACHE_TASK_ARRAY_LIST.add(null);

            holder.textViewNome.setText(item.descricao);
            holder.textViewTipo.setText(item.descricaoTipoConteudo);
            // Type ids 1 to 4 each pick their own label background. Any other id leaves whatever
            // background the recycled view last had.
            if (item.getIdTiposMedia() == 1) {
                holder.textViewTipo.setBackgroundResource(R.drawable.media_image_type_background);
            } else if (item.getIdTiposMedia() == 2) {
                holder.textViewTipo.setBackgroundResource(R.drawable.media_video_type_background);
            } else if (item.getIdTiposMedia() == 3) {
                holder.textViewTipo.setBackgroundResource(R.drawable.media_pdf_type_background);
            } else if (item.getIdTiposMedia() == 4) {
                holder.textViewTipo.setBackgroundResource(R.drawable.media_audio_type_background);
            }

            // Resolves the category label the same way as the notification path: an exact id match
            // gives the child name, and a category that lists the id as a child gives the parent
            // name.
            String categoria = "", subcategoria = "";
            for (MultimediaItem.Filter filter : multimediaItemCategories) {
                try {
                    MultimediaItem.Category category = (MultimediaItem.Category) filter;
                    if (category.idCategoriasConteudo == item.idCategoriasConteudo) {
                        categoria = category.descricao;
                    } else {
                        if (category.listIdCategoriasConteudoFilho.contains(item.idCategoriasConteudo)) {
                            subcategoria = category.descricao;
                        }
                    }
                } catch (Exception e) {

                }

            }

            // The combined label is passed only to the details screen. The card shows the child
            // and parent names in two separate views.
            String categoriaCompleta = !subcategoria.equals("") ? subcategoria + " > " + categoria : categoria;
            holder.textViewCategoria.setText(categoria);
            holder.textViewPai.setText(subcategoria);
            holder.textViewData.setText(DatesUtilities.convertDateToExt(item.dataRegisto));

            if (item.isFav()) {
                holder.imageViewAddRemoveFavs.setImageResource(R.drawable.favorite_bar_button);
            } else {
                holder.imageViewAddRemoveFavs.setImageResource(R.drawable.not_favorite_bar_button);
            }

            // The toggle is optimistic. The flag and icon change at once, and the network call
            // restores the previous state through revertFavs if the server does not confirm.
            // setFav runs first so the branch sees the new value.
            holder.imageViewAddRemoveFavs.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    item.setFav(!item.isFav());
                    if (item.isFav()) {
                        addToFavs(getActivity(), item.idConteudosMedia, holder.imageViewAddRemoveFavs, item);
                        holder.imageViewAddRemoveFavs.setImageResource(R.drawable.favorite_bar_button);
                    } else {
                        removeFromFavs(getActivity(), item.idConteudosMedia, holder.imageViewAddRemoveFavs, item);
                        holder.imageViewAddRemoveFavs.setImageResource(R.drawable.not_favorite_bar_button);
                    }
                }
            });

            // MemoryPolicy.NO_CACHE makes Picasso skip its memory cache for both lookup and
            // storage of this thumbnail. The placeholder image is hidden on success and shown on
            // error.
            Picasso.get().load(item.getLinkThumbnail()).memoryPolicy(MemoryPolicy.NO_CACHE).into(holder.itemImageViewThumb, new com.squareup.picasso.Callback() {
                @Override
                public void onSuccess() {
                    holder.imageViewHolder.setVisibility(View.GONE);
                }

                @Override
                public void onError(Exception e) {
                    holder.imageViewHolder.setVisibility(View.VISIBLE);
                }
            });

            holder.imageViewStartDownload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Fills the placeholders in the item's link with the item id, the member
                    // number and a fixed OS value before the full-screen viewer opens it.
                    String tmpURL = item.getLink().replace("#idConteudosMedia#", String.valueOf(item.idConteudosMedia)).replace("#numSocio#", prefs.getString("numSocio", "")).replace("#typeOS#", "6");
                    // logged before the token is inserted
                    Log.d("RESTCLIENT", tmpURL);
                    tmpURL = tmpURL.replace("#token#", prefs.getString("accessToken", ""));

                    Intent i = new Intent(getContext(), MediaFullScreen.class);
                    i.putExtra("webViewDirectLink", tmpURL);
                    startActivity(i);
                }
            });
            // The listener above is attached, but the button is hidden on every row bound here, so
            // the click path can only be reached if this visibility changes.
            holder.imageViewStartDownload.setVisibility(View.GONE);

            final String finalCategoria = categoriaCompleta;
            // Opens the details screen for the tapped row. The position captured at bind time and
            // request code 8100 are sent along, so the result comes back to onActivityResult.
            holder.vi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent i = new Intent(getContext(), VirtualGymMultimediaContentDetails.class);
                    i.putExtra("position", position);
                    i.putExtra("mediaItem", item);
                    i.putExtra("categoria", finalCategoria);
                    startActivityForResult(i, 8100);
                }
            });

            // measure(0, 0) asks for the description block's natural size with no limits. The
            // media area gets the rest of contentHeight. For example, 864 − 264 = 600 px.
            holder.linearLayoutDescs.measure(0, 0);
            int heightDesc = holder.linearLayoutDescs.getMeasuredHeight();
            int heightMedia = contentHeight - heightDesc;
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.relativeLayoutMedia.getLayoutParams();
            params.height = heightMedia;
            holder.relativeLayoutMedia.setLayoutParams(params);

        }

        @Override
        public int getItemCount() {
            return multimediaItemsFilterd.size();
        }

        /**
         * Applies only the favourites rule, with no type or category restriction.
         */
        public void filter() {
            filter(null, null);
        }

        /**
         * The favourites rule is checked first. Type and category rules apply only when both maps
         * are given, and then an item stays only if both its type id and its category id map to
         * true.
         */
        public void filter(HashMap<Integer, Boolean> hashMapType, HashMap<Integer, Boolean> hasMapCategories) {
            multimediaItemsFilterd.clear();

            for (MultimediaItem multimediaItem : multimediaItems) {
                if (favsSelected && !multimediaItem.isFav())
                    continue;

                if (hashMapType == null || hasMapCategories == null)
                    multimediaItemsFilterd.add(multimediaItem);
                else {
                    if (hashMapType.get(multimediaItem.idTiposMedia) && hasMapCategories.get(multimediaItem.idCategoriasConteudo)) {
                        multimediaItemsFilterd.add(multimediaItem);
                    }
                }
            }

            notifyDataSetChanged();
        }

        /**
         * Category 0 keeps all items. A category with subcategory 0 keeps items whose category is
         * one of that category's children. A non-zero subcategory keeps exact matches. For
         * example, category 3 with children [7, 9] keeps items in 7 or 9, and not items filed
         * directly under 3. favsSelected is not consulted here.
         */
        public void individualFilter(int idCategory, int idSubCategory) {
            multimediaItemsFilterd.clear();
            if (idCategory == 0) {
                multimediaItemsFilterd.addAll(multimediaItems);
            } else {
                if (idSubCategory == 0) {
                    List<Integer> listIdCategories = null;
                    for (MultimediaItem.Filter multimediaItemCategory : multimediaItemCategories) {
                        if (multimediaItemCategory.getId() == idCategory) {
                            listIdCategories = multimediaItemCategory.getListIdFilho();
                            break;
                        }
                    }

                    if (listIdCategories != null) {
                        for (MultimediaItem multimediaItem : multimediaItems) {
                            if (listIdCategories.contains(multimediaItem.idCategoriasConteudo)) {
                                multimediaItemsFilterd.add(multimediaItem);
                            }
                        }
                    }
                } else {
                    for (MultimediaItem multimediaItem : multimediaItems) {
                        if (multimediaItem.idCategoriasConteudo == idSubCategory) {
                            multimediaItemsFilterd.add(multimediaItem);
                        }
                    }
                }
            }

            notifyDataSetChanged();
        }
    }

    /**
     * Sends the member number and media id as a JSON body. The favourite stays set only if
     * "successAddContentToFavs" parses to 1. Any other value, parse error or transport failure
     * shows a toast and reverts the flag to false on the item and on view.
     */
    public static void addToFavs(final Activity activity, int idConteudosMedia, final Object view, final MultimediaItem item) {
        final SharedPreferences prefs = activity.getSharedPreferences("com.virtualgym", 0);

        JSONObject obj = new JSONObject();
        try {
            obj.put("numSocio", prefs.getString("numSocio", ""));
            obj.put("fk_idConteudosMedia", idConteudosMedia);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        StringEntity stringEntity = new StringEntity(obj.toString(), "UTF-8");

        RestClient.currentToken = activity.getSharedPreferences("com.virtualgym", 0).getString("accessToken", "accessToken");
        // The base URL is passed explicitly, and the token is refreshed from prefs just before the
        // call, as in the list request.
        RestClient.postJson(activity.getApplicationContext(), Constants.BASE_URL, "apiMediaContent.php?method=addContentToFavs", stringEntity, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String responseString = "";
                try {
                    responseString = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                try {
                    JSONObject jsonObject = new JSONObject(responseString);
                    int totalRegister = Integer.parseInt(jsonObject.getString("successAddContentToFavs"));

                    if (totalRegister != 1) {
                        Toast.makeText(activity, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                        revertFavs(false, view, item);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(activity, R.string.multimedia_content_1, Toast.LENGTH_SHORT).show();
                    revertFavs(false, view, item);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {

                Toast.makeText(activity, activity.getApplicationContext().getString(R.string.multimedia_content_1), Toast.LENGTH_SHORT).show();
                revertFavs(false, view, item);
            }
        });
    }

    /**
     * Mirrors addToFavs for removal. Here failure reverts the flag to true, because the caller has
     * already cleared it.
     */
    public static void removeFromFavs(final Activity activity, int idConteudosMedia, final Object view, final MultimediaItem item) {
        final SharedPreferences prefs = activity.getSharedPreferences("com.virtualgym", 0);

        JSONObject obj = new JSONObject();
        try {
            obj.put("numSocio", prefs.getString("numSocio", ""));
            obj.put("fk_idConteudosMedia", idConteudosMedia);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        StringEntity stringEntity = new StringEntity(obj.toString(), "UTF-8");

        RestClient.currentToken = activity.getSharedPreferences("com.virtualgym", 0).getString("accessToken", "accessToken");
        RestClient.postJson(activity.getApplicationContext(), Constants.BASE_URL, "apiMediaContent.php?method=removeContentFromFavs", stringEntity, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String responseString = "";
                try {
                    responseString = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                try {
                    JSONObject jsonObject = new JSONObject(responseString);
                    int totalRegister = Integer.parseInt(jsonObject.getString("successRemoveContentFromFavs"));

                    if (totalRegister != 1) {
                        Toast.makeText(activity, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                        revertFavs(true, view, item);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(activity, R.string.multimedia_content_2, Toast.LENGTH_SHORT).show();
                    revertFavs(true, view, item);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {

                Toast.makeText(activity, R.string.multimedia_content_2, Toast.LENGTH_SHORT).show();
                revertFavs(true, view, item);
            }
        });
    }

    /**
     * view may be an ImageButton or a MenuItem. Each cast is attempted in turn, and the
     * ClassCastException from the wrong one is swallowed. A null view passes both casts, then
     * throws a NullPointerException that is also caught, so only the item's flag changes.
     */
    public static void revertFavs(boolean b, Object view, MultimediaItem item) {
        item.setFav(b);

        try {
            ImageButton imgButton = (ImageButton) view;
            if (b) {
                imgButton.setImageResource(R.drawable.favorite_bar_button);
            } else {
                imgButton.setImageResource(R.drawable.not_favorite_bar_button);
            }
        } catch (Exception e) {

        }

        try {
            MenuItem menuItem = (MenuItem) view;
            if (b) {
                menuItem.setIcon(R.drawable.favorite_bar_button);
            } else {
                menuItem.setIcon(R.drawable.not_favorite_bar_button);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Holds the single label of one chip in a horizontal filter row.
     */
    class ViewHolderFilters extends RecyclerView.ViewHolder {

        View vi;

        TextView textViewDesc;

        public ViewHolderFilters(View v) {
            super(v);

            vi = v;

            textViewDesc = (TextView) vi.findViewById(R.id.textViewDesc);
        }
    }


    class CustomHorizontalFilterAdapter extends RecyclerView.Adapter<ViewHolderFilters> {

        LinearLayoutManager linearLayoutManager;
        ArrayList<MultimediaItem.Filter> filterItems;
        int type, activeID = 0;

        public CustomHorizontalFilterAdapter(int typeF, LinearLayoutManager linearLayoutManagerF) {
            type = typeF;
            linearLayoutManager = linearLayoutManagerF;

            filterItems = new ArrayList<MultimediaItem.Filter>();
            // The pseudo-entry has id 0, which individualFilter treats as "no restriction". Its
            // child list is null, and it is never added to multimediaItemCategories.
            filterItems.add(new MultimediaItem.Category(0, "Todos", null));

            List<Integer> listIdFilho = null;
            for (MultimediaItem.Filter filter : multimediaItemCategories) {
                if (type == 0 && filter.getListIdFilho().size() > 0) {
                    filterItems.add(filter);
                } else {
                    if (filter.getId() == type) {
                        listIdFilho = filter.getListIdFilho();
                    }
                }
            }

            if (listIdFilho != null) {
                for (MultimediaItem.Filter filter : multimediaItemCategories) {
                    if (listIdFilho.contains(filter.getId())) {
                        filterItems.add(filter);
                    }
                }
            }


        }

        @Override
        public ViewHolderFilters onCreateViewHolder(ViewGroup parent, int viewType) {

            // create a new view
            View v = LayoutInflater.from(parent.getContext()).
                    inflate(
                            R.layout.multimedia_horizontal_filter_item
                            , parent, false);

            ViewHolderFilters vh = new ViewHolderFilters(v);

            return vh;
        }

        @Override
        public void onBindViewHolder(final ViewHolderFilters holder, final int position) {

            final MultimediaItem.Filter filterItem = filterItems.get(position);

            holder.textViewDesc.setText(filterItem.getDescricao());

            // Only the chip whose id equals activeID is drawn bold on the active background. Every
            // other chip is reset, because views are recycled.
            if (filterItem.getId() == activeID) {
                holder.textViewDesc.setBackgroundResource(R.drawable.active_category_background);
                holder.textViewDesc.setTypeface(null, Typeface.BOLD);
            } else {
                holder.textViewDesc.setBackgroundResource(R.color.transparent_event);
                holder.textViewDesc.setTypeface(null, Typeface.NORMAL);
            }

            // Sizes are raw pixels rather than scaled units: 60 px for the top row and 40 px for
            // the child row.
            if (type == 0)
                holder.textViewDesc.setTextSize(TypedValue.COMPLEX_UNIT_PX, 60);
            else
                holder.textViewDesc.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40);


            holder.vi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (type == 0) {
                        if (filterItem.getId() == 0) {
                            listViewFilterSubCategories.setVisibility(View.GONE);
                        } else {
                            LinearLayoutManager linearLayoutManager1 = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
                            customAdapterFilter2 = new CustomHorizontalFilterAdapter(filterItem.getId(), linearLayoutManager1);
                            if (customAdapterFilter2.getItemCount() <= 2)
                                listViewFilterSubCategories.setVisibility(View.GONE);
                            else
                                listViewFilterSubCategories.setVisibility(View.VISIBLE);
                            listViewFilterSubCategories.setAdapter(customAdapterFilter2);
                            listViewFilterSubCategories.setLayoutManager(linearLayoutManager1);
                        }
                    }

                    activeID = filterItem.getId();
                    notifyDataSetChanged();

                    int category = customAdapterFilter == null ? 0 : customAdapterFilter.activeID;
                    int subcategory = customAdapterFilter2 == null ? 0 : customAdapterFilter2.activeID;

                    customAdapter.individualFilter(category, subcategory);

                    holder.vi.measure(0, 0);
                    // A chip that is first or last among visible positions, even partly cut off,
                    // is scrolled so that it comes fully into view.
                    if (linearLayoutManager.findFirstVisibleItemPosition() == position) {
                        linearLayoutManager.scrollToPosition(position);
                    } else if (linearLayoutManager.findLastVisibleItemPosition() == position) {
                        linearLayoutManager.scrollToPositionWithOffset(position, 1);
                    }
                }
            });

        }

        @Override
        public int getItemCount() {
            return filterItems.size();
        }
    }

    /**
     * Value 1 means a new token was obtained, so every queued request runs again (id 1 reloads the
     * media list) and the queue is then cleared. Any other value logs the user out through
     * MainActivity.
     */
    @Override
    public void onTokenChange(Integer tokenChange) {
        if (tokenChange == 1) {
            if (requestToReload.size() > 0) {
                for (Integer id : requestToReload) {
                    if (id.equals(1)) {
                        getListOfMultimediaItems();
                    }
                }
            }
            requestToReload.clear();
        } else {
            ((MainActivity) getActivity()).logout();
        }

    }

    /**
     * Builds a popup with one button per map key. Each button shows that key's filters as
     * checkboxes. The checkboxes write the active flag straight into the shared filter objects, so
     * "Cancelar" only closes the dialog, and toggles already made still apply at the next
     * "Confirmar".
     */
    class FilterDialog {

        HashMap<String, ArrayList<MultimediaItem.Filter>> typesOfFilter;
        List<String> buttonsStrings;

        FilterDialog(HashMap<String, ArrayList<MultimediaItem.Filter>> typesOfFilter) {
            this.typesOfFilter = typesOfFilter;

            buttonsStrings = new ArrayList<String>();

            for (String string : typesOfFilter.keySet()) {
                buttonsStrings.add(string);
            }

        }

        void showFilterDialog() {
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            final Point size = new Point();
            display.getSize(size);

            // Each button is half of 86% of the screen width. For example, 1080 px gives 928, then
            // 464 px per button.
            int widthPopupDialog = size.x;
            int height = size.y;
            int paddingButtons = widthPopupDialog * 86 / 100;
            paddingButtons = paddingButtons / 2;

            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            // Get the layout inflater
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View rootDetailedView = inflater.inflate(R.layout.media_content_filter, null);

            GridLayout gridLayout = (GridLayout) rootDetailedView.findViewById(R.id.gridLayout);
            CheckBox checkBoxSelectAll = (CheckBox) rootDetailedView.findViewById(R.id.checkBoxSelectAll);
            final ListView listView = (ListView) rootDetailedView.findViewById(R.id.listView);

            int index = 0;
            for (final String buttonText : buttonsStrings) {
                Button buttonNew = new Button(getContext());
                buttonNew.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setAdapter(listView, typesOfFilter.get(buttonText));
                    }
                });

                buttonNew.setText(buttonText);

                // GridLayout assigns its own LayoutParams during addView, so the cast on the next
                // lines works only after the button has been added. The WRAP_CONTENT width is then
                // overwritten with the computed width.
                gridLayout.addView(buttonNew, index);

                GridLayout.LayoutParams params = (GridLayout.LayoutParams) buttonNew.getLayoutParams();
                params.height = GridLayout.LayoutParams.WRAP_CONTENT;
                params.width = GridLayout.LayoutParams.WRAP_CONTENT;

                params.width = paddingButtons;

                buttonNew.setLayoutParams(params);
                index++;
            }

            // The list first shows the filters of whichever key the map iterated first.
            setAdapter(listView, typesOfFilter.get(buttonsStrings.get(0)));

            // Builds id-to-active maps from both lists and passes both to filter(), so an item
            // stays only if its type and its category are both still checked.
            builder.setPositiveButton("Confirmar", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {

                    HashMap<Integer, Boolean> hashMapTypes = new HashMap<Integer, Boolean>();
                    for (MultimediaItem.Filter filter : multimediaItemTypes) {
                        hashMapTypes.put(filter.getId(), filter.isActive());
                    }

                    HashMap<Integer, Boolean> hashMapCategories = new HashMap<Integer, Boolean>();
                    for (MultimediaItem.Filter filter : multimediaItemCategories) {
                        hashMapCategories.put(filter.getId(), filter.isActive());
                    }

                    customAdapter.filter(hashMapTypes, hashMapCategories);

                    return;
                }
            });
            builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    return;
                }
            });

            builder.setView(rootDetailedView);
            AlertDialog alertDialog = builder.create();
            // The dialog window is sized to the full display width and height.
            alertDialog.getWindow().setLayout(widthPopupDialog, height);

            alertDialog.show();
        }

        void setAdapter(ListView listView, ArrayList<MultimediaItem.Filter> items) {
            CustomListViewFiltersAdapter customListViewFiltersAdapter = new CustomListViewFiltersAdapter(getActivity(), items);
            listView.setAdapter(customListViewFiltersAdapter);
        }

    }

    /**
     * Assigned only when a response reports a bad status, at the point the fragment registers as
     * an observer.
     */
    private Subject mAccessTokenUtilities;
    /**
     * Ids of the requests that need to run again after a token refresh. It is cleared in
     * onTokenChange once they have been dispatched.
     */
    private ArrayList<Integer> requestToReload = new ArrayList<Integer>();

    /**
     * Shows one checkbox per filter. Each call inflates a new row instead of reusing convertView,
     * so each checkbox's listener refers only to its own filter. getItemId returns 0 for every
     * row.
     */
    class CustomListViewFiltersAdapter extends BaseAdapter {

        Context context;
        private List<MultimediaItem.Filter> items;
        LayoutInflater inflater;

        public CustomListViewFiltersAdapter(Context context, List<MultimediaItem.Filter> items) {
            this.context = context;
            this.items = items;
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public MultimediaItem.Filter getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final MultimediaItem.Filter item = items.get(position);

            View view = inflater.inflate(R.layout.item_filter, null);

            CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkboxFilter);
            checkBox.setText(item.getDescricao());
            // The checked state is set before the listener is attached, so filling the row does
            // not call setActive.
            checkBox.setChecked(item.isActive());
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    item.setActive(isChecked);
                }
            });

            return view;
        }

    }

}
