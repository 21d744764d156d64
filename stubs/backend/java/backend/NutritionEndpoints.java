/*
 * Registers handlers with GymBackend, by script and action name, that answer nutrition,
 * shopping-list and supplement-store calls from the JSON lists that Call.list gives, filtered and
 * looked up through Records. Nutrient figures are scaled from per-100 values, so a food with
 * energia 250 eaten at 40 g shows 100 calories. A recipe ingredient is first multiplied by nDoses
 * over doses, so 200 g in a 4-dose recipe of which 1 dose is eaten counts as 50 g. Only favourite
 * and order change state: they append to, or remove from, the arrays that call.list returns.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Endpoints of the backend stand-in for food plans, shopping list and supplements.
 * <p>
 * State (gym-backend-seed.json): "foodPlanEvaluations" (a member's evaluations; the latest one, by dateRegisto, is
 * the member's plan), "foods" (the food table, values per 100 g or ml), "recipes" (ingredients in grams for
 * "doses" doses), "mealPlanMeals" (weekly plans: meals by weekday, referring to foods, recipes and products),
 * "monthlyPlans" (plans of the newest kind: meals with options), "foodShoppingLists" (shopping lists of old plans),
 * "prozisCategories", "prozisProducts" (one record per flavour), "prozisFavorites", "planSupplementCategories"
 * (the categories an old plan recommends), "planSupplementProducts" (the products a newer plan recommends),
 * "pickMeLocations", "prozisOrders" (orders placed), "employees", and the gym's "prozis" settings.
 * Calories, macros and shopping quantities are worked out from the food table.
 */
final class NutritionEndpoints {

    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private NutritionEndpoints() {
    }

    static void register(GymBackend backend) {
        backend.on("apiNutrition.php", "getLastFoodPlanEvaluation", true, NutritionEndpoints::lastEvaluation);
        backend.on("apiNutrition.php", "getClientMealPlanMobile", true, NutritionEndpoints::weeklyPlan);
        backend.on("apiNutrition.php", "getinformationsOfMealElement", true, NutritionEndpoints::mealElement);
        backend.on("apiNutrition.php", "getFoodMealInformationsElementNew", true, NutritionEndpoints::optionElement);
        backend.on("apiNutrition.php", "getFoodMealInformationsElementMobile", true, NutritionEndpoints::nutritionFacts);
        backend.on("apiNutrition.php", "getShoppingListOfClientMealPlanMobile", true, NutritionEndpoints::shoppingList);
        backend.on("apiNutrition.php", "getFoodShoppingListOfPlan", true, NutritionEndpoints::oldShoppingList);
        backend.on("apiNutrition.php", "getAllProzisAndRecomendedCategoriesOfPlan", true, NutritionEndpoints::categoriesOfPlan);
        backend.on("apiNutrition.php", "getRecomendedSupplementations", true, NutritionEndpoints::recommendations);
        backend.on("apiNutritionMonthlyPlan.php", "getMonthlyPlanMobile", true, NutritionEndpoints::monthlyPlan);
        backend.on("apiProzis.php", "getAllAvailableProzisProductsByCategory", true, NutritionEndpoints::products);
        backend.on("apiProzis.php", "addProductProzisToFavorites", true, call -> favourite(call, true));
        backend.on("apiProzis.php", "removeProductProzisFromFavorites", true, call -> favourite(call, false));
        backend.on("apiProzis.php", "getAllPickMeLocations", true,
                call -> Records.answer("successGetAllPickMeLocations", 1, "getAllPickMeLocations", call.list("pickMeLocations").deepCopy()));
        backend.on("apiProzis.php", "insertOrderToProzis2", true, NutritionEndpoints::order);
        backend.on("apiUsers.php", "getAllEmployeesOfGymByNumSocio", true, NutritionEndpoints::employees);
    }

    // ---------------------------------------------------------------- food plans

