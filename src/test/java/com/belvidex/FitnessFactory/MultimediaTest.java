/*
 * Tests the media contents screen against the backend's "mediaContent" and "mediaFavourites"
 * records: adding and listing favourites, filtering by category and subcategory chips, the details
 * screen with playing and removing a favourite, and a favourite the server refuses. The lists are
 * RecyclerViews that are laid out by hand through layOut before their rows are read, and
 * favouritesOfMember reads the member's favourites under the backend lock.
 */
package com.belvidex.FitnessFactory;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.belvidex.FitnessFactory.navigationdrawer.MainActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J21: the member's media contents, favourites, filters, details and playing a content. */
public class MultimediaTest extends AppTestBase {

    private static RecyclerView openContents(MainActivity main) {
        openSection(main, "Conteúdos");
        RecyclerView list = main.findViewById(R.id.listViewContent);
        // Waits until the adapter holds at least one content row.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        return list;
    }

    /** Lays the list out as the screen would, so that its rows exist. */
    private static RecyclerView layOut(RecyclerView list) {
        // The 20000 pixel height lets every row of these short lists receive a view holder, which
        // texts and row depend on.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        return list;
    }

    private static List<String> texts(RecyclerView list, int textId) {
        layOut(list);
        List<String> texts = new ArrayList<>();
        // Reads the text of each adapter position in order; a position without a holder throws.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            texts.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(textId)).getText().toString());
        }
        return texts;
    }

    private static View row(RecyclerView list, int textId, String text) {
        // When the text is absent, indexOf gives -1, the holder lookup returns null and the call
        // throws.
        return layOut(list).findViewHolderForAdapterPosition(texts(list, textId).indexOf(text)).itemView;
    }

    private static int icon(View button) {
        // Returns the resource id the button's drawable was created from, as recorded by
        // Robolectric's shadow, so that it can be compared with the favourite drawables.
        return shadowOf(((ImageButton) button).getDrawable()).getCreatedFromResId();
    }

    private List<String> favouritesOfMember() {
        List<String> ids = new ArrayList<>();
        synchronized (backend) {
            // Collects the content ids in the favourite records of member 1024.
            for (JsonObject favourite : records(backend.data().getAsJsonArray("mediaFavourites"), "numSocio", "1024")) {
                ids.add(favourite.get("fk_idConteudosMedia").getAsString());
            }
        }
        return ids;
    }

    @Test
    public void favouriteAddedIsKeptAndListedUnderFavouritesOnly() {
        MainActivity main = signIn();
        RecyclerView list = openContents(main);
        assertEquals(Arrays.asList("Aquecimento de 10 minutos", "Agachamento com barra", "Guia de hidratação"), texts(list, R.id.textViewNome));
        // "Agachamento com barra" starts as a favourite, so its star uses the favourite drawable.
        assertEquals(R.drawable.favorite_bar_button, icon(row(list, R.id.textViewNome, "Agachamento com barra").findViewById(R.id.imageViewAddRemoveFavs)));

        // Starring content 1 must add it to the member's favourites on the backend.
        row(list, R.id.textViewNome, "Aquecimento de 10 minutos").findViewById(R.id.imageViewAddRemoveFavs).performClick();
        waitFor(() -> favouritesOfMember().contains("1"));

        shadowOf(main).clickMenuItem(R.id.select_favorites);
        // The favourites filter lists the two favourites in the list's order.
        assertEquals(Arrays.asList("Aquecimento de 10 minutos", "Agachamento com barra"), texts(list, R.id.textViewNome));

        // loaded again, the new favourite comes back from the server as one
        RecyclerView again = openContents(main);
        shadowOf(main).clickMenuItem(R.id.select_favorites);
        // The favourites shown after a fresh load must match, so the added favourite came back
        // from the server.
        assertEquals(Arrays.asList("Aquecimento de 10 minutos", "Agachamento com barra"), texts(again, R.id.textViewNome));
    }

    @Test
    public void categoryChipsFilterByCategoryAndSubcategory() {
        MainActivity main = signIn();
        RecyclerView list = openContents(main);
        RecyclerView categories = main.findViewById(R.id.listViewFilterCategories);
        RecyclerView subcategories = main.findViewById(R.id.listViewFilterSubCategories);
        assertEquals(Arrays.asList("Todos", "Treino"), texts(categories, R.id.textViewDesc));

        // Choosing "Treino" keeps its two contents and shows its subcategory chips.
        row(categories, R.id.textViewDesc, "Treino").performClick();
        assertEquals(Arrays.asList("Aquecimento de 10 minutos", "Agachamento com barra"), texts(list, R.id.textViewNome));
        assertEquals(View.VISIBLE, subcategories.getVisibility());
        assertEquals(Arrays.asList("Todos", "Cardio", "Força"), texts(subcategories, R.id.textViewDesc));

        row(subcategories, R.id.textViewDesc, "Força").performClick();
        // "Força" narrows the list to one content.
        assertEquals(Arrays.asList("Agachamento com barra"), texts(list, R.id.textViewNome));

        row(categories, R.id.textViewDesc, "Todos").performClick();
        assertEquals(3, texts(list, R.id.textViewNome).size());
        assertEquals(View.GONE, subcategories.getVisibility());
    }

    @Test
    public void detailsPlayTheFilledLinkAndRemoveTheFavourite() {
        MainActivity main = signIn();
        RecyclerView list = openContents(main);
        row(list, R.id.textViewNome, "Agachamento com barra").performClick();
        VirtualGymMultimediaContentDetails details = next(main, VirtualGymMultimediaContentDetails.class);
        assertEquals("Agachamento com barra", ((TextView) details.findViewById(R.id.textViewMediaDetailsNome)).getText().toString());
        assertEquals("Treino > Força", ((TextView) details.findViewById(R.id.textViewMediaDetailsCategoria)).getText().toString());

        // Play opens the full-screen player, whose web view loads the content's link filled in
        // with content id 2, member 1024 and the token.
        details.findViewById(R.id.bt_playMedia).performClick();
        MediaFullScreen player = next(details, MediaFullScreen.class);
        String token = context().getSharedPreferences("com.virtualgym", 0).getString("accessToken", "");
        assertEquals("https://media.fitnessfactory.gymsuite.example/ver?id=2&s=1024&os=6&t=" + token,
                shadowOf((WebView) player.findViewById(R.id.mediaFullScreenWebView)).getLastLoadedUrl());

        // Removing the favourite on the details screen must delete it on the backend; the screen's
        // result is then handed to main by hand, and the star in the list is redrawn as not
        // favourite.
        details.findViewById(R.id.imageButtonMediaDetailsFav).performClick();
        waitFor(() -> !favouritesOfMember().contains("2"));
        details.finish();
        shadowOf(main).receiveResult(details.getIntent(), shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
        assertEquals(R.drawable.not_favorite_bar_button, icon(row(list, R.id.textViewNome, "Agachamento com barra").findViewById(R.id.imageViewAddRemoveFavs)));
    }

    @Test
    public void favouriteTheServerRefusesIsUndoneWithItsMessage() {
        MainActivity main = signIn();
        RecyclerView list = openContents(main);
        synchronized (backend) {
            JsonArray content = backend.data().getAsJsonArray("mediaContent");
            // Removes the third content from the backend after the list has loaded, so the server
            // refuses the favourite: its message is toasted, the star goes back to not favourite,
            // and the existing favourite 2 is kept.
            content.remove(2);
        }
        View star = row(list, R.id.textViewNome, "Guia de hidratação").findViewById(R.id.imageViewAddRemoveFavs);
        star.performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Conteúdo indisponível.", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.not_favorite_bar_button, icon(star));
        assertFalse(favouritesOfMember().contains("3"));
        assertTrue(favouritesOfMember().contains("2"));
    }
}
