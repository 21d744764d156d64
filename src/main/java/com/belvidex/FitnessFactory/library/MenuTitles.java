package com.belvidex.FitnessFactory.library;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Menu captions. getMenuTitles (VirtualGymMainLoginActivity) fills the defaults from the
 * strings; at login the server's modules rename them through updateTitle and list the shown ones
 * in menuToShow. A module whose tag names no caption here is a web-page module: its link and icon
 * are kept under its title.
 */
public class MenuTitles {

    public static String title_gamification;
    public static String title_Plano_Treino;
    public static String title_marcacoes;
    public static String title_Metas;
    public static String title_Notifications;
    public static String title_Avaliacao_Fisica;
    public static String title_Mapa_de_Aulas;
    public static String title_Mapa_de_Aulas_fav;
    public static String title_Lista_Suplementacao;
    public static String title_Plano_Alimentar;
    public static String title_Lista_Compras;
    public static String title_info_pt;
    public static String title_disp_pt;
    public static String title_inquiries;
    public static String title_Definições;
    public static String title_Sair;
    public static String title_Content;
    public static String title_Content_Fav;
    public static String title_ShareApp;

    /** Titles of the modules the server marks active, in the server's order. */
    public static ArrayList<String> menuToShow = new ArrayList<String>();
    /** Titles of the modules that show the NPS inquiry. */
    public static ArrayList<String> menuThatShowNps = new ArrayList<String>();
    /** Web-page modules: title -> link, title -> drawable name. */
    public static HashMap<String, String> extraTitleLinks = new HashMap<String, String>();
    public static HashMap<String, String> extraTitleIcon = new HashMap<String, String>();

    /**
     * tagAndroid is the name of the caption field to set ("title_Plano_Treino", ...). Any other
     * tag is a web-page module shown under descricao.
     */
    public static void updateTitle(String tagAndroid, String descricao, String webViewLink, String iconName) {
        switch (tagAndroid) {
            case "title_gamification": title_gamification = descricao; break;
            case "title_Plano_Treino": title_Plano_Treino = descricao; break;
            case "title_marcacoes": title_marcacoes = descricao; break;
            case "title_Metas": title_Metas = descricao; break;
            case "title_Notifications": title_Notifications = descricao; break;
            case "title_Avaliacao_Fisica": title_Avaliacao_Fisica = descricao; break;
            case "title_Mapa_de_Aulas": title_Mapa_de_Aulas = descricao; break;
            case "title_Mapa_de_Aulas_fav": title_Mapa_de_Aulas_fav = descricao; break;
            case "title_Lista_Suplementacao": title_Lista_Suplementacao = descricao; break;
            case "title_Plano_Alimentar": title_Plano_Alimentar = descricao; break;
            case "title_Lista_Compras": title_Lista_Compras = descricao; break;
            case "title_info_pt": title_info_pt = descricao; break;
            case "title_disp_pt": title_disp_pt = descricao; break;
            case "title_inquiries": title_inquiries = descricao; break;
            case "title_Definições": title_Definições = descricao; break;
            case "title_Sair": title_Sair = descricao; break;
            case "title_Content": title_Content = descricao; break;
            case "title_Content_Fav": title_Content_Fav = descricao; break;
            case "title_ShareApp": title_ShareApp = descricao; break;
            default:
                extraTitleLinks.put(descricao, webViewLink);
                extraTitleIcon.put(descricao, iconName);
                break;
        }
    }
}