    /** The member's latest evaluation, with the plan type the member follows; flag 0 when there is none. */
    private static JsonObject lastEvaluation(Call call) {
        JsonObject member = call.member();
        JsonObject evaluation = latestEvaluation(call, member);
        if (evaluation == null) {
            return Records.answer("successGetLastFoodPlanEvaluation", 0);
        }
        JsonObject row = new JsonObject();
        Records.copy(evaluation, row, "id", "dateRegisto", "descricao", "cargo", "titulo", "nickname", "observacoes");
        row.add("data_registo", evaluation.get("dateRegisto"));
        JsonArray rows = new JsonArray();
        rows.add(row);
        JsonObject out = Records.answer("successGetLastFoodPlanEvaluation", 1, "getLastFoodPlanEvaluation", rows);
        out.add("typeOfFoodPlan", member.get("typeOfNutritionPlan"));
        return out;
    }

    static JsonObject latestEvaluation(Call call, JsonObject member) {
        if (member == null) {
            return null;
        }
        JsonObject latest = null;
        for (JsonElement element : Records.filter(call.list("foodPlanEvaluations"), "numSocio", member.get("numSocio").getAsString())) {
            JsonObject evaluation = element.getAsJsonObject();
            if (latest == null || text(evaluation, "dateRegisto").compareTo(text(latest, "dateRegisto")) > 0) {
                latest = evaluation;
            }
        }
        return latest;
    }

    /** The weekly plan's meals, each with its foods, recipes and supplements and their calories. */
    private static JsonObject weeklyPlan(Call call) {
        JsonArray meals = new JsonArray();
        for (JsonElement element : Records.filter(call.list("mealPlanMeals"), "idPlanoAlimentar", call.param("idPlanoAlimentar"))) {
            JsonObject meal = element.getAsJsonObject();
            JsonObject row = new JsonObject();
            row.add("nomeRefeicao", meal.get("nomeRefeicao"));
            row.add("diaSemana", meal.get("diaSemana"));
            row.add("idRefeicoesPlanoAlimentar", meal.get("idRefeicoesPlanoAlimentar"));
            JsonArray foods = new JsonArray();
            for (JsonElement ref : array(meal, "alimentos")) {
                JsonObject food = food(call, text(ref.getAsJsonObject(), "fk_idAlimentos"));
                double quantity = number(ref.getAsJsonObject(), "quantidade");
                JsonObject item = new JsonObject();
                item.addProperty("quantidade", amount(quantity));
                item.add("nome", food.get("nome"));
                item.add("abreviatura", food.get("abreviatura"));
                item.addProperty("calorias", Math.round(per(food, "energia", quantity)));
                item.add("fk_idAlimentos", food.get("idAlimentos"));
                foods.add(item);
            }
            row.add("alimentos", foods);
            row.add("receitas", recipeRows(call, meal, "sumCalorias"));
            JsonArray supplements = new JsonArray();
            for (JsonElement ref : array(meal, "suplementos")) {
                JsonObject product = product(call, text(ref.getAsJsonObject(), "fk_product_id"));
                supplements.add(Records.answer("title", product.get("product_title")));
            }
            row.add("suplementos", supplements);
            meals.add(row);
        }
        return Records.answer("successGetClientMealPlanMobile", 1, "getClientMealPlanMobile", meals);
    }

