/*
 * Holds one stretching exercise of a training plan. The fields shared by plan entries go to
 * SubPlanoTreino, and series, time, an extra value and the agonist muscle are kept here as text;
 * only series and time have setters.
 */
package com.belvidex.FitnessFactory.library;

/**
 * Stretching exercise.
 */
public class Alongamentos extends SubPlanoTreino {

    private String series;
    private String tempo;
    private String valorExtra;
    private String musculoAgonista;

    public Alongamentos(char plano, String nome, String sequencia, String series, String tempo, String valorExtra,
                        String especificacao, String idExercicio, String musculoAgonista, String observacoes) {
        // Only six arguments go to the super call, and series, tempo and valorExtra sit between
        // sequencia and especificacao in the argument list.
        super(plano, nome, sequencia, especificacao, idExercicio, observacoes);
        this.series = series;
        this.tempo = tempo;
        this.valorExtra = valorExtra;
        this.musculoAgonista = musculoAgonista;
    }

    public String getSeries() {
        return series;
    }

    public void setSeries(String series) {
        this.series = series;
    }

    public String getTempo() {
        return tempo;
    }

    public void setTempo(String tempo) {
        this.tempo = tempo;
    }

    public String getMusculoAgonista() {
        return musculoAgonista;
    }
}
