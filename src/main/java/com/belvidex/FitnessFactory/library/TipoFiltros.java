package com.belvidex.FitnessFactory.library;

/**
 * One section of a filter dialog. grupo names the checkbox group in DinamicFilterDialog's maps,
 * or is "null" for the date section, whose result is "dateFilter=1?<dataFim>##<dataInicio>".
 */
public class TipoFiltros {

    public int idTiposFiltro;
    public String descricao;
    public String grupo;
    public boolean active = false;
    public String filterResult = "";

    public TipoFiltros(int idTiposFiltro, String descricao, String grupo) {
        this.idTiposFiltro = idTiposFiltro;
        this.descricao = descricao;
        this.grupo = grupo;
    }
}
