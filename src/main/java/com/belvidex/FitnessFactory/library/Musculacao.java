/*
 * Weight-training exercise that passes the fields shared by all plan exercises to SubPlanoTreino
 * and keeps its own prescription and record values as strings. Only series, carga, repeticoes and
 * intervalo can be changed after construction; the other fields are read-only.
 */
package com.belvidex.FitnessFactory.library;

/**
 * Weight-training exercise.
 */
public class Musculacao extends SubPlanoTreino {

    private String series;
    private String carga;
    private String repeticoes;
    private String intervalo;
    private String tempo;
    private String musculoAgonista;
    private String idExercicioAlongamento;
    private String numeroMaquina;
    private String regCarga;
    private String regCargaRM;

    /**
     * Fifteen of the sixteen parameters are Strings. especificacao and idExercicio come after
     * tempo, and observacoes comes after numeroMaquina, so arguments in the wrong order still
     * compile but land in the wrong fields.
     */
    public Musculacao(char plano, String nome, String sequencia, String series, String carga, String repeticoes,
                      String intervalo, String tempo, String especificacao, String idExercicio, String musculoAgonista,
                      String idExercicioAlongamento, String numeroMaquina, String observacoes, String regCarga,
                      String regCargaRM) {
        // The superclass keeps plano, nome, sequencia, especificacao, idExercicio and observacoes;
        // only the remaining values are stored here.
        super(plano, nome, sequencia, especificacao, idExercicio, observacoes);
        this.series = series;
        this.carga = carga;
        this.repeticoes = repeticoes;
        this.intervalo = intervalo;
        this.tempo = tempo;
        this.musculoAgonista = musculoAgonista;
        this.idExercicioAlongamento = idExercicioAlongamento;
        this.numeroMaquina = numeroMaquina;
        this.regCarga = regCarga;
        this.regCargaRM = regCargaRM;
    }

    /**
     * The setters replace the value as given, with no parsing or checking.
     */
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

    public String getMusculoAgonista() {
        return musculoAgonista;
    }

    public String getIdExercicioAlongamento() {
        return idExercicioAlongamento;
    }

    /** "0" when the exercise uses no machine. */
    public String getNumeroMaquina() {
        return numeroMaquina;
    }

    public String getRegCarga() {
        return regCarga;
    }

    public String getRegCargaRM() {
        return regCargaRM;
    }
}
