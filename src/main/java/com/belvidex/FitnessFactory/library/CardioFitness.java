/*
 * Holds one cardio exercise of a training plan. The shared plan fields go to SubPlanoTreino, and
 * the prescribed time, speed, incline or level and FCT are kept as editable text. The recorded
 * distance, calories and heart rate are set only by the constructor and can only be read
 * afterwards.
 */
package com.belvidex.FitnessFactory.library;

/**
 * Cardio exercise.
 */
public class CardioFitness extends SubPlanoTreino {

    private String tempo;
    private String velocidade;
    private String inclinacaoNivel;
    private String FCT;
    private String valorExtra;
    private String regDistancia;
    private String regCalorias;
    private String regFrequenciaCardiaca;

    /**
     * Arguments are stored unchanged, with especificacao, idExercicio and observacoes between the
     * prescription values and the three recorded values; since all are Strings, a caller that
     * swaps them gets no error, only wrong fields.
     */
    public CardioFitness(char plano, String nome, String sequencia, String tempo, String velocidade,
                         String inclinacaoNivel, String FCT, String valorExtra, String especificacao, String idExercicio,
                         String observacoes, String regDistancia, String regCalorias, String regFrequenciaCardiaca) {
        super(plano, nome, sequencia, especificacao, idExercicio, observacoes);
        this.tempo = tempo;
        this.velocidade = velocidade;
        this.inclinacaoNivel = inclinacaoNivel;
        this.FCT = FCT;
        this.valorExtra = valorExtra;
        this.regDistancia = regDistancia;
        this.regCalorias = regCalorias;
        this.regFrequenciaCardiaca = regFrequenciaCardiaca;
    }

    public String getTempo() {
        return tempo;
    }

    public void setTempo(String tempo) {
        this.tempo = tempo;
    }

    public String getVelocidade() {
        return velocidade;
    }

    public void setVelocidade(String velocidade) {
        this.velocidade = velocidade;
    }

    public String getInclinacaoNivel() {
        return inclinacaoNivel;
    }

    /** Sets the incline/level (the name is the one the callers use). */
    public void setInclinacaiNivel(String inclinacaoNivel) {
        // Writes the same field that getInclinacaoNivel reads.
        this.inclinacaoNivel = inclinacaoNivel;
    }

    public String getFCT() {
        return FCT;
    }

    public void setFCT(String FCT) {
        this.FCT = FCT;
    }

    public String getRegDistancia() {
        return regDistancia;
    }

    public String getRegCalorias() {
        return regCalorias;
    }

    public String getRegFrequenciaCardiaca() {
        return regFrequenciaCardiaca;
    }
}
