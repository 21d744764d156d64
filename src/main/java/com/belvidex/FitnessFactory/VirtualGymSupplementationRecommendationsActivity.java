package com.belvidex.FitnessFactory;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belvidex.FitnessFactory.library.ConstantsNew;

import java.util.List;

/**
 * Lists the strings in VirtualGymSupplementationNewActivity.recomendations. Tapping one copies it
 * to the clipboard and returns it as "search" with ResultOK. Back and home return ResultNotOK with
 * noRec 0.
 */
public class VirtualGymSupplementationRecommendationsActivity extends AppCompatActivity {
    private ListView listViewRecomendations;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_supplementation_recomendations);

        if (!ConstantsNew.tablet) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        importAssets();

        // importAssets must run first so the ListView exists.
        addAdapterToList();

        // Customise toolbar
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }

    //Action choosed
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Gives the same NotOK result as the back button, so the caller treats both exits alike.
        if (Integer.valueOf(id) == android.R.id.home) {
            Intent intent = new Intent();
            intent.putExtra("noRec", 0);
            setResult(ConstantsNew.VirtualGymSupplementationRecommendationsActivityResultNotOK, intent);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    //Catch back button press
    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.putExtra("noRec", 0);
        setResult(ConstantsNew.VirtualGymSupplementationRecommendationsActivityResultNotOK, intent);
        finish();
    }

    /**
     * Add adapter to List
     */
    public void addAdapterToList() {
        // The adapter holds the static list itself, so the fragment must have created it before
        // this screen opens.
        CustomAdapter listViewAdapter = new CustomAdapter(getApplicationContext(), VirtualGymSupplementationNewActivity.recomendations);
        this.listViewRecomendations.setAdapter(listViewAdapter);
    }

    public void importAssets() {
        listViewRecomendations = (ListView) findViewById(R.id.listViewRecomendations);
    }


    /**
     * Adapter created to fill the needed text view for each line in the list view.
     */
    public class CustomAdapter extends BaseAdapter {

        // Creating list array to get list items
        private List<String> listItem;
        // Creating layout inflater to manage the layout
        private LayoutInflater layoutinflater;

        /**
         * Construtor for Custom Adapter
         *
         * @param context
         * @param item    array with the items to populate the TextView
         */
        public CustomAdapter(Context context, List<String> item) {
            this.listItem = item;
            layoutinflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return listItem.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position, not the string. Row text is read from listItem.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Creates the holder necessary to create the various items in the xml
            final CustomAdapter.ViewHolder holder;

            // Gets the recommendation for this position
            final String item = listItem.get(position);

            // Rows are recycled. A new view and holder are made only when none is passed in;
            // otherwise the holder comes from the view tag.
            if (convertView == null) {
                holder = new CustomAdapter.ViewHolder();
                // Define the layout build on the right format for the line in the list view
                convertView = layoutinflater.inflate(R.layout.list_item_supplementation_recomendations, parent, false);


                // Assignes the holder textView the value from the correspondent textView layout
                holder.textViewValue = (TextView) convertView.findViewById(R.id.textViewValue);

                //Create tag to easly get objetcs
                convertView.setTag(holder);

            } else {
                // If the holders is already created no need to create a new one is only needed to get the tag associated with it
                holder = (CustomAdapter.ViewHolder) convertView.getTag();
            }

            // Show the recommendation text
            holder.textViewValue.setText(item);

            // The listener is reset on every bind, so a recycled row returns its current item
            // rather than the one it was first built for.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Copy the recommendation and return it as the search term
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    // "Suplemento" is only the clip label; the copied text is the recommendation
                    // itself.
                    ClipData clip = ClipData.newPlainText("Suplemento", item);
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(VirtualGymSupplementationRecommendationsActivity.this, "Suplemento copiado para a área de transferências.", Toast.LENGTH_SHORT).show();

                    Intent intent = new Intent();
                    intent.putExtra("search", item);
                    setResult(ConstantsNew.VirtualGymSupplementationRecommendationsActivityResultOK, intent);
                    finish();

                }
            });

            return convertView;
        }

        /**
         * Holds the views of a list row
         */
        class ViewHolder {
            TextView textViewValue;
        }

    }

}
