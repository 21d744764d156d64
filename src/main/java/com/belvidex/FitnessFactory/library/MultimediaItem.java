/*
 * Holds one media content as read from the server and hands it to DownloadMediaToCacheTask through
 * the MediaItem interface, whose getters return the media type, link, thumbnail link and cache
 * name. The favourite flag is not a constructor argument and is set afterwards with setFav. The
 * nested Filter hierarchy describes what a list of items can be filtered by: Type filters by media
 * type and has no children, while Category carries the ids of its sub-categories.
 */
package com.belvidex.FitnessFactory.library;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One media content (1 image, 2 video, 3 pdf, 4 audio). The link is a template with
 * #idConteudosMedia#, #numSocio#, #typeOS# and #token#, which the screens fill in.
 */
public class MultimediaItem implements Serializable, DownloadMediaToCacheTask.MediaItem {

    public int idConteudosMedia;
    public int idTiposMedia;
    public int idCategoriasConteudo;
    public String descricao;
    public String descricaoLonga;
    public String descricaoTipoConteudo;
    public String dataRegisto;
    private String link;
    private String linkThumbnail;
    /**
     * Not set by the constructor, so every new item starts as false until setFav is called.
     */
    private boolean fav;

    public MultimediaItem(int idConteudosMedia, int idTiposMedia, int idCategoriasConteudo, String descricao,
                          String descricaoLonga, String descricaoTipoConteudo, String dataInicio, String link,
                          String linkThumbnail) {
        this.idConteudosMedia = idConteudosMedia;
        this.idTiposMedia = idTiposMedia;
        this.idCategoriasConteudo = idCategoriasConteudo;
        this.descricao = descricao;
        this.descricaoLonga = descricaoLonga;
        this.descricaoTipoConteudo = descricaoTipoConteudo;
        // The constructor's dataInicio argument is stored as dataRegisto.
        this.dataRegisto = dataInicio;
        this.link = link;
        this.linkThumbnail = linkThumbnail;
    }

    @Override
    public int getIdTiposMedia() {
        return idTiposMedia;
    }

    @Override
    public String getLink() {
        return link;
    }

    @Override
    public String getLinkThumbnail() {
        return linkThumbnail;
    }

    /** File name (without extension) of this media in the download cache. */
    @Override
    public String getMedia() {
        // Built only from the id: for example, idConteudosMedia 42 gives "media_42", so two items
        // with the same id map to the same cache file.
        return "media_" + idConteudosMedia;
    }

    public boolean isFav() {
        return fav;
    }

    public void setFav(boolean fav) {
        this.fav = fav;
    }

    /** A media type or category the list can be filtered by. */
    public static abstract class Filter implements Serializable {
        public String descricao;
        /**
         * Starts false for each new filter.
         */
        private boolean active;

        Filter(String descricao) {
            this.descricao = descricao;
        }

        public abstract int getId();

        /** Ids of the sub-categories. */
        public abstract List<Integer> getListIdFilho();

        public String getDescricao() {
            return descricao;
        }

        public boolean isActive() {
            return active;
        }

        public void setActive(boolean active) {
            this.active = active;
        }
    }

    public static class Type extends Filter {
        public int idTiposMedia;

        public Type(int idTiposMedia, String descricao) {
            super(descricao);
            this.idTiposMedia = idTiposMedia;
        }

        @Override
        public int getId() {
            return idTiposMedia;
        }

        @Override
        public List<Integer> getListIdFilho() {
            // Returns a fresh empty list on each call, so anything added to it is lost and does
            // not change the filter.
            return new ArrayList<Integer>();
        }
    }

    public static class Category extends Filter {
        public int idCategoriasConteudo;
        public List<Integer> listIdCategoriasConteudoFilho;

        public Category(int idCategoriasConteudo, String descricao, List<Integer> listIdCategoriasConteudoFilho) {
            super(descricao);
            this.idCategoriasConteudo = idCategoriasConteudo;
            // Stored as passed, not copied: later changes to the caller's list show in this
            // category, and if the caller passes null, getListIdFilho returns null.
            this.listIdCategoriasConteudoFilho = listIdCategoriasConteudoFilho;
        }

        @Override
        public int getId() {
            return idCategoriasConteudo;
        }

        @Override
        public List<Integer> getListIdFilho() {
            return listIdCategoriasConteudoFilho;
        }
    }
}
