package com.belvidex.FitnessFactory;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.belvidex.FitnessFactory.navigationdrawer.MainActivity;
import com.google.gson.JsonObject;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J26: a web page the server names among the modules at sign-in. */
public class WebPageTest extends AppTestBase {

    private String linkOf(String title) {
        synchronized (backend) {
            JsonObject module = record(backend.data().getAsJsonArray("menuTitles"), "descricao", title);
            return module == null ? null : module.get("webViewLink").getAsString();
        }
    }

    @Test
    public void webPageModuleIsATileAndItsDrawerRowLoadsThePage() {
        MainActivity main = signIn();
        VirtualGymMenu menu = next(main, VirtualGymMenu.class);
        ViewGroup grid = menu.findViewById(R.id.mainGridLayout);
        boolean tile = false;
        for (int i = 0; i < grid.getChildCount(); i++) {
            tile |= "LOJA ONLINE".equals(((TextView) grid.getChildAt(i).findViewById(R.id.textViewOfType)).getText().toString());
        }
        assertTrue(tile);

        openSection(main, "Loja Online");
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(shown instanceof VirtualGymGenericWebViewFragment);
        WebView page = shown.getView().findViewById(R.id.webView);
        assertEquals(View.VISIBLE, page.getVisibility());
        assertEquals(linkOf("Loja Online"), shadowOf(page).getLastLoadedUrl());
    }
}
