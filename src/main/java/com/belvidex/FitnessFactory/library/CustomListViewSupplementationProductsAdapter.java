/*
 * Builds list rows for supplement products, where each row stands for one product reference key
 * mapped to its list of variants (flavors). Cart rows show the variant currently held in the cart,
 * with quantity and flavor spinners whose choices are written back into the shared cart map before
 * the hosting fragment is asked to refresh cart data. Catalogue rows show the highest variant
 * price, every flavor as text and a favorites toggle. Prices appear plainly or, when a discount is
 * set, as the struck-through original above the discounted value, and filter rebuilds the visible
 * map from the full copy by brand and favorite flag.
 */
package com.belvidex.FitnessFactory.library;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StrikethroughSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.belvidex.FitnessFactory.R;
import com.belvidex.FitnessFactory.VirtualGymSupplementationActivity;
import com.belvidex.FitnessFactory.VirtualGymSupplementationActivity.ListViewItem;
import com.belvidex.FitnessFactory.lazyImages.ImageLoaderSupplementationProducts;
import com.belvidex.FitnessFactory.navigationdrawer.MainActivity;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class CustomListViewSupplementationProductsAdapter extends BaseAdapter {
    /**
     * Visible rows in insertion order: reference key to its variants. The caller's map is kept by
     * reference, so clear and filter also change the caller's map.
     */
    LinkedHashMap<String, ArrayList<ListViewItem>> items;
	/**
	 * Cart keyed by the product reference (campoRerencia as a string) to the chosen variant. Only
	 * the four-argument constructor sets it, and the spinner listeners put into it.
	 */
	LinkedHashMap<String, ListViewItem> mySelectedShoppingcart;
    LayoutInflater inflater;
    public ImageLoaderSupplementationProducts imageLoader;

    //Array para guardar os dados na altura da pesquisa
    LinkedHashMap<String, ArrayList<ListViewItem>>  arraylist;
    /**
     * Written by getView but not read by the code shown.
     */
    private int lastPosition =-1;
    Context context;
    /**
     * Fraction taken off prices, e.g. 0.2 shows 80% of the price; 0.0 means no discount display.
     */
    private Double discount;

    /**
     * Catalogue constructor: it also takes the full copy that filter later rebuilds from.
     */
    public CustomListViewSupplementationProductsAdapter(Activity act, LinkedHashMap<String, ArrayList<ListViewItem>> items, Double discount){
        this.items = items;
        inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader = new ImageLoaderSupplementationProducts(act.getApplicationContext());
        // Cached images are dropped so the new list loads its pictures fresh.
        imageLoader.clearCache();
        arraylist = new LinkedHashMap<String, ArrayList<ListViewItem>>();
        // Shallow copy: the variant lists themselves stay shared with items.
        arraylist.putAll(items);
        this.context = act;
        this.discount = discount;
    }
    /**
     * Cart constructor: it keeps the cart map but takes no full copy for filtering.
     */
    public CustomListViewSupplementationProductsAdapter(Activity act, LinkedHashMap<String, ArrayList<ListViewItem>> items, LinkedHashMap<String, ListViewItem> mySelectedShoppingcart, Double discount){
        this.items = items;
        inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader = new ImageLoaderSupplementationProducts(act.getApplicationContext());
        imageLoader.clearCache();
        this.context = act;
        this.mySelectedShoppingcart = mySelectedShoppingcart;
        this.discount = discount;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public ArrayList<ListViewItem> getItem(int position) {
        String keyID = "";
        for(int i =0; i<items.keySet().size();i++){
            if(i== position){
                keyID = (String) items.keySet().toArray()[i];
                break;
            }
        }

        return items.get(keyID);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0; rows are told apart only by position through getItem.
        return 0;
    }

    /**
     * Empties the visible map, which is also the caller's map, then redraws the list.
     */
    public void clearListView(){
        items.clear();
        notifyDataSetChanged();
    }

    /**
     * A fresh row is inflated on every call and convertView is not reused, so each row gets its
     * own listeners and entry animation. Because no parent is given to inflate, the product
     * layout's margins are set in code below.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {
        final View row;
        row = inflater.inflate(R.layout.item_list_supplementation_products, null);

        final RelativeLayout relativeLayoutProduct = (RelativeLayout) row.findViewById(R.id.itemRelativeLayoutProduct);
        final ImageView itemImageViewProduct = (ImageView) row.findViewById(R.id.itemImageViewProduct);
        final ImageView itemImageViewZoom = (ImageView) row.findViewById(R.id.itemImageViewZoom);
        final ImageView itemImageViewFavoritos = (ImageView) row.findViewById(R.id.itemImageViewFavoritos);
        final TextView itemTextViewName = (TextView) row.findViewById(R.id.itemTextViewName);
        final TextView itemTextViewDescription = (TextView) row.findViewById(R.id.itemTextViewDescription);
        final TextView itemTextViewPrice = (TextView) row.findViewById(R.id.itemTextViewPrice);
        final TextView itemTextViewSabores = (TextView) row.findViewById(R.id.itemTextViewSabores);
        final Spinner itemSpinnerSabores = (Spinner) row.findViewById(R.id.itemSpinnerSabores);
        final TextView itemTextViewBrand = (TextView) row.findViewById(R.id.itemTextViewBrand);
        final ImageView itemImageViewDeleteProduct = (ImageView) row.findViewById(R.id.itemImageViewDeleteProduct);
        final TextView itemTextViewQuantidade = (TextView) row.findViewById(R.id.itemTextViewQuantidade);
        final Spinner itemSpinnerQuantidade = (Spinner) row.findViewById(R.id.itemSpinnerQuantidade);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Margins of 35 pixels on all four sides.
        lp.setMargins(35, 35, 35, 35);
        relativeLayoutProduct.setLayoutParams(lp);

        row.setBackgroundColor(Color.TRANSPARENT);
        // Alpha 140 of 255 on the transparent background drawable.
        row.getBackground().setAlpha(140);

        //variantes (sabores) do produto
        ArrayList<ListViewItem>  temp = new ArrayList<ListViewItem>();

        temp = getItem(position);

        // Stays 0 when there is no cart or no match, so the first variant is shown.
        int pos = 0;

        //escolher a variante que está no carrinho
        for (int i=0;i<temp.size();i++){
            // Each variant's sku is compared with the cart entry stored under the first variant's
            // reference; the last matching index wins. The cart must hold that entry whenever the
            // cart map is set.
            if (mySelectedShoppingcart!=null){
                Log.d("sku", mySelectedShoppingcart.get(String.valueOf(temp.get(0).campoRerencia)).product_sku +" - "+temp.get(i).product_sku);
                if(mySelectedShoppingcart.get(String.valueOf(temp.get(0).campoRerencia)).product_sku == temp.get(i).product_sku){
                    pos = i;
                }

            }

        }
        final VirtualGymSupplementationActivity.ListViewItem item = temp.get(pos);
        itemTextViewName.setText(item.name);
        itemTextViewBrand.setText(item.brand);
        itemTextViewDescription.setText(item.description);
        imageLoader.DisplayImage(item.image, itemImageViewProduct);
        //Criar alguma animação
        row.startAnimation(AnimationUtils.loadAnimation(context, R.anim.up_from_bottom));
        lastPosition = position;

        ArrayList<String> sabores = new ArrayList<String>();
        //Garantir o preço mais elevado
        float maiorPreco = -1;
        // Only used to log variants whose price differs from the first variant's.
        float compare = Float.parseFloat(temp.get(0).price);
        for (VirtualGymSupplementationActivity.ListViewItem e : temp) {
            if (compare != Float.parseFloat(e.price)){
                Log.d("ggg",e.name);
            }
            // maiorPreco starts at -1, so the first price always replaces it; prices 19.99 and
            // 24.99 leave 24.99. Flavors are added in the order of temp, so spinner index i
            // matches temp.get(i).
            if (maiorPreco < Float.parseFloat(e.price))
                maiorPreco = Float.parseFloat(e.price);
            //adicionar todos os sabores
            sabores.add(e.product_flavor);
        }

        // Cart row: quantity, flavor and delete controls are shown and the flavor text is hidden.
        if(item.shopping == "1"){
            itemSpinnerQuantidade.setVisibility(View.VISIBLE);
            // The spinner index is one less than the stored quantity, e.g. "3" selects index 2.
            itemSpinnerQuantidade.setSelection(Integer.parseInt(item.quantidade)-1);
            itemTextViewQuantidade.setVisibility(View.VISIBLE);
            itemImageViewDeleteProduct.setVisibility(View.VISIBLE);
            itemSpinnerSabores.setVisibility(View.VISIBLE);
            // A single variant with an empty flavor has nothing to choose, so its flavor spinner
            // is hidden.
            if (sabores.size() == 1) {
                if(sabores.get(0).equals("")){
                    itemSpinnerSabores.setVisibility(View.GONE);

                }
            }
            itemTextViewSabores.setVisibility(View.GONE);
            DecimalFormat formato2 = new DecimalFormat("0.00");
            float pr = Float.parseFloat(item.price);
            // discount is unboxed here, so it must not be null.
            if(discount == 0.0){
                // Without a discount the raw float is printed, not formatted, e.g. 19.9 shows
                // "19.9 €".
                itemTextViewPrice.setText(pr+" €");

            }else{
                // Rounded to cents: 24.99 with discount 0.1 gives 22.491, then round(2249.1) =
                // 2249, then 22.49.
                float aux2 = pr * (float) (1-discount);
                float aux = Math.round(aux2 * 100);
                aux = aux / 100;
                String totalAux = formato2.format(pr) + " €";
                String totalAuxWithDiscount = formato2.format(aux) + " €";



                String style = "";
                SpannableStringBuilder builder = new SpannableStringBuilder(style);
                StrikethroughSpan strikethroughSpan = new StrikethroughSpan();

                builder.append(totalAux);
                builder.append("\n");
                builder.append(totalAuxWithDiscount);
                // The strike covers only the first line, the original price.
                builder.setSpan(
                        strikethroughSpan, 0, totalAux.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                itemTextViewPrice.setText(builder, TextView.BufferType.EDITABLE);

            }


            String[] arraySpinnerFlavor = new String[sabores.size()];
            arraySpinnerFlavor = sabores.toArray(arraySpinnerFlavor);
            ArrayAdapter<String> adapterFlavor = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, arraySpinnerFlavor);
            itemSpinnerSabores.setAdapter(adapterFlavor);
            // Shows the flavor of the variant held in the cart, since spinner indexes match temp.
            itemSpinnerSabores.setSelection(pos);



            // Final copies so that the anonymous listeners can capture the variants and the shown
            // item.
            final ArrayList<ListViewItem> aux = temp;
            final VirtualGymSupplementationActivity.ListViewItem teste = item;
            itemSpinnerQuantidade.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // Takes the variant at the selected flavor index, writes the chosen
                        // quantity and flavor into it, and stores it in the cart under the shown
                        // item's reference. Spinners also report their initial selection after
                        // layout, so this runs when the row appears as well.
                        int id2 = itemSpinnerSabores.getSelectedItemPosition();
                    VirtualGymSupplementationActivity.ListViewItem item = aux.get(id2);
                    item.quantidade = (String) itemSpinnerQuantidade.getItemAtPosition(position);
                    item.product_flavor = (String) itemSpinnerSabores.getItemAtPosition(itemSpinnerSabores.getSelectedItemPosition());
                    mySelectedShoppingcart.put(String.valueOf(teste.campoRerencia), item);
                    Log.d("quantidadespinner", String.valueOf(teste.campoRerencia));
                    Log.d("quaqunatispinner", teste.quantidade);
                    Log.d("quanSizespinner",""+ mySelectedShoppingcart.size());
                    // context must be MainActivity and the container fragment must be
                    // VirtualGymSupplementationActivity, or the casts throw.
                    VirtualGymSupplementationActivity frag = (VirtualGymSupplementationActivity) ((MainActivity) context).getSupportFragmentManager().findFragmentById(R.id.container);
                        frag.updateCarrinhoDados();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            itemSpinnerSabores.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    int id2 = itemSpinnerSabores.getSelectedItemPosition();
                    // Same cart write as the quantity listener, this time driven by the flavor
                    // choice.
                    VirtualGymSupplementationActivity.ListViewItem item = aux.get(id2);
                    item.product_flavor = (String) itemSpinnerSabores.getItemAtPosition(position);
                    item.quantidade = (String) itemSpinnerQuantidade.getItemAtPosition(itemSpinnerQuantidade.getSelectedItemPosition());
                    mySelectedShoppingcart.put(String.valueOf(teste.campoRerencia), item);

                    // The list is redrawn only when the new variant's price differs, so getView
                    // reselects it from the cart and shows its price.
                    if (teste.price.equals(item.price)){

                    }else{
                        datachanged();
                    }
                    VirtualGymSupplementationActivity frag = (VirtualGymSupplementationActivity) ((MainActivity) context).getSupportFragmentManager().findFragmentById(R.id.container);
                    frag.updateCarrinhoDados();

                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            final VirtualGymSupplementationActivity.ListViewItem teste2 = item;
            // Removal is left to the fragment, which gets the variant shown in this row.
            itemImageViewDeleteProduct.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        VirtualGymSupplementationActivity frag = (VirtualGymSupplementationActivity) ((MainActivity) context).getSupportFragmentManager().findFragmentById(R.id.container);
                        frag.removerProductShoppingCart(teste2);
                    }
                });


        }else{
            // Catalogue row: flavors are shown as text and the highest variant price is used.
            itemTextViewSabores.setVisibility(View.VISIBLE);
            DecimalFormat formato2 = new DecimalFormat("0.00");
            if(discount == 0.0){
                // Same unformatted printing as the cart branch, but of the highest price.
                itemTextViewPrice.setText(maiorPreco+" €");
            }else{
                // Same rounding to cents as the cart branch, applied to maiorPreco.
                float aux2 = maiorPreco * (float) (1-discount);
                float aux = Math.round(aux2 * 100);
                aux = aux / 100;
                String totalAux = formato2.format(maiorPreco) + " €";
                String totalAuxWithDiscount = formato2.format(aux) + " €";

                String style = "";
                SpannableStringBuilder builder = new SpannableStringBuilder(style);
                StrikethroughSpan strikethroughSpan = new StrikethroughSpan();

                builder.append(totalAux);
                builder.append("\n");
                builder.append(totalAuxWithDiscount);
                builder.setSpan(
                        strikethroughSpan, 0, totalAux.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                itemTextViewPrice.setText(builder, TextView.BufferType.EDITABLE);

            }
            // List text without brackets, e.g. "[A, B]" becomes "A, B".
            itemTextViewSabores.setText(sabores.toString().replace("[", "").replace("]", ""));

        }

        // In both row kinds, tapping the picture opens the fragment's image dialog for the shown
        // variant.
        itemImageViewProduct.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                VirtualGymSupplementationActivity frag = (VirtualGymSupplementationActivity) ((MainActivity) context).getSupportFragmentManager().findFragmentById(R.id.container);
                frag.showImageDialog(item.image);
            }
        });

        // Cart rows hide zoom and favorites; catalogue rows set the star from the favoritos flag.
        if(item.shopping == "1"){
            itemImageViewZoom.setVisibility(View.GONE);
            itemImageViewFavoritos.setVisibility(View.GONE);

        }else{
            if(item.favoritos.equals("1")){
                itemImageViewFavoritos.setImageResource(R.drawable.icon_star_full);
            }else{
                itemImageViewFavoritos.setImageResource(R.drawable.icon_star_empty);
            }

            itemImageViewZoom.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    VirtualGymSupplementationActivity frag = (VirtualGymSupplementationActivity) ((MainActivity) context).getSupportFragmentManager().findFragmentById(R.id.container);
                    frag.showImageDialog(item.image);
                }
            });

            // Flips the icon and the item's flag locally first, then tells the fragment to add or
            // remove the favorite.
            itemImageViewFavoritos.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    if(item.favoritos.equals("1")){
                        itemImageViewFavoritos.setImageResource(R.drawable.icon_star_empty);
                        item.favoritos = "0";
                        VirtualGymSupplementationActivity frag = (VirtualGymSupplementationActivity) ((MainActivity) context).getSupportFragmentManager().findFragmentById(R.id.container);
                        frag.removeFromFav(item);
                    }else{
                        itemImageViewFavoritos.setImageResource(R.drawable.icon_star_full);
                        item.favoritos = "1";
                        VirtualGymSupplementationActivity frag = (VirtualGymSupplementationActivity) ((MainActivity) context).getSupportFragmentManager().findFragmentById(R.id.container);
                        frag.add2Fav(item);
                    }
                }
            });

        }

        return row;
    }

    /**
     * Clears the visible map and refills it from the full copy in one of four cases. "Todas as
     * Marcas" means no brand filter, and the brand and favorite checks read only each list's first
     * variant. Lists are cloned shallowly, so the variant objects stay shared.
     */
    public void filter(String brand, boolean switchComFavoritos){

        items.clear();

        if (brand.equals("Todas as Marcas") && !switchComFavoritos) {
            items.putAll(arraylist);
        } else if (brand.equals("Todas as Marcas") && switchComFavoritos) {
            Iterator it = arraylist.keySet().iterator();
            while (it.hasNext()) {
                String idReferences = (String) it.next();
                ArrayList<ListViewItem> listaItems = arraylist.get(idReferences);
                if (listaItems.get(0).favoritos.equals("1")) {
                    items.put(idReferences, (ArrayList<ListViewItem>) listaItems.clone());
                }
            }
        } else if(!switchComFavoritos){
            Iterator it = arraylist.keySet().iterator();
            while (it.hasNext()) {
                String idReferences = (String) it.next();
                ArrayList<ListViewItem> listaItems = arraylist.get(idReferences);
                if (listaItems.get(0).brand.equals(brand)) {
                    items.put(idReferences, (ArrayList<ListViewItem>) listaItems.clone());
                }
            }
        }else{
            Iterator it = arraylist.keySet().iterator();
            while (it.hasNext()) {
                String idReferences = (String) it.next();
                ArrayList<ListViewItem> listaItems = arraylist.get(idReferences);
                if (listaItems.get(0).brand.equals(brand) && listaItems.get(0).favoritos.equals("1")) {
                    items.put(idReferences, (ArrayList<ListViewItem>) listaItems.clone());
                }
            }
        }

        // Redraws the list once, after all matching keys are added.
        notifyDataSetChanged();
    }


    /**
     * Public refresh hook, called from the flavor listener when the price changes.
     */
    public void datachanged() {
        notifyDataSetChanged();
    }


}
