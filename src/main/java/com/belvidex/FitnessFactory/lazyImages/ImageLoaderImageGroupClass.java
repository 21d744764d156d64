package com.belvidex.FitnessFactory.lazyImages;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.belvidex.FitnessFactory.VirtualGymListClassesActivity.ClassesItem;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;

/**
 * Loads group-class images over Picasso, cached under the image name (nome_imagem) rather than
 * the URL, so one picture is fetched once for every class that uses it.
 */
public class ImageLoaderImageGroupClass {

    // Picasso keeps only weak references to targets, so each pending one is held here until its
    // image arrives or fails.
    private static final HashSet<Target> targetsPendentes = new HashSet<Target>();

    private Context context;

    public ImageLoaderImageGroupClass(Context context) {
        this.context = context;
    }

    /**
     * Downloads the image once and sets it as "imagem" on every class of every day whose
     * nome_imagem is nomeImagem. The lists draw it when their rows are next bound.
     */
    public void DisplayImage(String url, final LinkedHashMap<String, ArrayList<ClassesItem>> aulasDaSemana,
                             final String nomeImagem) {
        Target target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                targetsPendentes.remove(this);
                for (ArrayList<ClassesItem> aulasDoDia : aulasDaSemana.values()) {
                    if (aulasDoDia == null)
                        continue;
                    for (ClassesItem aula : aulasDoDia) {
                        if (nomeImagem.equals(aula.nome_imagem)) {
                            aula.imagem = bitmap;
                        }
                    }
                }
            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                targetsPendentes.remove(this);
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        };
        targetsPendentes.add(target);
        Picasso.get()
                .load(url)
                .stableKey(nomeImagem)
                .into(target);
    }

    /**
     * Loads the image into the view, cached under nomeImagem. Whatever the view already shows
     * stays there while loading and when the image cannot be fetched.
     */
    public void DisplayImage(String url, String nomeImagem, ImageView imageView) {
        Picasso.get()
                .load(url)
                .stableKey(nomeImagem)
                .noPlaceholder()
                .into(imageView);
    }
}
