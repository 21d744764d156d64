package com.belvidex.FitnessFactory.lazyImages;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.belvidex.FitnessFactory.library.Constants;
import com.belvidex.FitnessFactory.library.ListaPlanoTreino;
import com.belvidex.FitnessFactory.library.SubPlanoTreino;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.HashSet;

/**
 * Fetches, from its construction on, the image of every exercise of a training plan over
 * Picasso, and hands each one to its exercise (setImageExercise), which tells the exercise's
 * observers, so the lists refresh their rows. Group classes have no exercise image and are
 * skipped.
 */
public class LazyAdapterExeImages {

    // Picasso keeps only weak references to targets, so each pending one is held here until its
    // image arrives or fails.
    private static final HashSet<Target> targetsPendentes = new HashSet<Target>();

    private Activity activity;
    private ListaPlanoTreino planoTreino;

    public LazyAdapterExeImages(Activity activity, ListaPlanoTreino planoTreino, Object a3, Object a4) {
        this.activity = activity;
        this.planoTreino = planoTreino;

        for (int i = 0; i < planoTreino.receberTamanho(); i++) {
            SubPlanoTreino exercicio = planoTreino.receberExerciciosPorIndice(i);
            String pasta = pastaDasImagens(exercicio.getClass().getSimpleName());
            if (pasta == null)
                continue;
            carregarImagem(exercicio, Constants.AMAZON_IMAGES_URL + pasta + "/" + exercicio.getIdExercicio() + ".png");
        }
    }

    /**
     * The CDN folder of each exercise type; null for a group class (no image).
     */
    private static String pastaDasImagens(String tipo) {
        if (tipo.equals(Constants.CLASS_PLANO_MUSCULACAO))
            return "musculacao";
        if (tipo.equals(Constants.CLASS_PLANO_TREINO_FUNCIONAL))
            return "treinoFuncional";
        if (tipo.equals(Constants.CLASS_PLANO_CARDIO))
            return "cardioFitness";
        if (tipo.equals(Constants.CLASS_PLANO_ALONGAMENTOS))
            return "alongamentos";
        return null;
    }

    private void carregarImagem(final SubPlanoTreino exercicio, String url) {
        Target target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                targetsPendentes.remove(this);
                exercicio.setImageExercise(bitmap);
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
        Picasso.get().load(url).into(target);
    }
}
