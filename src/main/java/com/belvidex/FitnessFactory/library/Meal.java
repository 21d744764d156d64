/*
 * Holds one food entry of a meal: the food id, quantity, amount in the unit, the unit, a
 * description, the raw JSON it came from, and a list of nutrient rows; every value is kept as a
 * string.
 */
package com.belvidex.FitnessFactory.library;

import java.util.ArrayList;

public class Meal {

    public String idAlimentos;
    public String quantidade;
    public String quantidadeNaUnidade;
    public String unidade;
    public String desc;
    public String json;
    public ArrayList<NutritionInfo> nutritionInfo;

    public Meal(String idAlimentos, String quantidade, String quantidadeNaUnidade, String unidade, String desc, String json) {
        this.idAlimentos = idAlimentos;
        this.quantidade = quantidade;
        this.quantidadeNaUnidade = quantidadeNaUnidade;
        this.unidade = unidade;
        this.desc = desc;
        this.json = json;
        // Starts empty; callers fill it with NutritionInfo rows.
        nutritionInfo = new ArrayList<>();

    }


    /**
     * One nutrient line, with the value per 100, total and per-portion amounts kept as strings,
     * plus a tag, an integer level and a unit.
     */
    public static class NutritionInfo{
        public String descricao;
        public String abreviatura;
        public String valorPor100;
        public String valorTotal;
        public String valorPorcao;
        public String tag;
        public Integer nivel;
        public String unidade;

        public NutritionInfo(String descricao, String abreviatura, String valorPor100, String valorTotal, String valorPorcao, String tag, Integer nivel, String unidade) {
            this.descricao = descricao;
            this.abreviatura = abreviatura;
            this.valorPor100 = valorPor100;
            this.valorTotal = valorTotal;
            this.valorPorcao = valorPorcao;
            this.tag = tag;
            this.nivel = nivel;
            this.unidade = unidade;
        }
    }
}
