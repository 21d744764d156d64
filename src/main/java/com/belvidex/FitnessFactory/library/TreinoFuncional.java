/*
 * Functional-training exercise that hands the fields common to all plan exercises to
 * SubPlanoTreino and stores its own prescription and recorded values as strings. series, carga,
 * repeticoes, intervalo and tempo can be changed after construction; the other fields are fixed.
 */
package com.belvidex.FitnessFactory.library;

/**
 * Functional-training exercise.
 */
public class TreinoFuncional extends SubPlanoTreino {

    private String series;
    private String carga;
    private String repeticoes;
    private String intervalo;
    private String valorExtra;
    private String musculoAgonista;
    private String tempo;
    private String regCarga;
    private String regRepeticoes;

    /**
     * The argument order differs from Musculacao: valorExtra follows intervalo, and tempo follows
     * musculoAgonista, with especificacao and idExercicio in between. Using one constructor's
     * order for the other still compiles but swaps fields.
     */
    public TreinoFuncional(char plano, String nome, String sequencia, String series, String carga, String repeticoes,
                           String intervalo, String valorExtra, String especificacao, String idExercicio,
                           String musculoAgonista, String tempo, String observacoes, String regCarga,
                           String regRepeticoes) {
        // plano, nome, sequencia, especificacao, idExercicio and observacoes go to the superclass;
        // the rest stays in this class.
        super(plano, nome, sequencia, especificacao, idExercicio, observacoes);
        this.series = series;
        this.carga = carga;
        this.repeticoes = repeticoes;
        this.intervalo = intervalo;
        this.valorExtra = valorExtra;
        this.musculoAgonista = musculoAgonista;
        this.tempo = tempo;
        this.regCarga = regCarga;
        this.regRepeticoes = regRepeticoes;
    }

    public String getSeries() {
        return series;
    }

    public void setSeries(String series) {
        this.series = series;
    }

    public String getCarga() {
        return carga;
    }

    public void setCarga(String carga) {
        this.carga = carga;
    }

    public String getRepeticoes() {
        return repeticoes;
    }

    public void setRepeticoes(String repeticoes) {
        this.repeticoes = repeticoes;
    }

    public String getIntervalo() {
        return intervalo;
    }

    public void setIntervalo(String intervalo) {
        this.intervalo = intervalo;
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

    /**
     * regCarga and regRepeticoes are read-only and returned exactly as passed in.
     */
    public String getRegCarga() {
        return regCarga;
    }

    public String getRegRepeticoes() {
        return regRepeticoes;
    }
}
