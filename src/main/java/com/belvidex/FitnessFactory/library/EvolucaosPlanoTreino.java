/*
 * A plain data row pairing a training group (id, description, chart index) with one evolution
 * metric (id, description, icon name, abbreviation, response type and a regex), all stored in
 * public fields with no logic.
 */
package com.belvidex.FitnessFactory.library;

public class EvolucaosPlanoTreino {


    public Integer idRelacaoEvolucaoGruposTreino;
    public Integer idGruposPlanoTreino;
    public String descricaoGrupoTreino;
    public String chartIndex;

    public Integer idEvolucoesTreino;
    public String descricaoEvolucao;
    public String iconName;
    public String abreviatura;
    public String tipoResposta;
    /**
     * Kept as a raw string; nothing here compiles or applies it.
     */
    public String regex;

    public EvolucaosPlanoTreino(Integer idRelacaoEvolucaoGruposTreino, Integer idGruposPlanoTreino, String descricaoGrupoTreino, String chartIndex, Integer idEvolucoesTreino, String descricaoEvolucao, String iconName, String abreviatura, String tipoResposta, String regex) {
        this.idRelacaoEvolucaoGruposTreino = idRelacaoEvolucaoGruposTreino;
        this.idGruposPlanoTreino = idGruposPlanoTreino;
        this.descricaoGrupoTreino = descricaoGrupoTreino;
        this.chartIndex = chartIndex;
        this.idEvolucoesTreino = idEvolucoesTreino;
        this.descricaoEvolucao = descricaoEvolucao;
        this.iconName = iconName;
        this.abreviatura = abreviatura;
        this.tipoResposta = tipoResposta;
        this.regex = regex;
    }
}
