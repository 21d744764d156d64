package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

/**
 * Endpoints of the backend stand-in for the training plan of the day, workouts, exercise records and own training plans.
 * State (gym-backend-seed.json): "trainingPlans" (each with its "exercicios" rows and its open letters "abertos"),
 * "exerciseCatalogue", "evolutionTypes", "exerciseEvolutions", "planWorkouts", "planGoals", "trainingDays",
 * "planTypes", "planOptions" and "planSettings". A plan's creation and last opening are kept as "criadoEm"/"abertoEm"
 * (yyyy-MM-dd'T'HH:mm:ss) or, in the seed, as "criadoDiasAtras"/"abertoDiasAtras" (days before today).
 */
final class PlanEndpoints {

    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final DateTimeFormatter DAY_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter END = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    /** typePlan of each exercise array of createTrainingPlanByClient / updateTrainingPlanAndExercisesByClient. */
    private static final String[][] SAVED_ARRAYS = {
            {"functionalTrainingExercises", "1"}, {"cardioExercises", "2"}, {"bodyBuildingExercises", "3"}, {"stretchingExercises", "4"}};
    /** The value fields a plan row keeps for each typePlan 1..4. */
    private static final String[][] ROW_FIELDS = {
            {"series", "carga", "repeticoes", "intervalo", "tempo"},
            {"tempo", "velocidade", "inclinacaoNivel", "FCT"},
            {"series", "carga", "repeticoes", "intervalo"},
            {"series", "tempo"}};
    private static final String[] CLASS_FIELDS = {"nome", "dia_semana", "hora", "duracao", "gasto_calorico", "localAtividade",
            "nickname", "numFuncionario", "nome_imagem", "descricao_breve", "code", "lotacaoTotal", "especificacao"};
    private static final String[] PATHOLOGIES = {"cifose", "hiperlordose", "escleose", "costa_plana", "genorecurvado", "genoflexo",
            "genovalgo", "genovaro", "pe_plano", "pe_cavo", "pe_supinado", "pe_pronado", "pe_abduto", "pe_convergente"};
    private static final String[] WEEK = {"seg", "ter", "qua", "qui", "sex", "sab", "dom"};

    private PlanEndpoints() {
    }

    static void register(GymBackend backend) {
        backend.on("api.php", "getAllTrainingPlanCreationTypesAndChallenges", true, PlanEndpoints::planMenu);
        backend.on("api.php", "setTrainingPlanMessageAsReaded", true, PlanEndpoints::markRead);
        backend.on("api.php", "startTrainningPlan", true, PlanEndpoints::start);
        backend.on("api.php", "getTrainingPlanInformationById", true, PlanEndpoints::planInformation);
        backend.on("api.php", "finishTrainingPlanOfClient", true, PlanEndpoints::finish);
        // the app sends whatever token is current with this call (it never sets it)
        backend.on("api.php", "updateExerciseFinalizedState", false, PlanEndpoints::exerciseDone);
        backend.on("api.php", "getHistoricOfEvolutionsByParameterNew", true, PlanEndpoints::evolutionHistory);
        backend.on("api.php", "addEvolutions", true, PlanEndpoints::addEvolution);
        backend.on("api.php", "updateEvolutions", true, PlanEndpoints::updateEvolution);
        backend.on("api.php", "deleteEvolutions", true, PlanEndpoints::deleteEvolution);
        backend.on("apiUsers.php", "getAllGymsAndFacebookOfClient", true, PlanEndpoints::gymsAndFacebook);
        backend.on("api.php", "getHistoricalOfTrainingPlanByClient", true, PlanEndpoints::planHistory);
        backend.on("api.php", "deleteTrainingPlanByClient", true, PlanEndpoints::deletePlan);
        backend.on("api.php", "getTraininPlanMobileByID", true, PlanEndpoints::planForEditor);
        backend.on("api.php", "getExercisesByClientMobile", true, PlanEndpoints::catalogue);
        backend.on("api.php", "getDatabaseDataByClient", true, PlanEndpoints::planOptions);
        backend.on("api.php", "createTrainingPlanByClient", true, call -> savePlan(call, false));
        backend.on("api.php", "updateTrainingPlanAndExercisesByClient", true, call -> savePlan(call, true));
        backend.on("api.php", "getAllTrainningDaysOfClient", true, PlanEndpoints::trainingDays);
        backend.on("api.php", "updateTrainningDaysOfClient", true, PlanEndpoints::saveTrainingDays);
    }

    // ---------------------------------------------------------------- the plan menu, opening and reading a plan

    /** The plan types with each one's last and last opened plan, the challenges, the unread counts and the trainer. */
    private static JsonObject planMenu(Call call) {
        JsonObject member = call.member();
        if (member == null) {
            return Records.answer("successGetAllTrainingPlanCreationTypes", 0);
        }
        String numSocio = member.get("numSocio").getAsString();
        JsonArray planTypes = new JsonArray();
        JsonObject countUnReaded = new JsonObject();
        for (JsonElement element : call.list("planTypes")) {
            JsonObject type = element.getAsJsonObject();
            int idTipo = type.get("idTipoPlanoTreino").getAsInt();
            List<JsonObject> plans = plansOf(call, numSocio, idTipo);
            JsonObject item = new JsonObject();
            item.addProperty("idTipoPlanoTreino", idTipo);
            item.add("descricao", type.get("descricao"));
            item.add("icon", type.get("icon"));
            JsonObject last = latest(plans, "criado");
            JsonObject lastOpen = latest(plans, "aberto");
            putPlanPointer(item, "last_", last, "criado");
            putPlanPointer(item, "lastOpen_", lastOpen, "aberto");
            boolean notify = idTipo != 2 && last != null && lido(last) == 0;
            item.addProperty("notificar", notify ? 1 : 0);
            item.addProperty("message", notify ? newPlanMessage(last) : "");
            planTypes.add(item);
            countUnReaded.addProperty(String.valueOf(idTipo), unread(plans));
        }
        // challenges are plans of type 4; the app files them under the negated plan id
        JsonArray challenges = new JsonArray();
        for (JsonObject plan : plansOf(call, numSocio, 4)) {
            JsonObject item = new JsonObject();
            item.add("last_id_planoTreino", plan.get("id_planoTreino"));
            item.add("descricao", plan.get("nomeDesafio"));
            if (plan.has("icon")) {
                item.add("icon", plan.get("icon"));
            }
            putDiff(item, "last_diff", when(plan, "criado"));
            putDiff(item, "lastOpen_diff", when(plan, "aberto"));
            boolean notify = lido(plan) == 0;
            item.addProperty("notificar", notify ? 1 : 0);
            item.addProperty("message", notify ? newPlanMessage(plan) : "");
            challenges.add(item);
        }
        JsonObject out = new JsonObject();
        out.addProperty("successGetAllTrainingPlanCreationTypes", 1);
        out.add("planTypes", planTypes);
        out.add("challenges", challenges);
        out.add("countUnReaded", countUnReaded);
        boolean hasManager = member.has("numGestorCliente") && !member.get("numGestorCliente").isJsonNull();
        out.addProperty("profANotificar", hasManager ? member.get("numGestorCliente").getAsString() : "-");
        out.addProperty("profANotificarNickname", hasManager ? member.get("gestorCliente").getAsString() : "");
        return out;
    }

