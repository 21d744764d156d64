/*
 * Checks that the signed-in main screen opens the right section from both the home grid and the
 * drawer. section() names the fragment in R.id.container by simple class name, so both tests wait
 * on plain strings. The grid test clicks the METAS tile and hands the menu's result back to
 * MainActivity by hand. The drawer test opens each listed row in turn and waits for that row's
 * fragment.
 */
package com.belvidex.FitnessFactory;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belvidex.FitnessFactory.navigationdrawer.MainActivity;

import org.junit.Test;

import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** J4: the home grid's tiles and the drawer's rows open their screens. */
public class NavigationTest extends AppTestBase {

    /**
     * Gives "nothing" when no fragment is attached, so a waiting lambda never dereferences null; a
     * goals screen yields "VirtualGymGoalsActivity".
     */
    private static String section(MainActivity main) {
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.container);
        return shown == null ? "nothing" : shown.getClass().getSimpleName();
    }

    @Test
    public void aHomeGridTileOpensItsSection() {
        MainActivity main = signIn();
        VirtualGymMenu menu = next(main, VirtualGymMenu.class);
        ViewGroup grid = menu.findViewById(R.id.mainGridLayout);
        // Finds the tile by its label text instead of its position, so the check does not depend
        // on the grid's order.
        for (int i = 0; i < grid.getChildCount(); i++) {
            if ("METAS".equals(((TextView) grid.getChildAt(i).findViewById(R.id.textViewOfType)).getText().toString())) {
                grid.getChildAt(i).performClick();
            }
        }
        // The menu must finish with RESULT_OK. Robolectric does not deliver activity results, so
        // the next statement passes the menu's intent, code and data to MainActivity as the system
        // would.
        assertEquals(Activity.RESULT_OK, shadowOf(menu).getResultCode());
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent,
                shadowOf(menu).getResultCode(), shadowOf(menu).getResultIntent());
        waitFor(() -> section(main).equals("VirtualGymGoalsActivity"));
    }

    @Test
    public void eachDrawerRowOpensItsSection() {
        MainActivity main = signIn();
        // LinkedHashMap keeps insertion order, so rows are opened in the order listed and each
        // wait starts from the section the previous row showed.
        Map<String, String> sections = new LinkedHashMap<>();
        sections.put("Plano de Treino", "VirtualGymListExercisesActivity");
        sections.put("Marcações", "VirtualGymListAppointments");
        sections.put("Metas", "VirtualGymGoalsActivity");
        sections.put("Mensagens", "VirtualGymListNotificationsActivity");
        sections.put("Avaliação Física", "VirtualGymPhysicalCondictionData");
        sections.put("Mapa de Aulas", "VirtualGymOnlineReservActivity");
        sections.put("Suplementação", "VirtualGymSupplementationActivity");
        sections.put("Plano Alimentar", "VirtualGymFoodPlanActivity");
        sections.put("Lista de Compras", "VirtualGymShoppingList");
        sections.put("Serviços PT", "VirtualGymPTInfoActivity");
        sections.put("Disponibilidade PT", "VirtualGymCheckPtAvailability");
        sections.put("Questionários", "VirtualGymInquiryHistory");
        sections.put("Conteúdos", "VirtualGymMultimediaContent");
        sections.put("Partilhar Aplicação", "VirtualGymShareApp");
        // The settings row's label is read from resources rather than written out like the others.
        sections.put(main.getString(R.string.title_Definições), "SettingsFragment");
        for (Map.Entry<String, String> row : sections.entrySet()) {
            openSection(main, row.getKey());
            // Each row's fragment must show before the next row is opened; the lambda captures the
            // current entry, so each wait checks its own class name.
            waitFor(() -> section(main).equals(row.getValue()));
        }
    }
}