    /** The plans of the newest kind stored under the id: meals with their options. */
    private static JsonObject monthlyPlan(Call call) {
        JsonArray plans = new JsonArray();
        for (JsonElement element : Records.filter(call.list("monthlyPlans"), "idPlanoAlimentar", call.param("idPlanoAlimentar"))) {
            JsonObject plan = element.getAsJsonObject();
            JsonArray meals = new JsonArray();
            for (JsonElement mealElement : array(plan, "refeicao")) {
                JsonObject meal = mealElement.getAsJsonObject();
                JsonObject mealRow = new JsonObject();
                Records.copy(meal, mealRow, "nomeRefeicao", "ordem", "horaInicio", "horaFim");
                JsonArray options = new JsonArray();
                for (JsonElement optionElement : array(meal, "opcoes")) {
                    JsonObject option = optionElement.getAsJsonObject();
                    JsonObject optionRow = new JsonObject();
                    optionRow.add("nomeOpcao", option.get("nomeOpcao"));
                    optionRow.add("observacoes", option.get("observacoes"));
                    optionRow.add("idOpcoesRefeicoes", option.get("idOpcoesRefeicoes"));
                    JsonArray foods = new JsonArray();
                    for (JsonElement ref : array(option, "alimentos")) {
                        JsonObject food = food(call, text(ref.getAsJsonObject(), "fk_idAlimentos"));
                        double quantity = number(ref.getAsJsonObject(), "quantidade");
                        JsonObject item = new JsonObject();
                        item.add("nome", food.get("nome"));
                        item.add("unidadesAbreviatura", food.get("abreviatura"));
                        item.addProperty("quantidade", amount(quantity));
                        item.addProperty("calorias", String.valueOf(Math.round(per(food, "energia", quantity))));
                        item.add("fk_idAlimentos", food.get("idAlimentos"));
                        foods.add(item);
                    }
                    optionRow.add("alimentos", foods);
                    optionRow.add("receitas", recipeRows(call, option, "sumCalorias"));
                    JsonArray supplements = new JsonArray();
                    for (JsonElement ref : array(option, "suplementos")) {
                        JsonObject product = product(call, text(ref.getAsJsonObject(), "fk_product_id"));
                        JsonObject item = new JsonObject();
                        item.add("fk_product_id", product.get("product_id"));
                        item.add("title", product.get("product_title"));
                        item.add("category", product.get("product_classification"));
                        supplements.add(item);
                    }
                    optionRow.add("suplementos", supplements);
                    options.add(optionRow);
                }
                mealRow.add("opcoes", options);
                meals.add(mealRow);
            }
            JsonObject planRow = new JsonObject();
            planRow.add("descricao", plan.get("descricao"));
            planRow.add("idTipoOpcao", plan.get("idTipoOpcao"));
            planRow.add("refeicao", meals);
            plans.add(planRow);
        }
        return Records.answer("successGetMonthlyPlanMobile", 1, "getPlanMeal", plans);
    }

    /** A weekly meal's food, or a recipe's ingredients, with their macros (the meal-details screen). */
    private static JsonObject mealElement(Call call) {
        JsonObject meal = Records.find(call.list("mealPlanMeals"), "idRefeicoesPlanoAlimentar", call.param("idRefeicaoPlanoAlimentar"));
        JsonArray rows = meal == null ? null : macroRows(call, meal, false);
        if (rows == null) {
            return Records.answer("successGetInformationsOfMealElement", 0);
        }
        return Records.answer("successGetInformationsOfMealElement", 1, "getInformationsOfMealElement", rows);
    }

    /** The same for an option of a plan of the newest kind; every row then carries its quantity. */
    private static JsonObject optionElement(Call call) {
        JsonObject option = option(call, call.param("idOpcoesRefeicoes"));
        JsonArray rows = option == null ? null : macroRows(call, option, true);
        if (rows == null) {
            return Records.answer("successGetFoodMealInformationsElementNew", 0);
        }
        return Records.answer("successGetFoodMealInformationsElementNew", 1, "getFoodMealInformationsElementNew", rows);
    }

    /**
     * Rows of macros for the food (fk_idAlimento) or the recipe (fk_idReceitas) the meal or option holds: the food
     * in the meal's quantity, or each ingredient in the meal's share of the recipe. Null when the meal holds neither.
     */
    private static JsonArray macroRows(Call call, JsonObject holder, boolean alwaysQuantity) {
        JsonArray rows = new JsonArray();
        String recipeId = call.param("fk_idReceitas");
        if (recipeId != null) {
            JsonObject ref = Records.find(array(holder, "receitas"), "fk_idReceitas", recipeId);
            if (ref == null) {
                return null;
            }
            JsonObject recipe = recipe(call, recipeId);
            double share = number(ref, "nDoses") / number(recipe, "doses");
            for (JsonElement ingredient : array(recipe, "ingredientes")) {
                JsonObject food = food(call, text(ingredient.getAsJsonObject(), "fk_idAlimentos"));
                rows.add(macroRow(food, number(ingredient.getAsJsonObject(), "quantidade") * share, true));
            }
            return rows;
        }
        JsonObject ref = Records.find(array(holder, "alimentos"), "fk_idAlimentos", call.param("fk_idAlimento"));
        if (ref == null) {
            return null;
        }
        rows.add(macroRow(food(call, call.param("fk_idAlimento")), number(ref, "quantidade"), alwaysQuantity));
        return rows;
    }