    /**
     * What sign-in tells of the member's plans: how many are unread, as the plan menu counts them, and the one last
     * created or opened (its name, else its objective; its end, type name and scheme), null when there is none.
     */
    static void lastPlanAtLogin(Call call, String numSocio, JsonObject out) {
        List<JsonObject> plans = new ArrayList<>();
        for (JsonElement type : call.list("planTypes")) {
            plans.addAll(plansOf(call, numSocio, type.getAsJsonObject().get("idTipoPlanoTreino").getAsInt()));
        }
        out.addProperty("countUnReaded", String.valueOf(unread(plans)));
        JsonObject created = latest(plans, "criado");
        JsonObject opened = latest(plans, "aberto");
        JsonObject last = opened == null || created != null && when(created, "criado").isAfter(when(opened, "aberto")) ? created : opened;
        if (last == null) {
            for (String key : new String[]{"nomePlano", "dataFinalizacaoPlano", "MAX(id_planoTreino)", "MAX(numEsquema)"}) {
                out.add(key, JsonNull.INSTANCE);
            }
            return;
        }
        out.addProperty("nomePlano", Records.text(last, last.has("nomePlano") ? "nomePlano" : "objectivo"));
        out.addProperty("dataFinalizacaoPlano", LocalDate.parse(last.get("fim").getAsString()).format(END));
        out.add("tipoPlanoTreino", Records.find(call.list("planTypes"), "idTipoPlanoTreino", last.get("fk_idTipoPlanoTreino").getAsString()).get("descricao"));
        out.addProperty("esquema", last.get("numEsquema").getAsString());
        out.addProperty("MAX(id_planoTreino)", last.get("id_planoTreino").getAsString());
        out.addProperty("MAX(numEsquema)", last.get("numEsquema").getAsString());
    }

    private static String newPlanMessage(JsonObject plan) {
        return "O seu professor preparou um novo plano de treino (esquema " + plan.get("numEsquema").getAsString() + "). Quer começá-lo já?";
    }

    private static void putPlanPointer(JsonObject item, String prefix, JsonObject plan, String event) {
        item.add(prefix + "id_planoTreino", plan == null ? JsonNull.INSTANCE : new com.google.gson.JsonPrimitive(plan.get("id_planoTreino").getAsString()));
        putDiff(item, prefix + "diff", plan == null ? null : when(plan, event));
    }

    /** The diff of an event: minutes from now (0 or less, later events are greater), null when it never happened. */
    private static void putDiff(JsonObject item, String key, LocalDateTime time) {
        if (time == null) {
            item.add(key, JsonNull.INSTANCE);
        } else {
            item.addProperty(key, (int) ChronoUnit.MINUTES.between(LocalDateTime.now(), time));
        }
    }

    private static JsonObject markRead(Call call) {
        JsonObject plan = plan(call, call.param("fk_idPlanoTreino"));
        if (plan == null) {
            return Records.answer("successSetTrainingPlanMessageAsReaded", "0");
        }
        plan.addProperty("lido", 1);
        return Records.answer("successSetTrainingPlanMessageAsReaded", "1");
    }

    /** Opens a plan (it becomes its type's last opened one); with "plano" it also starts that letter's workout. */
    private static JsonObject start(Call call) {
        JsonObject plan = plan(call, call.param("id_planoTreino"));
        if (plan == null) {
            return Records.answer("successStartTrainningPlan", "0");
        }
        plan.addProperty("lido", 1);
        plan.addProperty("abertoEm", LocalDateTime.now().withNano(0).toString());
        String letter = call.param("plano");
        if (letter != null) {
            JsonArray open = openLetters(plan);
            if (!contains(open, letter)) {
                open.add(letter);
            }
            for (JsonElement row : plan.getAsJsonArray("exercicios")) {
                if (row.getAsJsonObject().get("plano").getAsString().equals(letter)) {
                    row.getAsJsonObject().addProperty("finalizado", "0");
                }
            }
        }
        return Records.answer("successStartTrainningPlan", "1");
    }

