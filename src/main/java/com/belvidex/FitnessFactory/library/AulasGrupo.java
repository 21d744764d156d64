/*
 * Holds one group class entry of a training plan. The shared plan fields go to SubPlanoTreino, and
 * this class keeps the rest as text: weekday, hour and duration, calorie use, place, instructor
 * nickname and number, image name, short description, code and total capacity. The class adds
 * getters but no setters, so these values are fixed once it is built.
 */
package com.belvidex.FitnessFactory.library;

/**
 * Group class of a training plan (always plan letter 'Z').
 */
public class AulasGrupo extends SubPlanoTreino {

    private String diaSemana;
    private String hora;
    private String duracao;
    private String gastoCalorico;
    private String localAtividade;
    private String nickname;
    private String numFuncionario;
    private String figura;
    private String descricaoBreve;
    private String code;
    private String lotacaoTotal;

    /**
     * Every value is stored as given, as a String, with no parsing or checks, so hour, duration
     * and capacity keep whatever format the caller passes; especificacao, idExercicio and
     * observacoes come near the end of the list yet go to the super call.
     */
    public AulasGrupo(char plano, String nome, String sequencia, String diaSemana, String hora, String duracao,
                      String gastoCalorico, String localAtividade, String nickname, String numFuncionario,
                      String figura, String descricaoBreve, String code, String lotacaoTotal, String especificacao,
                      String idExercicio, String observacoes) {
        super(plano, nome, sequencia, especificacao, idExercicio, observacoes);
        this.diaSemana = diaSemana;
        this.hora = hora;
        this.duracao = duracao;
        this.gastoCalorico = gastoCalorico;
        this.localAtividade = localAtividade;
        this.nickname = nickname;
        this.numFuncionario = numFuncionario;
        this.figura = figura;
        this.descricaoBreve = descricaoBreve;
        this.code = code;
        this.lotacaoTotal = lotacaoTotal;
    }

    public String getdiaSemana() {
        return diaSemana;
    }

    public String getHora() {
        return hora;
    }

    public String getDuracao() {
        return duracao;
    }

    public String getGastoCalorico() {
        return gastoCalorico;
    }

    public String getLocalAtividade() {
        return localAtividade;
    }

    public String getNickname() {
        return nickname;
    }

    public String getNumFuncionario() {
        return numFuncionario;
    }

    /** The class image name (the server's nome_imagem). */
    public String getFigura() {
        return figura;
    }

    public String getDescricaoBreve() {
        return descricaoBreve;
    }

    public String getCode() {
        return code;
    }

    public String getLotacaoTotal() {
        return lotacaoTotal;
    }
}