    private static JsonObject macroRow(JsonObject food, double quantity, boolean withQuantity) {
        JsonObject row = new JsonObject();
        row.add("nome", food.get("nome"));
        row.addProperty("macroLipidos", decimal(per(food, "lipidos", quantity)));
        row.addProperty("macroHC", decimal(per(food, "hidratos", quantity)));
        row.addProperty("macroProteinas", decimal(per(food, "proteinas", quantity)));
        row.addProperty("abreviatura", "g");
        row.addProperty("calorias", String.valueOf(Math.round(per(food, "energia", quantity))));
        if (withQuantity) {
            row.addProperty("quantidade", amount(quantity));
            row.add("abreviaturaReceita", food.get("abreviatura"));
        }
        return row;
    }

    /**
     * Nutrition facts of an option's food (in the option's quantity) or recipe (its ingredients for the whole recipe,
     * the recipe's totals, and the doses the option eats).
     */
    private static JsonObject nutritionFacts(Call call) {
        JsonObject option = option(call, call.param("idOpcoesRefeicoes"));
        String recipeId = call.param("fk_idReceitas");
        JsonObject ref = option == null ? null : recipeId != null
                ? Records.find(array(option, "receitas"), "fk_idReceitas", recipeId)
                : Records.find(array(option, "alimentos"), "fk_idAlimentos", call.param("fk_idAlimento"));
        if (ref == null) {
            JsonObject out = Records.answer("successGetFoodMealInformationsElementMobile", 0);
            out.addProperty("message", "Este elemento já não faz parte do seu plano alimentar.");
            return out;
        }
        JsonObject out = Records.answer("successGetFoodMealInformationsElementMobile", 1);
        JsonArray meals = new JsonArray();
        if (recipeId == null) {
            double quantity = number(ref, "quantidade");
            meals.add(ingredient(food(call, call.param("fk_idAlimento")), quantity));
            out.add("getFoodMealInformations", meals);
            return out;
        }
        JsonObject recipe = recipe(call, recipeId);
        double[] totals = new double[4];
        double grams = 0;
        for (JsonElement element : array(recipe, "ingredientes")) {
            JsonObject food = food(call, text(element.getAsJsonObject(), "fk_idAlimentos"));
            double quantity = number(element.getAsJsonObject(), "quantidade");
            meals.add(ingredient(food, quantity));
            for (int i = 0; i < NUTRIENTS.length; i++) {
                totals[i] += per(food, NUTRIENTS[i][0], quantity);
            }
            grams += quantity;
        }
        double eaten = number(ref, "nDoses") / number(recipe, "doses");
        JsonArray facts = new JsonArray();
        for (int i = 0; i < NUTRIENTS.length; i++) {
            facts.add(fact(i, totals[i] * 100 / grams, totals[i], totals[i] * eaten));
        }
        out.add("getFoodMealInformations", meals);
        out.add("getRecipeNutritionInformation", facts);
        Records.copy(recipe, out, "preparacao", "tempoPreparacao", "tempoCozedura", "observacoesDose", "imagemExiste", "idImagem");
        out.add("doseTotal", recipe.get("doses"));
        out.add("nDosescomer", ref.get("nDoses"));
        out.addProperty("quantidadeTotalReceita", amount(grams));
        return out;
    }

    /** {descricao/abreviatura, the food-table key, tag, unit} of the four nutrients the app shows. */
    private static final String[][] NUTRIENTS = {
            {"energia", "Energia", "Calorias", "cal", "kcal"},
            {"proteinas", "Proteínas", "Proteínas", "prot", "g"},
            {"hidratos", "Hidratos de carbono", "Hidratos", "carb", "g"},
            {"lipidos", "Lípidos", "Lípidos", "lip", "g"},
    };

    private static JsonObject ingredient(JsonObject food, double quantity) {
        JsonObject row = new JsonObject();
        row.add("fk_idAlimentos", food.get("idAlimentos"));
        row.addProperty("quantidade", amount(quantity));
        row.addProperty("quantidadeNaUnidade", amount(quantity));
        row.add("abreviaturaReceita", food.get("abreviatura"));
        row.add("nome", food.get("nome"));
        JsonArray facts = new JsonArray();
        for (int i = 0; i < NUTRIENTS.length; i++) {
            double total = per(food, NUTRIENTS[i][0], quantity);
            facts.add(fact(i, number(food, NUTRIENTS[i][0]), total, total));
        }
        row.add("nutritionInformation", facts);
        return row;
    }