    /**
     * The plan with its exercises, evolution types, data, letters and open letters, in the union of the shapes of its
     * two readers (ListExercises: success key, planExercises, hasVideo; OwnListExercises: success key, user, video).
     * Without id_planoTreino it is the last opened (else last) plan of fk_idTipoPlanoTreino.
     */
    private static JsonObject planInformation(Call call) {
        JsonObject member = call.member();
        JsonObject plan = null;
        if (member != null) {
            String id = call.param("id_planoTreino");
            if (id != null) {
                plan = plan(call, id);
            } else if (call.param("fk_idTipoPlanoTreino") != null) {
                List<JsonObject> plans = plansOf(call, member.get("numSocio").getAsString(), Integer.parseInt(call.param("fk_idTipoPlanoTreino")));
                JsonObject lastOpen = latest(plans, "aberto");
                plan = lastOpen != null ? lastOpen : latest(plans, "criado");
            }
        }
        JsonObject out = new JsonObject();
        if (plan == null) {
            out.addProperty("successGetTrainingPlanInformationById", 0);
            out.addProperty("successGetLastTrainingPlanForClientOrEmployee", 0);
            return out;
        }
        String numSocio = member.get("numSocio").getAsString();
        out.addProperty("successGetTrainingPlanInformationById", 1);
        out.addProperty("successGetLastTrainingPlanForClientOrEmployee", 1);
        out.add("id_planoTreino", plan.get("id_planoTreino"));
        out.add("numEsquema", plan.get("numEsquema"));
        out.addProperty("statusLeitura", lido(plan));
        out.add("defaultVideoLink", call.data().getAsJsonObject("planSettings").get("defaultVideoLink"));
        JsonArray rows = exerciseRows(call, plan, numSocio);
        out.add("planExercises", rows);
        out.add("user", rows.deepCopy());
        out.add("evolutionsTypes", evolutionTypes(call));
        JsonArray data = new JsonArray();
        data.add(planData(plan));
        out.add("getDataTrainingPlan", data);
        TreeSet<String> letters = letters(plan);
        JsonArray numberPlans = new JsonArray();
        for (String letter : letters) {
            numberPlans.add(Records.answer("plano", letter));
        }
        out.add("getNumberTrainingPlans", numberPlans);
        JsonArray openPlans = new JsonArray();
        for (JsonElement letter : openLetters(plan)) {
            openPlans.add(Records.answer("nome", letter.getAsString()));
        }
        out.add("getOpenPlans", openPlans);
        out.addProperty("defaultPlan", defaultLetter(call, plan, letters));
        return out;
    }

    /** The letter of today's workout: an open one, else the one after the plan's last finished workout, else the first. */
    private static String defaultLetter(Call call, JsonObject plan, TreeSet<String> letters) {
        if (openLetters(plan).size() > 0) {
            return openLetters(plan).get(0).getAsString();
        }
        if (letters.isEmpty()) {
            return "A";
        }
        JsonObject lastWorkout = null;
        for (JsonElement element : Records.filter(call.list("planWorkouts"), "id_planoTreino", plan.get("id_planoTreino").getAsString())) {
            JsonObject workout = element.getAsJsonObject();
            if (lastWorkout == null || workout.get("data").getAsString().compareTo(lastWorkout.get("data").getAsString()) >= 0) {
                lastWorkout = workout;
            }
        }
        if (lastWorkout != null) {
            String next = letters.higher(lastWorkout.get("plano").getAsString());
            return next != null ? next : letters.first();
        }
        return letters.first();
    }

    private static TreeSet<String> letters(JsonObject plan) {
        TreeSet<String> letters = new TreeSet<>();
        for (JsonElement element : plan.getAsJsonArray("exercicios")) {
            JsonObject row = element.getAsJsonObject();
            if (!row.get("typePlan").getAsString().equals("5")) {
                letters.add(row.get("plano").getAsString());
            }
        }
        return letters;
    }

