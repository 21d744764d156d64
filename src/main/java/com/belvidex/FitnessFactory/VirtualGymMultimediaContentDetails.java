package com.belvidex.FitnessFactory;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvidex.FitnessFactory.library.ConstantsNew;
import com.belvidex.FitnessFactory.library.DatesUtilities;
import com.belvidex.FitnessFactory.library.MultimediaItem;
import com.squareup.picasso.Picasso;

/**
 * One media item of VirtualGymMultimediaContent (request 8100): extras int position, Serializable
 * mediaItem (MultimediaItem) and String categoria ("Parent > Child"). Shows the item, plays it in
 * MediaFullScreen with its link filled in the way the list fills it, and toggles the favourite
 * through the list's static addToFavs/removeFromFavs. Once the favourite was touched, closing
 * returns 8101 with the item (its final favourite state) under mediaItem.
 */
public class VirtualGymMultimediaContentDetails extends AppCompatActivity {

    private MultimediaItem item;
    private String categoria;
    private boolean favChanged = false;

    private ImageView imageViewThumb;
    private TextView textViewNome, textViewTipo, textViewCategoria, textViewData, textViewDescricaoLonga;
    private ImageButton imageViewAddRemoveFavs;
    private Button bt_playMedia;

    SharedPreferences prefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!ConstantsNew.tablet)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.multimedia_content_details);

        prefs = getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);

        item = (MultimediaItem) getIntent().getSerializableExtra("mediaItem");
        categoria = getIntent().getStringExtra("categoria");

        importarAssets();

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        textViewNome.setText(item.descricao);
        textViewTipo.setText(item.descricaoTipoConteudo);
        // The same type badges as the list rows: 1 image, 2 video, 3 pdf, 4 audio.
        if (item.getIdTiposMedia() == 1) {
            textViewTipo.setBackgroundResource(R.drawable.media_image_type_background);
        } else if (item.getIdTiposMedia() == 2) {
            textViewTipo.setBackgroundResource(R.drawable.media_video_type_background);
        } else if (item.getIdTiposMedia() == 3) {
            textViewTipo.setBackgroundResource(R.drawable.media_pdf_type_background);
        } else if (item.getIdTiposMedia() == 4) {
            textViewTipo.setBackgroundResource(R.drawable.media_audio_type_background);
        }
        textViewCategoria.setText(categoria != null ? categoria : "");
        textViewData.setText(DatesUtilities.convertDateToExt(item.dataRegisto));
        if (item.descricaoLonga != null && !item.descricaoLonga.equals("null")) {
            textViewDescricaoLonga.setText(item.descricaoLonga);
        }

        Picasso.get().load(item.getLinkThumbnail()).into(imageViewThumb);

        setFavIcon(item.isFav());

        imageViewAddRemoveFavs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // As in the list: flag and icon change at once, and addToFavs/removeFromFavs put
                // both back through revertFavs when the server does not confirm.
                favChanged = true;
                item.setFav(!item.isFav());
                if (item.isFav()) {
                    VirtualGymMultimediaContent.addToFavs(VirtualGymMultimediaContentDetails.this, item.idConteudosMedia, imageViewAddRemoveFavs, item);
                } else {
                    VirtualGymMultimediaContent.removeFromFavs(VirtualGymMultimediaContentDetails.this, item.idConteudosMedia, imageViewAddRemoveFavs, item);
                }
                setFavIcon(item.isFav());
            }
        });

        bt_playMedia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The link template is filled the way the list fills it.
                String tmpURL = item.getLink().replace("#idConteudosMedia#", String.valueOf(item.idConteudosMedia)).replace("#numSocio#", prefs.getString("numSocio", "")).replace("#typeOS#", "6");
                // logged before the token is inserted
                Log.d("RESTCLIENT", tmpURL);
                tmpURL = tmpURL.replace("#token#", prefs.getString("accessToken", ""));

                Intent i = new Intent(getApplicationContext(), MediaFullScreen.class);
                i.putExtra("webViewDirectLink", tmpURL);
                startActivity(i);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!ConstantsNew.tablet)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    private void importarAssets() {
        imageViewThumb = (ImageView) findViewById(R.id.imageViewMediaDetailsThumb);
        textViewNome = (TextView) findViewById(R.id.textViewMediaDetailsNome);
        textViewTipo = (TextView) findViewById(R.id.textViewMediaDetailsTipo);
        textViewCategoria = (TextView) findViewById(R.id.textViewMediaDetailsCategoria);
        textViewData = (TextView) findViewById(R.id.textViewMediaDetailsData);
        textViewDescricaoLonga = (TextView) findViewById(R.id.textViewMediaDetailsDescricaoLonga);
        imageViewAddRemoveFavs = (ImageButton) findViewById(R.id.imageButtonMediaDetailsFav);
        bt_playMedia = (Button) findViewById(R.id.bt_playMedia);
    }

    private void setFavIcon(boolean fav) {
        if (fav) {
            imageViewAddRemoveFavs.setImageResource(R.drawable.favorite_bar_button);
        } else {
            imageViewAddRemoveFavs.setImageResource(R.drawable.not_favorite_bar_button);
        }
    }

    /**
     * The result is set here, when the screen closes, so that it carries the favourite state left
     * after any revert by the server's answer.
     */
    @Override
    public void finish() {
        if (favChanged) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("mediaItem", item);
            setResult(8101, returnIntent);
        }
        super.finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