    private static JsonObject fact(int nutrient, double per100, double total, double portion) {
        JsonObject fact = new JsonObject();
        fact.addProperty("descricao", NUTRIENTS[nutrient][1]);
        fact.addProperty("abreviatura", NUTRIENTS[nutrient][2]);
        fact.addProperty("valorPor100", decimal(per100));
        fact.addProperty("valorTotal", decimal(total));
        fact.addProperty("valorPorcao", decimal(portion));
        fact.addProperty("tag", NUTRIENTS[nutrient][3]);
        fact.addProperty("nivel", 0);
        fact.addProperty("unidade", NUTRIENTS[nutrient][4]);
        return fact;
    }

    // ---------------------------------------------------------------- shopping lists

    /** Every food the plan asks for, recipes' ingredients included, summed over its meals and options. */
    private static JsonObject shoppingList(Call call) {
        String planId = call.param("idPlanoAlimentar");
        Map<String, Double> needed = new LinkedHashMap<>();
        for (JsonElement meal : Records.filter(call.list("mealPlanMeals"), "idPlanoAlimentar", planId)) {
            addNeeds(call, meal.getAsJsonObject(), needed);
        }
        for (JsonElement plan : Records.filter(call.list("monthlyPlans"), "idPlanoAlimentar", planId)) {
            for (JsonElement meal : array(plan.getAsJsonObject(), "refeicao")) {
                for (JsonElement option : array(meal.getAsJsonObject(), "opcoes")) {
                    addNeeds(call, option.getAsJsonObject(), needed);
                }
            }
        }
        List<JsonObject> rows = new ArrayList<>();
        for (Map.Entry<String, Double> need : needed.entrySet()) {
            JsonObject food = food(call, need.getKey());
            JsonObject row = new JsonObject();
            row.add("nome", food.get("nome"));
            row.add("local", food.get("local"));
            row.addProperty("quantidade", amount(Math.round(need.getValue())));
            row.add("abreviatura", food.get("abreviatura"));
            rows.add(row);
        }
        rows.sort((a, b) -> (text(a, "local") + "\n" + text(a, "nome")).compareTo(text(b, "local") + "\n" + text(b, "nome")));
        JsonArray list = new JsonArray();
        rows.forEach(list::add);
        return Records.answer("successGetShoppingListOfClientMealPlanMobile", 1, "getShoppingListOfClientMealPlanMobile", list);
    }

    private static void addNeeds(Call call, JsonObject holder, Map<String, Double> needed) {
        for (JsonElement ref : array(holder, "alimentos")) {
            needed.merge(text(ref.getAsJsonObject(), "fk_idAlimentos"), number(ref.getAsJsonObject(), "quantidade"), Double::sum);
        }
        for (JsonElement ref : array(holder, "receitas")) {
            JsonObject recipe = recipe(call, text(ref.getAsJsonObject(), "fk_idReceitas"));
            double share = number(ref.getAsJsonObject(), "nDoses") / number(recipe, "doses");
            for (JsonElement ingredient : array(recipe, "ingredientes")) {
                needed.merge(text(ingredient.getAsJsonObject(), "fk_idAlimentos"), number(ingredient.getAsJsonObject(), "quantidade") * share, Double::sum);
            }
        }
    }

    /** The shopping list an old plan was given as such. */
    private static JsonObject oldShoppingList(Call call) {
        JsonArray rows = new JsonArray();
        for (JsonElement element : Records.filter(call.list("foodShoppingLists"), "fk_idPlanoAlimentarSuplementacao", call.param("fk_idPlanoAlimentarSuplementacao"))) {
            JsonObject row = element.getAsJsonObject().deepCopy();
            row.remove("fk_idPlanoAlimentarSuplementacao");
            rows.add(row);
        }
        return Records.answer("getFoodShoppingListOfPlan", rows);
    }

    // ---------------------------------------------------------------- supplements