    /** The plan's rows as the plan screens and the editor read them, by letter and sequence. */
    private static JsonArray exerciseRows(Call call, JsonObject plan, String numSocio) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement element : plan.getAsJsonArray("exercicios")) {
            rows.add(element.getAsJsonObject());
        }
        rows.sort(Comparator.comparing((JsonObject row) -> row.get("plano").getAsString())
                .thenComparingInt(row -> Integer.parseInt(row.get("sequencia").getAsString())));
        JsonArray out = new JsonArray();
        for (JsonObject row : rows) {
            out.add(exerciseRow(call, row, numSocio));
        }
        return out;
    }

    private static JsonObject exerciseRow(Call call, JsonObject row, String numSocio) {
        String typePlan = row.get("typePlan").getAsString();
        String idMaq = row.get("idMaq").getAsString();
        JsonObject out = new JsonObject();
        out.addProperty("typePlan", typePlan);
        out.addProperty("plano", row.get("plano").getAsString());
        out.addProperty("sequencia", row.get("sequencia").getAsString());
        out.addProperty("id", idMaq);
        out.addProperty("observacoes", Records.text(row, "observacoes"));
        out.addProperty("finalizado", row.has("finalizado") ? row.get("finalizado").getAsString() : "0");
        out.addProperty("id_planoExercicio", row.get("id_planoExercicio").getAsString());
        out.add("lastRecords", new JsonArray());
        if (typePlan.equals("5")) {
            for (String field : CLASS_FIELDS) {
                out.addProperty(field, Records.text(row, field));
            }
            out.addProperty("hasVideo", "0");
            out.addProperty("video", "0");
            return out;
        }
        JsonObject exercise = catalogued(call, typePlan, idMaq);
        out.addProperty("nome", Records.text(exercise, "nome"));
        out.addProperty("especificacao", Records.text(exercise, "especificacao"));
        out.addProperty("descricao", Records.text(exercise, "descricao"));
        out.addProperty("hasVideo", Records.text(exercise, "hasVideo"));
        out.addProperty("video", Records.text(exercise, "hasVideo"));
        for (String field : ROW_FIELDS[Integer.parseInt(typePlan) - 1]) {
            out.addProperty(field, Records.text(row, field));
        }
        if (typePlan.equals("3")) {
            out.addProperty("id_along", row.has("id_along") ? row.get("id_along").getAsInt() : 0);
            out.addProperty("numeroMaq", exercise.has("numeroMaq") ? exercise.get("numeroMaq").getAsString() : "0");
        }
        // the last value of each of the type's evolutions, as lastRecords and as the row's reg* field
        for (String field : new String[]{"regCarga", "regRepeticoes", "regDistancia", "regCalorias", "regFC", "regCargaRM"}) {
            out.addProperty(field, "");
        }
        if (!typePlan.equals("4")) {
            int group = typePlan.equals("1") ? 1 : typePlan.equals("2") ? 2 : 3;
            for (JsonElement element : Records.filter(call.list("evolutionTypes"), "idGruposPlanoTreino", String.valueOf(group))) {
                JsonObject type = element.getAsJsonObject();
                JsonObject last = lastEvolution(call, numSocio, idMaq, type.get("idRelacaoEvolucaoGruposTreino").getAsString());
                if (last == null) {
                    continue;
                }
                JsonObject record = new JsonObject();
                record.addProperty("id", Integer.parseInt(idMaq));
                record.add("fk_idRelacaoEvolucaoGruposTreino", type.get("idRelacaoEvolucaoGruposTreino"));
                record.add("registo", last.get("valor"));
                record.add("idEvolucoesTreino", type.get("idEvolucoesTreino"));
                record.add("descricao", type.get("descricao"));
                record.add("iconName", type.get("iconName"));
                record.add("abreviatura", type.get("abreviatura"));
                out.getAsJsonArray("lastRecords").add(record);
                out.add(type.get("campoRegisto").getAsString(), last.get("valor"));
            }
        }
        return out;
    }

    private static JsonObject lastEvolution(Call call, String numSocio, String idExercicio, String relation) {
        JsonObject last = null;
        for (JsonObject evolution : evolutionsOf(call, numSocio, idExercicio, relation)) {
            if (last == null || newer(evolution, last)) {
                last = evolution;
            }
        }
        return last;
    }

    private static boolean newer(JsonObject a, JsonObject b) {
        int byDate = a.get("data").getAsString().compareTo(b.get("data").getAsString());
        return byDate > 0 || byDate == 0 && a.get("id").getAsInt() > b.get("id").getAsInt();
    }

    /** The gym's evolution types (EVO), without the field each one is recorded in. */
    static JsonArray evolutionTypes(Call call) {
        JsonArray out = new JsonArray();
        for (JsonElement element : call.list("evolutionTypes")) {
            JsonObject type = element.getAsJsonObject().deepCopy();
            type.remove("campoRegisto");
            out.add(type);
        }
        return out;
    }

    /** The plan's data (PD), as ListExercises stores it for the training-data screen. */
    private static JsonObject planData(JsonObject plan) {
        JsonObject out = new JsonObject();
        out.add("massa_gorda", plan.get("massa_gorda"));
        out.addProperty("Objectivo", Records.text(plan, "objectivo"));
        out.addProperty("email", Records.text(plan, "email"));
        for (String field : new String[]{"metodoTreino", "modoAplicacao", "tipoTrabalhoMuscular", "intensidade", "observacoes", "inicio", "fim"}) {
            out.addProperty(field, Records.text(plan, field));
        }
        out.addProperty("altura", plan.get("altura").getAsString());
        out.addProperty("peso", plan.get("peso").getAsString());
        out.addProperty("frequencia", String.valueOf(frequency(plan)));
        out.add("Professor", plan.get("Professor"));
        JsonObject pathologies = plan.has("patologias") ? plan.getAsJsonObject("patologias") : new JsonObject();
        for (String field : PATHOLOGIES) {
            out.addProperty(field, pathologies.has(field) ? pathologies.get(field).getAsString() : "0");
        }
        return out;
    }

    private static int frequency(JsonObject plan) {
        return plan.has("frequencia") ? plan.get("frequencia").getAsInt() : letters(plan).size();
    }

    // ---------------------------------------------------------------- workouts

    /** Closes the started letter: it leaves the open letters and becomes a finished workout; reached goals come back. */
    private static JsonObject finish(Call call) {
        JsonObject member = call.member();
        JsonObject plan = plan(call, call.param("id_planoTreino"));
        String letter = call.param("plano");
        JsonObject out = new JsonObject();
        if (plan == null || letter == null || !contains(openLetters(plan), letter)) {
            out.addProperty("successFinishTrainingPlanOfClient", "0");
            out.add("goalsReached", new JsonArray());
            return out;
        }
        JsonArray open = openLetters(plan);
        for (int i = open.size() - 1; i >= 0; i--) {
            if (open.get(i).getAsString().equals(letter)) {
                open.remove(i);
            }
        }
        JsonObject workout = new JsonObject();
        workout.add("numSocio", member.get("numSocio"));
        workout.add("id_planoTreino", plan.get("id_planoTreino"));
        workout.addProperty("plano", letter);
        workout.addProperty("data", LocalDateTime.now().format(DAY_TIME));
        call.list("planWorkouts").add(workout);
        out.addProperty("successFinishTrainingPlanOfClient", "1");
        out.add("goalsReached", reachedGoals(call, member.get("numSocio").getAsString(), null));
        return out;
    }

    /** Ticks one exercise of a letter done (state 1) or undone (0). "type" counts 1 Cardio, 2 Funcional, 3 Musculação, 4 Alongamentos. */
    private static JsonObject exerciseDone(Call call) {
        JsonObject plan = plan(call, call.param("idPlanoTreino"));
        String[] typePlanOf = {"", "2", "1", "3", "4"};
        int type = Integer.parseInt(call.param("type"));
        if (plan != null && type >= 1 && type <= 4) {
            for (JsonElement element : plan.getAsJsonArray("exercicios")) {
                JsonObject row = element.getAsJsonObject();
                if (row.get("typePlan").getAsString().equals(typePlanOf[type])
                        && row.get("plano").getAsString().equals(call.param("plano"))
                        && row.get("sequencia").getAsString().equals(call.param("sequencia"))
                        && row.get("idMaq").getAsString().equals(call.param("id_maqExercicio"))) {
                    row.addProperty("finalizado", call.param("state"));
                    return Records.answer("successUpdateExerciseFinalizedState", "1");
                }
            }
        }
        return Records.answer("successUpdateExerciseFinalizedState", "0");
    }

    /**
     * The member's goals not yet reached that now are: "treinos" goals by the number of finished workouts, "evolucao"
     * goals by a value just recorded (evolution given) for their exercise and evolution type. Reached goals are marked.
     */
    private static JsonArray reachedGoals(Call call, String numSocio, JsonObject evolution) {
        JsonArray out = new JsonArray();
        int workouts = Records.filter(call.list("planWorkouts"), "numSocio", numSocio).size();
        for (JsonElement element : Records.filter(call.list("planGoals"), "numSocio", numSocio)) {
            JsonObject goal = element.getAsJsonObject();
            if (goal.get("atingida").getAsInt() == 1) {
                continue;
            }
            boolean reached;
            if (goal.get("tipo").getAsString().equals("treinos")) {
                reached = evolution == null && workouts >= goal.get("valorMeta").getAsDouble();
            } else {
                reached = evolution != null
                        && goal.get("idExercicio").getAsString().equals(evolution.get("idExercicio").getAsString())
                        && goal.get("fk_idRelacaoEvolucaoGruposTreino").getAsInt() == evolution.get("fk_idRelacaoEvolucaoGruposTreino").getAsInt()
                        && number(evolution.get("valor").getAsString()) >= goal.get("valorMeta").getAsDouble();
            }
            if (reached) {
                goal.addProperty("atingida", 1);
                JsonObject item = new JsonObject();
                item.add("nomeMeta", goal.get("nomeMeta"));
                item.addProperty("diffDays", goal.get("inicioDiasAtras").getAsString());
                out.add(item);
            }
        }
        return out;
    }

    private static double number(String text) {
        try {
            return Double.parseDouble(text.replace(',', '.'));
        } catch (NumberFormatException e) {
            return Double.NEGATIVE_INFINITY;
        }
    }

    // ---------------------------------------------------------------- exercise records (evolutions)

    private static JsonObject evolutionHistory(Call call) {
        JsonObject member = call.member();
        JsonObject type = Records.find(call.list("evolutionTypes"), "idRelacaoEvolucaoGruposTreino", call.param("fk_idRelacaoEvolucaoGruposTreino"));
        if (member == null || type == null) {
            return Records.answer("successGetHistoricOfEvolutionsByParameter", "0");
        }
        List<JsonObject> evolutions = evolutionsOf(call, member.get("numSocio").getAsString(), call.param("fk_idMaq"), call.param("fk_idRelacaoEvolucaoGruposTreino"));
        evolutions.sort((a, b) -> newer(a, b) ? -1 : newer(b, a) ? 1 : 0);
        JsonArray rows = new JsonArray();
        for (JsonObject evolution : evolutions) {
            JsonObject row = new JsonObject();
            row.addProperty("id", evolution.get("id").getAsString());
            row.add("valor", evolution.get("valor"));
            row.add("data", evolution.get("data"));
            row.add("unidade", type.get("abreviatura"));
            JsonElement employee = evolution.get("fk_numFuncionario");
            row.addProperty("fk_numFuncionario", employee == null || employee.isJsonNull() ? "null" : employee.getAsString());
            rows.add(row);
        }
        return Records.answer("successGetHistoricOfEvolutionsByParameter", "1", "getHistoricOfEvolutionsByParameter", rows);
    }

    private static JsonObject addEvolution(Call call) {
        JsonObject member = call.member();
        JsonObject type = Records.find(call.list("evolutionTypes"), "idRelacaoEvolucaoGruposTreino", call.param("fk_idRelacaoEvolucaoGruposTreino"));
        String value = call.param("registo");
        if (member == null || type == null || value == null || call.param("idExercicio") == null) {
            return Records.answer("success", "0");
        }
        JsonArray evolutions = call.list("exerciseEvolutions");
        JsonObject evolution = new JsonObject();
        evolution.addProperty("id", Records.nextId(evolutions, "id"));
        evolution.add("numSocio", member.get("numSocio"));
        evolution.addProperty("idExercicio", call.param("idExercicio"));
        evolution.add("fk_idRelacaoEvolucaoGruposTreino", type.get("idRelacaoEvolucaoGruposTreino"));
        evolution.addProperty("valor", value);
        evolution.addProperty("data", LocalDate.now().format(DAY));
        evolution.add("fk_numFuncionario", JsonNull.INSTANCE);
        evolution.addProperty("id_planoTreino", call.param("id_planoTreino"));
        evolution.addProperty("plano", call.param("plano"));
        evolutions.add(evolution);
        return Records.answer("success", "1", "goalsReached", reachedGoals(call, member.get("numSocio").getAsString(), evolution));
    }

    /** The member's own record (not one a trainer entered) gets the new value. */
    private static JsonObject updateEvolution(Call call) {
        JsonObject evolution = ownEvolution(call);
        if (evolution == null || call.param("value") == null) {
            return Records.answer("successUpdateEvolutions", "0");
        }
        evolution.addProperty("valor", call.param("value"));
        return Records.answer("successUpdateEvolutions", "1");
    }

    private static JsonObject deleteEvolution(Call call) {
        JsonObject evolution = ownEvolution(call);
        JsonObject out;
        if (evolution == null) {
            out = Records.answer("successDeleteEvolutions", "0");
            out.addProperty("message", "Não foi possível eliminar o registo.");
            return out;
        }
        call.list("exerciseEvolutions").remove(evolution);
        out = Records.answer("successDeleteEvolutions", "1");
        out.addProperty("message", "Registo de " + evolution.get("valor").getAsString() + " eliminado.");
        return out;
    }

    private static JsonObject ownEvolution(Call call) {
        JsonObject member = call.member();
        JsonObject evolution = Records.find(call.list("exerciseEvolutions"), "id", call.param("idRegist"));
        if (member == null || evolution == null || !evolution.get("numSocio").getAsString().equals(member.get("numSocio").getAsString())
                || !evolution.get("fk_numFuncionario").isJsonNull()) {
            return null;
        }
        return evolution;
    }

    private static List<JsonObject> evolutionsOf(Call call, String numSocio, String idExercicio, String relation) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement element : Records.filter(call.list("exerciseEvolutions"), "numSocio", numSocio)) {
            JsonObject evolution = element.getAsJsonObject();
            if (evolution.get("idExercicio").getAsString().equals(idExercicio)
                    && evolution.get("fk_idRelacaoEvolucaoGruposTreino").getAsString().equals(relation)) {
                out.add(evolution);
            }
        }
        return out;
    }

    /** The member's gym with its Facebook page, for the share of a record. */
    private static JsonObject gymsAndFacebook(Call call) {
        if (call.member() == null) {
            return Records.answer("successGetAllGymsAndFacebookOfClient", "0");
        }
        JsonObject gym = call.data().getAsJsonObject("gym");
        JsonObject row = new JsonObject();
        row.add("descricao", gym.get("descricao"));
        row.addProperty("facebookGinasio", Records.text(gym, "facebookGinasio"));
        JsonArray rows = new JsonArray();
        rows.add(row);
        return Records.answer("successGetAllGymsAndFacebookOfClient", "1", "getAllGymsAndFacebookOfClient", rows);
    }

    // ---------------------------------------------------------------- own plans and the plan editor

    /** The member's plans of one type, the latest scheme first. */
    private static JsonObject planHistory(Call call) {
        JsonObject member = call.member();
        if (member == null || call.param("fk_idTipoPlanoTreino") == null) {
            return Records.answer("successGetHistoricalOfTrainingPlan", 0);
        }
        List<JsonObject> plans = plansOf(call, member.get("numSocio").getAsString(), Integer.parseInt(call.param("fk_idTipoPlanoTreino")));
        plans.sort(Comparator.comparingInt((JsonObject plan) -> plan.get("numEsquema").getAsInt())
                .thenComparingInt(plan -> plan.get("id_planoTreino").getAsInt()).reversed());
        JsonArray rows = new JsonArray();
        for (JsonObject plan : plans) {
            JsonObject row = new JsonObject();
            row.add("id_planoTreino", plan.get("id_planoTreino"));
            row.add("fk_idTipoPlanoTreino", plan.get("fk_idTipoPlanoTreino"));
            row.add("Professor", plan.get("Professor"));
            row.add("numEsquema", plan.get("numEsquema"));
            row.addProperty("objectivo", Records.text(plan, "objectivo"));
            for (String field : new String[]{"inicio", "fim", "metodoTreino", "modoAplicacao", "tipoTrabalhoMuscular", "intensidade", "observacoes"}) {
                row.addProperty(field, Records.text(plan, field));
            }
            row.addProperty("frequencia", frequency(plan));
            row.add("peso", plan.get("peso"));
            row.add("altura", plan.get("altura"));
            row.addProperty("lido", lido(plan));
            rows.add(row);
        }
        return Records.answer("successGetHistoricalOfTrainingPlan", 1, "getHistoricalOfTrainingPlan", rows);
    }

    /** Only the member's own plans (type 2) can be deleted: 2 for another plan, 0 for none. */
    private static JsonObject deletePlan(Call call) {
        JsonObject plan = plan(call, call.param("id_planoTreino"));
        if (plan == null) {
            return Records.answer("successDeleteTrainingPlan", 0);
        }
        if (plan.get("fk_idTipoPlanoTreino").getAsInt() != 2) {
            return Records.answer("successDeleteTrainingPlan", 2);
        }
        call.list("trainingPlans").remove(plan);
        return Records.answer("successDeleteTrainingPlan", 1);
    }

    /** The plan's rows for the editor; with getLastPersonalPlan also the member's last own scheme number. */
    private static JsonObject planForEditor(Call call) {
        JsonObject member = call.member();
        String id = call.param("id_planoTreino");
        JsonObject plan = id == null ? null : plan(call, id);
        if (member == null || id != null && plan == null) {
            return Records.answer("successGetTrainingPlanMobile", 0);
        }
        String numSocio = member.get("numSocio").getAsString();
        JsonObject out = Records.answer("successGetTrainingPlanMobile", 1);
        out.add("user", plan == null ? new JsonArray() : exerciseRows(call, plan, numSocio));
        if (call.param("getLastPersonalPlan") != null) {
            out.addProperty("lastPersonalPlan", lastOwnScheme(call, numSocio));
        }
        return out;
    }

    /** The exercises a member can put in a plan, by type. */
    private static JsonObject catalogue(Call call) {
        JsonObject out = Records.answer("successGetExercisesMobile", 1);
        String[][] lists = {{"1", "getExercisesTreinoFuncional"}, {"2", "getExercisesCardio"}, {"3", "getExercisesMusculacao"}, {"4", "getExercisesAlongamentos"}};
        for (String[] list : lists) {
            JsonArray rows = new JsonArray();
            for (JsonElement element : Records.filter(call.list("exerciseCatalogue"), "typePlan", list[0])) {
                JsonObject exercise = element.getAsJsonObject();
                JsonObject row = new JsonObject();
                row.add("idMaq", exercise.get("idMaq"));
                row.add("nome", exercise.get("nome"));
                row.addProperty("especificacao", Records.text(exercise, "especificacao"));
                if (exercise.has("numeroMaq")) {
                    row.add("numeroMaq", exercise.get("numeroMaq"));
                }
                rows.add(row);
            }
            out.add(list[1], rows);
        }
        return out;
    }

    private static JsonObject planOptions(Call call) {
        JsonObject out = call.data().getAsJsonObject("planOptions").deepCopy();
        out.add("prolongamentoPlanoTreino", call.data().getAsJsonObject("planSettings").get("prolongamentoPlanoTreino"));
        return out;
    }

    /**
     * Creates an own plan (type 2) or rewrites one of the member's own plans from the editor's body. Exercises come by
     * name and are looked up in the catalogue of their type; a Musculação row's "alongamento" is a stretch's name; a
     * group class comes by its id and is copied from the member's plan that has it. An unknown exercise refuses it all.
     */
    private static JsonObject savePlan(Call call, boolean update) {
        String successKey = update ? "successUpdateTrainingPlanAndExercises" : "successCreateTrainingPlan";
        JsonObject info = call.body.has("planInfo") ? call.body.getAsJsonObject("planInfo") : null;
        JsonObject member = info == null ? null : Records.find(call.list("members"), "numSocio", info.get("fk_numSocio").getAsString());
        if (member == null) {
            return Records.answer(successKey, "0");
        }
        String numSocio = member.get("numSocio").getAsString();
        JsonObject plan;
        if (update) {
            plan = info.has("fk_idPlanoTreino") ? ownedPlan(call, numSocio, info.get("fk_idPlanoTreino").getAsString()) : null;
            if (plan == null || plan.get("fk_idTipoPlanoTreino").getAsInt() != 2) {
                return Records.answer(successKey, "0");
            }
        } else {
            plan = new JsonObject();
        }
        JsonArray rows = new JsonArray();
        int nextRow = nextRowId(call);
        for (String[] array : SAVED_ARRAYS) {
            for (JsonElement element : arrayOf(call.body, array[0])) {
                JsonObject saved = element.getAsJsonObject();
                JsonObject exercise = catalogueByName(call, array[1], Records.text(saved, "nomeExercicio"));
                if (exercise == null) {
                    return Records.answer(successKey, "0");
                }
                JsonObject row = new JsonObject();
                row.addProperty("id_planoExercicio", nextRow++);
                row.addProperty("typePlan", array[1]);
                row.addProperty("plano", Records.text(saved, "plano"));
                row.add("idMaq", exercise.get("idMaq"));
                row.addProperty("sequencia", Records.text(saved, "sequencia"));
                for (String field : ROW_FIELDS[Integer.parseInt(array[1]) - 1]) {
                    row.addProperty(field, unescape(Records.text(saved, field)));
                }
                if (array[1].equals("3")) {
                    JsonObject stretch = catalogueByName(call, "4", Records.text(saved, "alongamento"));
                    row.addProperty("id_along", stretch == null ? 0 : stretch.get("idMaq").getAsInt());
                }
                row.addProperty("observacoes", unescape(Records.text(saved, "observacoes")));
                row.addProperty("finalizado", "0");
                rows.add(row);
            }
        }
        for (JsonElement element : arrayOf(call.body, "groupClasses")) {
            JsonObject saved = element.getAsJsonObject();
            JsonObject known = groupClass(call, numSocio, Records.text(saved, "idFuncionarioAtividadesGrupo"));
            if (known == null) {
                return Records.answer(successKey, "0");
            }
            JsonObject row = known.deepCopy();
            row.addProperty("id_planoExercicio", nextRow++);
            row.addProperty("sequencia", Records.text(saved, "sequencia"));
            row.addProperty("observacoes", unescape(Records.text(saved, "observacoes")));
            rows.add(row);
        }
        if (!update) {
            plan.addProperty("id_planoTreino", Records.nextId(call.list("trainingPlans"), "id_planoTreino"));
            plan.addProperty("numSocio", numSocio);
            plan.addProperty("fk_idTipoPlanoTreino", 2);
            plan.add("Professor", JsonNull.INSTANCE);
            plan.addProperty("email", "");
            plan.addProperty("peso", 0);
            plan.addProperty("altura", 0);
            plan.add("massa_gorda", JsonNull.INSTANCE);
            plan.addProperty("lido", 1);
            plan.addProperty("criadoEm", LocalDateTime.now().withNano(0).toString());
            plan.add("abertos", new JsonArray());
            // a new own plan is the member's next own scheme (the editor's copy path sends 1 whatever it shows)
            plan.addProperty("numEsquema", lastOwnScheme(call, numSocio) + 1);
        }
        plan.addProperty("objectivo", option(call, "Objectives", "idObjetivo", info.get("fk_idObjectivo")));
        plan.addProperty("metodoTreino", option(call, "TrainingMethod", "idMetodoTreino", info.get("fk_idMetodoTreino")));
        plan.addProperty("modoAplicacao", option(call, "ApplicationMethod", "idModoAplicacao", info.get("fk_idModoAplicacao")));
        plan.addProperty("tipoTrabalhoMuscular", option(call, "MuscularType", "idTipoTrabalhoMuscular", info.get("fk_idTipoTrabalhoMuscular")));
        plan.addProperty("intensidade", Records.text(info, "intensidade"));
        plan.addProperty("inicio", Records.text(info, "inicio"));
        plan.addProperty("fim", Records.text(info, "fim"));
        plan.addProperty("frequencia", info.has("frequencia") ? info.get("frequencia").getAsInt() : 0);
        plan.addProperty("observacoes", unescape(Records.text(info, "observacoes")));
        plan.add("exercicios", rows);
        if (!update) {
            call.list("trainingPlans").add(plan);
        }
        JsonObject out = Records.answer(successKey, "1");
        out.add("fk_idPlanoTreino", plan.get("id_planoTreino"));
        return out;
    }

    private static String option(Call call, String list, String idField, JsonElement id) {
        if (id == null || id.isJsonNull()) {
            return "";
        }
        JsonObject option = Records.find(call.data().getAsJsonObject("planOptions").getAsJsonArray(list), idField, id.getAsString());
        return option == null ? "" : option.get("descricao").getAsString();
    }

    private static JsonObject catalogueByName(Call call, String typePlan, String nome) {
        return Records.find(Records.filter(call.list("exerciseCatalogue"), "typePlan", typePlan), "nome", nome);
    }

    private static JsonObject groupClass(Call call, String numSocio, String id) {
        for (JsonElement element : Records.filter(call.list("trainingPlans"), "numSocio", numSocio)) {
            for (JsonElement row : element.getAsJsonObject().getAsJsonArray("exercicios")) {
                JsonObject exercise = row.getAsJsonObject();
                if (exercise.get("typePlan").getAsString().equals("5") && exercise.get("idMaq").getAsString().equals(id)) {
                    return exercise;
                }
            }
        }
        return null;
    }

    private static int nextRowId(Call call) {
        int max = 0;
        for (JsonElement plan : call.list("trainingPlans")) {
            max = Math.max(max, Records.nextId(plan.getAsJsonObject().getAsJsonArray("exercicios"), "id_planoExercicio") - 1);
        }
        return max + 1;
    }

    /** The editor escapes ' and " with a backslash, for the server's SQL. */
    private static String unescape(String text) {
        return text.replace("\\'", "'").replace("\\\"", "\"");
    }

    // ---------------------------------------------------------------- training days

    private static JsonObject trainingDays(Call call) {
        JsonObject member = call.member();
        if (member == null) {
            JsonObject out = Records.answer("successGetAllTrainningDaysOfClient", 0);
            out.addProperty("message", "Sócio desconhecido.");
            return out;
        }
        JsonObject days = Records.find(call.list("trainingDays"), "numSocio", member.get("numSocio").getAsString());
        JsonObject week = new JsonObject();
        for (String day : WEEK) {
            week.addProperty(day, days == null ? "0" : days.get(day).getAsString());
        }
        JsonObject out = Records.answer("successGetAllTrainningDaysOfClient", 1);
        out.addProperty("message", "");
        out.add("getAllTrainningDaysOfClient", week);
        return out;
    }

    private static JsonObject saveTrainingDays(Call call) {
        JsonObject member = call.member();
        if (member == null) {
            return Records.reply("successUpdateTrainningDaysOfClient", "0", "Dias de treino", "Não foi possível atualizar os seus dias de treino.");
        }
        JsonArray all = call.list("trainingDays");
        JsonObject days = Records.find(all, "numSocio", member.get("numSocio").getAsString());
        if (days == null) {
            days = new JsonObject();
            days.add("numSocio", member.get("numSocio"));
            all.add(days);
        }
        int count = 0;
        for (String day : WEEK) {
            String value = "1".equals(call.param(day)) ? "1" : "0";
            days.addProperty(day, value);
            count += value.equals("1") ? 1 : 0;
        }
        return Records.reply("successUpdateTrainningDaysOfClient", "1", "Dias de treino", "Os seus dias de treino foram atualizados: " + count + " por semana.");
    }

    // ---------------------------------------------------------------- helpers

    /** The plan's started, unfinished letters. */
    private static JsonArray openLetters(JsonObject plan) {
        if (!plan.has("abertos")) {
            plan.add("abertos", new JsonArray());
        }
        return plan.getAsJsonArray("abertos");
    }

    /** 1 once the member has seen the plan. */
    private static int lido(JsonObject plan) {
        return plan.has("lido") ? plan.get("lido").getAsInt() : 1;
    }

    /** The highest scheme number of the member's own plans; 0 when there is none. */
    private static int lastOwnScheme(Call call, String numSocio) {
        int last = 0;
        for (JsonObject own : plansOf(call, numSocio, 2)) {
            last = Math.max(last, own.get("numEsquema").getAsInt());
        }
        return last;
    }

    /** How many of the plans the member has not seen yet. */
    private static int unread(List<JsonObject> plans) {
        int unread = 0;
        for (JsonObject plan : plans) {
            unread += lido(plan) == 0 ? 1 : 0;
        }
        return unread;
    }

    /** The plan of that id belonging to the member the call names. */
    private static JsonObject plan(Call call, String id) {
        JsonObject member = call.member();
        if (member == null || id == null) {
            return null;
        }
        return ownedPlan(call, member.get("numSocio").getAsString(), id);
    }

    private static JsonObject ownedPlan(Call call, String numSocio, String id) {
        JsonObject plan = Records.find(call.list("trainingPlans"), "id_planoTreino", id);
        return plan != null && plan.get("numSocio").getAsString().equals(numSocio) ? plan : null;
    }

    private static List<JsonObject> plansOf(Call call, String numSocio, int idTipo) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement element : Records.filter(call.list("trainingPlans"), "numSocio", numSocio)) {
            if (element.getAsJsonObject().get("fk_idTipoPlanoTreino").getAsInt() == idTipo) {
                out.add(element.getAsJsonObject());
            }
        }
        return out;
    }

    /** The plan whose event (criado/aberto) is the latest; null when none had it. */
    private static JsonObject latest(List<JsonObject> plans, String event) {
        JsonObject best = null;
        for (JsonObject plan : plans) {
            LocalDateTime time = when(plan, event);
            if (time != null && (best == null || !time.isBefore(when(best, event)))) {
                best = plan;
            }
        }
        return best;
    }

    private static LocalDateTime when(JsonObject plan, String event) {
        if (plan.has(event + "Em")) {
            return LocalDateTime.parse(plan.get(event + "Em").getAsString());
        }
        if (plan.has(event + "DiasAtras")) {
            return LocalDateTime.now().withNano(0).minusDays(plan.get(event + "DiasAtras").getAsInt());
        }
        return null;
    }

    private static JsonObject catalogued(Call call, String typePlan, String idMaq) {
        JsonObject exercise = Records.find(Records.filter(call.list("exerciseCatalogue"), "typePlan", typePlan), "idMaq", idMaq);
        return exercise == null ? new JsonObject() : exercise;
    }

    private static JsonArray arrayOf(JsonObject body, String key) {
        return body.has(key) && body.get(key).isJsonArray() ? body.getAsJsonArray(key) : new JsonArray();
    }

    private static boolean contains(JsonArray array, String value) {
        for (JsonElement element : array) {
            if (element.getAsString().equals(value)) {
                return true;
            }
        }
        return false;
    }

}