    /** Every store category ("0"), the categories the plan recommends ("1") and the products it recommends. */
    private static JsonObject categoriesOfPlan(Call call) {
        String planId = call.param("fk_idPlanoAlimentarSuplementacao");
        JsonArray categories = new JsonArray();
        for (JsonElement category : call.list("prozisCategories")) {
            categories.add(category(text(category.getAsJsonObject(), "suplemento"), "0"));
        }
        for (JsonElement category : Records.filter(call.list("planSupplementCategories"), "idPlano", planId)) {
            categories.add(category(text(category.getAsJsonObject(), "suplemento"), "1"));
        }
        JsonArray products = new JsonArray();
        for (JsonElement product : Records.filter(call.list("planSupplementProducts"), "idPlano", planId)) {
            products.add(Records.answer("fk_product_id", product.getAsJsonObject().get("fk_product_id")));
        }
        return Records.answer("getSupplementationListOfPlan", categories, "getListOFRecomendations", products);
    }

    private static JsonObject category(String name, String recommended) {
        JsonObject row = Records.answer("recomendado", recommended);
        row.addProperty("suplemento", name);
        return row;
    }

    /** The names of the products the member's current plan recommends (the new store's recommendations). */
    private static JsonObject recommendations(Call call) {
        JsonObject evaluation = latestEvaluation(call, call.member());
        JsonArray rows = new JsonArray();
        List<String> seen = new ArrayList<>();
        if (evaluation != null) {
            for (JsonElement ref : Records.filter(call.list("planSupplementProducts"), "idPlano", text(evaluation, "id"))) {
                String title = text(product(call, text(ref.getAsJsonObject(), "fk_product_id")), "product_title");
                if (!seen.contains(title)) {
                    seen.add(title);
                    rows.add(Records.answer("descricao", title));
                }
            }
        }
        return Records.answer("successGetRecomendedSupplementations", 1, "getRecomendedSupplementations", rows);
    }

    /** The store's products of the asked categories, category by category, each flavour marked as the member's favourite or not. */
    private static JsonObject products(Call call) {
        JsonObject member = call.member();
        JsonObject prozis = call.data().getAsJsonObject("gym").getAsJsonObject("prozis");
        JsonObject out = Records.answer("successGetAllAvailableProzisProducts", member == null ? 0 : 1);
        if (member == null) {
            return out;
        }
        out.add("gymIdentifier", prozis == null ? JsonNull.INSTANCE : prozis.get("gymIdentifier"));
        if (prozis != null) {
            out.add("descontoClientes", prozis.get("descontoClientes"));
            out.add("commissionMode", prozis.get("commissionMode"));
        }
        JsonArray favourites = Records.filter(call.list("prozisFavorites"), "fk_numSocio", member.get("numSocio").getAsString());
        JsonArray rows = new JsonArray();
        JsonArray asked = call.body.has("categorias") ? call.body.getAsJsonArray("categorias") : new JsonArray();
        for (JsonElement category : asked) {
            for (JsonElement element : Records.filter(call.list("prozisProducts"), "product_classification", text(category.getAsJsonObject(), "nome"))) {
                JsonObject row = element.getAsJsonObject().deepCopy();
                row.addProperty("favoritos", Records.find(favourites, "product_id", text(row, "product_id")) != null ? "1" : "0");
                rows.add(row);
            }
        }
        out.add("getAllAvailableProzisProducts", rows);
        return out;
    }

    /** Marks (or unmarks) a product as one of the member's favourites. */
    private static JsonObject favourite(Call call, boolean add) {
        String key = add ? "successAddProductProzisToFavorites" : "successRemoveProductProzisFromFavorites";
        JsonObject member = call.member();
        String productId = call.param("product_id");
        if (member == null || product(call, productId) == null) {
            return Records.answer(key, 0);
        }
        String numSocio = member.get("numSocio").getAsString();
        JsonArray favourites = call.list("prozisFavorites");
        JsonObject existing = null;
        for (JsonElement element : Records.filter(favourites, "fk_numSocio", numSocio)) {
            if (productId.equals(text(element.getAsJsonObject(), "product_id"))) {
                existing = element.getAsJsonObject();
            }
        }
        if (add && existing == null) {
            JsonObject favourite = Records.answer("fk_numSocio", numSocio);
            favourite.addProperty("product_id", productId);
            favourites.add(favourite);
        } else if (!add && existing != null) {
            favourites.remove(existing);
        }
        return Records.answer(key, 1);
    }

    /** Stores an order with its items, buyer and delivery (0 to an address, 1 to a PickMe point). */
    private static JsonObject order(Call call) {
        JsonObject member = call.member();
        if (member == null || !call.body.has("items") || call.body.getAsJsonArray("items").size() == 0) {
            return Records.answer("successInsertOrderToProzis", 0);
        }
        JsonArray orders = call.list("prozisOrders");
        JsonObject order = new JsonObject();
        order.addProperty("idEncomenda", Records.nextId(orders, "idEncomenda"));
        order.add("numSocio", member.get("numSocio"));
        order.addProperty("dataEncomenda", LocalDateTime.now().format(DATE_TIME));
        Records.copy(call.body, order, "deliveryMethod", "gymIdentifier", "items", "buyerData", "addressData", "pickMeData");
        orders.add(order);
        return Records.answer("successInsertOrderToProzis", order.get("idEncomenda"));
    }

    /** The employees of the member's gym (whom the member may name as the one who helped with an order). */
    private static JsonObject employees(Call call) {
        JsonObject member = call.member();
        if (member == null) {
            return Records.answer("successGetAllEmployeesOfGymByNumSocio", 0);
        }
        JsonArray rows = new JsonArray();
        for (JsonElement element : Records.filter(call.list("employees"), "fk_idGinasio", member.get("fk_idGinasio").getAsString())) {
            JsonObject employee = element.getAsJsonObject();
            JsonObject row = new JsonObject();
            row.add("numFuncionario", employee.get("numFuncionario"));
            row.add("nickname", employee.get("nickname"));
            row.add("cargo", employee.get("cargo"));
            rows.add(row);
        }
        return Records.answer("successGetAllEmployeesOfGymByNumSocio", 1, "getAllEmployeesOfGymByNumSocio", rows);
    }

    // ---------------------------------------------------------------- helpers

    private static JsonArray recipeRows(Call call, JsonObject holder, String caloriesKey) {
        JsonArray rows = new JsonArray();
        for (JsonElement element : array(holder, "receitas")) {
            JsonObject ref = element.getAsJsonObject();
            JsonObject recipe = recipe(call, text(ref, "fk_idReceitas"));
            double share = number(ref, "nDoses") / number(recipe, "doses");
            double calories = 0;
            for (JsonElement ingredient : array(recipe, "ingredientes")) {
                calories += per(food(call, text(ingredient.getAsJsonObject(), "fk_idAlimentos")), "energia",
                        number(ingredient.getAsJsonObject(), "quantidade") * share);
            }
            JsonObject row = new JsonObject();
            row.add("nome", recipe.get("nome"));
            row.addProperty(caloriesKey, String.valueOf(Math.round(calories)));
            row.add("fk_idReceitas", recipe.get("idReceitas"));
            rows.add(row);
        }
        return rows;
    }

    /** The option with that id in any plan of the newest kind, or null. */
    private static JsonObject option(Call call, String id) {
        for (JsonElement plan : call.list("monthlyPlans")) {
            for (JsonElement meal : array(plan.getAsJsonObject(), "refeicao")) {
                JsonObject option = Records.find(array(meal.getAsJsonObject(), "opcoes"), "idOpcoesRefeicoes", id);
                if (option != null) {
                    return option;
                }
            }
        }
        return null;
    }

    private static JsonObject food(Call call, String id) {
        return Records.find(call.list("foods"), "idAlimentos", id);
    }

    private static JsonObject recipe(Call call, String id) {
        return Records.find(call.list("recipes"), "idReceitas", id);
    }

    private static JsonObject product(Call call, String id) {
        return Records.find(call.list("prozisProducts"), "product_id", id);
    }

    /** The food's value of a nutrient (per 100) for the quantity. */
    private static double per(JsonObject food, String nutrient, double quantity) {
        return number(food, nutrient) * quantity / 100;
    }

    private static JsonArray array(JsonObject record, String key) {
        return record.has(key) && record.get(key).isJsonArray() ? record.getAsJsonArray(key) : new JsonArray();
    }

    private static String text(JsonObject record, String key) {
        return record.get(key).getAsString();
    }

    private static double number(JsonObject record, String key) {
        return record.get(key).getAsDouble();
    }

    /** A quantity as the app shows it: "150", or "62.5". */
    private static String amount(double value) {
        return value == Math.rint(value) ? String.valueOf((long) value) : decimal(value);
    }

    private static String decimal(double value) {
        return String.format(Locale.ROOT, "%.1f", value);
    }
}
