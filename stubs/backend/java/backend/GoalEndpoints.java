package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

/**
 * Endpoints of the backend stand-in for goals and physical evaluations.
 *
 * State (gym-backend-seed.json): "goalTypes" (the gym's goals, one module each, some tied to a physical evaluation
 * variable), the goal configurations, "clientGoals" (each member's goals: fk_idTipoMetas 1 set by a trainer,
 * 2 the member's own), "physicalVariables", "physicalEvaluationGroups", "physicalEvaluations" and
 * "physicalAnswers" (the values recorded per variable; nickname null = recorded by the member).
 * Seeded dates are offsets in days from today ("dayOffset", "<field>Offset"); stored ones are yyyy-MM-dd.
 * A goal's status follows from its record and today: cancelled (5), reached (1, it has a conclusion date),
 * future (4), running (3; always for "no end date", period 5) or time over (2).
 */
final class GoalEndpoints {

    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final DateTimeFormatter DISPLAY = DateTimeFormatter.ofPattern("dd-MM-yyyy");
    private static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private static final int CANCELLED = 5;
    private static final int NO_END_DATE = 5;

    private GoalEndpoints() {
    }

    static void register(GymBackend backend) {
        backend.on("apiGoals.php", "getClientGoalsOfClientAndProfMobile", true, GoalEndpoints::currentGoals);
        backend.on("apiGoals.php", "getAllHistoricOfGoalsByModuleForClient", true, GoalEndpoints::moduleHistory);
        backend.on("apiGoals.php", "getHistoryGoalsOfModuleMobile", true, GoalEndpoints::goalHistory);
        backend.on("apiGoals.php", "cancelGoalByClient", true, GoalEndpoints::cancel);
        backend.on("apiGoals.php", "getGoalsConfigurations", true, GoalEndpoints::configurations);
        backend.on("apiGoals.php", "createClientGoalByClient", true, call -> save(call, false));
        backend.on("apiGoals.php", "updateClientGoalByClient", true, call -> save(call, true));
        backend.on("apiGoals.php", "getClientPhysicalEvaluationGoalsMobile", true, GoalEndpoints::evaluationGoals);
        backend.on("apiPhysicalEvaluation.php", "getPhysicalEvaluationsTypesAndDatesOfClientMobile", true, GoalEndpoints::evaluationDates);
        backend.on("apiUsers.php", "getLastPhysicConditionEvaluation", true, GoalEndpoints::lastEvaluation);
        backend.on("apiPhysicalEvaluation.php", "getPhysicalEvaluationFieldForClient", true,
                call -> Records.answer("successGetPhysicalEvaluationFieldForClient", 1, "getPhysicalEvaluationFieldForClient", call.list("physicalVariables")));
        // the app sends whatever token is current and does not look at "status" here (api_part2 8.3)
        backend.on("apiPhysicalEvaluation.php", "getHistoryOfPhysicalVariavelForClient", false, GoalEndpoints::variableHistory);
        backend.on("apiPhysicalEvaluation.php", "addOrUpdatePhysicalEvaluationRegisterByClient", true, GoalEndpoints::record);
    }

    // ---------------------------------------------------------------- goals

    /** Each goal of the member's active modules, once as set by a trainer and once as the member's own. */
    private static JsonObject currentGoals(Call call) {
        JsonObject member = call.member();
        JsonArray rows = new JsonArray();
        if (member != null) {
            String numSocio = member.get("numSocio").getAsString();
            for (JsonElement element : call.list("goalTypes")) {
                JsonObject type = element.getAsJsonObject();
                if (!moduleActive(call, type.get("fk_idModulos").getAsString())) {
                    continue;
                }
                for (int tipo = 1; tipo <= 2; tipo++) {
                    rows.add(currentRow(call, numSocio, type, tipo, current(call, numSocio, type, tipo)));
                }
            }
        }
        if (rows.size() == 0) {
            return Records.answer("successGetClientGoalsMobile", 0);
        }
        return Records.answer("successGetClientGoalsMobile", 1, "getClientGoalsMobile", rows);
    }

    private static JsonObject currentRow(Call call, String numSocio, JsonObject type, int tipo, JsonObject goal) {
        JsonObject row = new JsonObject();
        row.addProperty("idMetas", type.get("idMetas").getAsString());
        row.add("nomeMeta", type.get("descricao"));
        row.add("nomeModulo", module(call, type).get("nomeModulo"));
        row.addProperty("fk_idModulos", type.get("fk_idModulos").getAsString());
        row.addProperty("fk_idTipoMetas", tipo);
        row.add("abreviatura", type.get("unidade"));
        String now = currentValue(call, numSocio, type);
        if (now != null) {
            row.addProperty("valorAtualCliente", now);
        }
        String[] keys = {"dataCriacao", "dataInicio", "dataLimite", "valorMeta", "statusMeta", "fk_idStatusMetas", "periocidade",
                "criterioComparacao", "simbolo", "nickname", "diffDays", "dataConclusao", "diffDaysFinishGoal", "diffDaysInitGoal"};
        for (String key : keys) {
            row.add(key, JsonNull.INSTANCE);
        }
        if (goal == null) {
            return row;
        }
        LocalDate today = LocalDate.now();
        LocalDate start = date(goal, "dataInicio");
        LocalDate conclusion = date(goal, "dataConclusao");
        int status = status(goal);
        boolean noEnd = goal.get("fk_idPeriodicidade").getAsInt() == NO_END_DATE;
        JsonObject criterion = Records.find(call.list("goalCompareCriteria"), "idCriterioComparacao", goal.get("fk_idCriterioComparacao").getAsString());
        row.addProperty("dataCriacao", DISPLAY.format(date(goal, "dataCriacao")));
        row.addProperty("dataInicio", DISPLAY.format(start));
        row.addProperty("dataLimite", noEnd ? "-" : DISPLAY.format(date(goal, "dataLimite")));
        row.add("valorMeta", goal.get("valorMeta"));
        row.add("statusMeta", statusRecord(call, status).get("descricao"));
        row.addProperty("fk_idStatusMetas", String.valueOf(status));
        row.add("periocidade", period(call, goal).get("descricao"));
        row.add("criterioComparacao", criterion.get("descricao"));
        row.add("simbolo", criterion.get("simbolo"));
        row.add("nickname", goal.get("nickname"));
        if (status == 3) {
            row.addProperty("diffDays", String.valueOf(noEnd ? -1 : ChronoUnit.DAYS.between(today, date(goal, "dataLimite"))));
        } else if (status == 1) {
            row.addProperty("dataConclusao", DISPLAY.format(conclusion));
            row.addProperty("diffDaysFinishGoal", String.valueOf(ChronoUnit.DAYS.between(start, conclusion)));
        } else if (status == 4) {
            row.addProperty("diffDaysInitGoal", String.valueOf(ChronoUnit.DAYS.between(today, start)));
        }
        return row;
    }

    /** The goals of one module (all of the member's goals of its goal types, newest first) and its goal types. */
    private static JsonObject moduleHistory(Call call) {
        JsonObject member = call.member();
        JsonArray types = Records.filter(call.list("goalTypes"), "fk_idModulos", call.param("idModulos"));
        if (member == null || types.size() == 0) {
            JsonObject out = Records.answer("successGetAllHistoricOfGoalsByModuleForClient", 0);
            out.addProperty("message", "Este módulo não tem metas.");
            return out;
        }
        String numSocio = member.get("numSocio").getAsString();
        JsonArray goalTypes = new JsonArray();
        JsonArray clientGoals = new JsonArray();
        for (JsonElement element : types) {
            JsonObject type = element.getAsJsonObject();
            JsonObject out = new JsonObject();
            out.add("idMetas", type.get("idMetas"));
            out.add("descricao", type.get("descricao"));
            String now = currentValue(call, numSocio, type);
            out.addProperty("valorAtualCliente", now == null ? "0" : now);
            out.add("unidade", type.get("unidade"));
            goalTypes.add(out);
        }
        for (JsonObject goal : memberGoals(call, numSocio)) {
            JsonObject type = Records.find(types, "idMetas", goal.get("fk_idMetas").getAsString());
            if (type == null) {
                continue;
            }
            int status = status(goal);
            JsonObject criterion = Records.find(call.list("goalCompareCriteria"), "idCriterioComparacao", goal.get("fk_idCriterioComparacao").getAsString());
            JsonObject period = period(call, goal);
            LocalDate conclusion = status == 1 ? date(goal, "dataConclusao") : null;
            JsonObject out = new JsonObject();
            out.add("idMetasClientes", goal.get("idMetasClientes"));
            out.add("fk_idMetas", goal.get("fk_idMetas"));
            out.addProperty("dataInicio", ISO.format(date(goal, "dataInicio")));
            out.addProperty("dataLimite", ISO.format(date(goal, "dataLimite")));
            out.addProperty("dataConclusao", conclusion == null ? null : ISO.format(conclusion));
            out.add("valorMeta", goal.get("valorMeta"));
            out.add("nomeMeta", type.get("descricao"));
            out.add("abreviaturaUnidade", type.get("unidade"));
            out.addProperty("fk_idStatusMetas", status);
            JsonObject state = statusRecord(call, status);
            out.add("statusMeta", state.get("descricao"));
            out.add("corMeta", state.get("cor"));
            out.add("fk_idPeriodicidade", goal.get("fk_idPeriodicidade"));
            out.add("escalaPeriodicidade", period.get("escala"));
            out.add("fk_idCriterioComparacao", goal.get("fk_idCriterioComparacao"));
            out.add("comparacaoMeta", criterion.get("descricao"));
            out.add("simboloComparacaoMeta", criterion.get("simbolo"));
            out.add("nickname", goal.get("nickname"));
            clientGoals.add(out);
        }
        JsonObject out = Records.answer("successGetAllHistoricOfGoalsByModuleForClient", 1);
        out.add("getGoals", goalTypes);
        out.add("getClientGoals", clientGoals);
        return out;
    }

    /** Every goal the member had of one goal type, newest first. */
    private static JsonObject goalHistory(Call call) {
        JsonObject member = call.member();
        JsonObject type = Records.find(call.list("goalTypes"), "idMetas", call.param("fk_idMetas"));
        JsonArray rows = new JsonArray();
        if (member != null && type != null) {
            for (JsonObject goal : memberGoals(call, member.get("numSocio").getAsString())) {
                if (!goal.get("fk_idMetas").getAsString().equals(type.get("idMetas").getAsString())) {
                    continue;
                }
                int status = status(goal);
                JsonObject out = new JsonObject();
                out.add("nomeMeta", type.get("descricao"));
                out.addProperty("idMetas", type.get("idMetas").getAsString());
                out.add("nomeModulo", module(call, type).get("nomeModulo"));
                out.addProperty("fk_idModulos", type.get("fk_idModulos").getAsString());
                out.addProperty("dataCriacao", ISO.format(date(goal, "dataCriacao")));
                out.addProperty("dataInicio", DISPLAY.format(date(goal, "dataInicio")));
                out.addProperty("dataLimite", goal.get("fk_idPeriodicidade").getAsInt() == NO_END_DATE ? "-" : DISPLAY.format(date(goal, "dataLimite")));
                out.add("valorMeta", goal.get("valorMeta"));
                out.add("abreviatura", type.get("unidade"));
                out.add("statusMeta", statusRecord(call, status).get("descricao"));
                out.addProperty("fk_idStatusMetas", String.valueOf(status));
                out.add("periocidade", period(call, goal).get("descricao"));
                out.add("criterioComparacao",
                        Records.find(call.list("goalCompareCriteria"), "idCriterioComparacao", goal.get("fk_idCriterioComparacao").getAsString()).get("descricao"));
                out.add("nickname", goal.get("nickname"));
                rows.add(out);
            }
        }
        if (rows.size() == 0) {
            return Records.answer("successGetHistoryGoalsOfModuleMobile", 0);
        }
        return Records.answer("successGetHistoryGoalsOfModuleMobile", 1, "getHistoryGoalsOfModuleMobile", rows);
    }

    /** Cancels one of the member's own goals that is running or still to start. */
    private static JsonObject cancel(Call call) {
        JsonObject goal = ownOpenGoal(call);
        if (goal == null) {
            return Records.reply("successCancelGoal", 0, "Meta", "Esta meta não pode ser cancelada.");
        }
        goal.addProperty("fk_idStatusMetas", CANCELLED);
        goal.addProperty("dataCancelamento", ISO.format(LocalDate.now()));
        String name = Records.find(call.list("goalTypes"), "idMetas", goal.get("fk_idMetas").getAsString()).get("descricao").getAsString();
        return Records.reply("successCancelGoal", 1, "Meta cancelada", "A meta " + name + " foi cancelada.");
    }

    private static JsonObject configurations(Call call) {
        JsonObject out = Records.answer("successGetGoalsConfigurations", 1);
        out.add("getValuesRepresentation", call.list("goalValuesRepresentation"));
        JsonArray criteria = new JsonArray();
        for (JsonElement element : call.list("goalCompareCriteria")) {
            JsonObject criterion = new JsonObject();
            Records.copy(element.getAsJsonObject(), criterion, "idCriterioComparacao", "descricao");
            criteria.add(criterion);
        }
        out.add("getCompareCriteria", criteria);
        JsonArray periods = new JsonArray();
        for (JsonElement element : call.list("goalPeriods")) {
            JsonObject period = new JsonObject();
            Records.copy(element.getAsJsonObject(), period, "idPeriodicidade", "descricao");
            periods.add(period);
        }
        out.add("getPeriod", periods);
        JsonArray goals = new JsonArray();
        for (JsonElement element : call.list("goalTypes")) {
            JsonObject goal = new JsonObject();
            goal.add("idMetas", element.getAsJsonObject().get("idMetas"));
            JsonArray units = new JsonArray();
            units.add(element.getAsJsonObject().get("idUnidadeMetas"));
            goal.add("unidades", units);
            goals.add(goal);
        }
        out.add("getGoals", goals);
        return out;
    }

    /** Creates a goal of the member's own, or changes one of the member's own open goals. */
    private static JsonObject save(Call call, boolean update) {
        String flag = update ? "successUpdateClientGoal" : "successCreateClientGoal";
        JsonObject type = Records.find(call.list("goalTypes"), "idMetas", call.param("fk_idMetas"));
        JsonObject goal;
        if (update) {
            goal = ownOpenGoal(call);
        } else {
            JsonObject member = call.member();
            goal = member == null ? null : new JsonObject();
            if (goal != null) {
                JsonArray goals = call.list("clientGoals");
                goal.addProperty("idMetasClientes", Records.nextId(goals, "idMetasClientes"));
                goal.add("fk_numSocio", member.get("numSocio"));
                goal.addProperty("fk_idTipoMetas", 2);
                goal.add("nickname", JsonNull.INSTANCE);
                goal.addProperty("dataCriacao", ISO.format(LocalDate.now()));
            }
        }
        if (goal == null || type == null) {
            return Records.reply(flag, 0, "Meta", "Não foi possível guardar a meta.");
        }
        goal.addProperty("fk_idMetas", type.get("idMetas").getAsInt());
        goal.addProperty("dataInicio", call.param("dataInicio"));
        goal.addProperty("dataLimite", call.param("dataLimite"));
        goal.addProperty("valorMeta", call.param("valorMeta"));
        goal.addProperty("fk_idCriterioComparacao", Integer.parseInt(call.param("fk_idCriterioComparacao")));
        goal.addProperty("fk_idPeriodicidade", Integer.parseInt(call.param("fk_idPeriodicidade")));
        goal.addProperty("fk_idUnidadeMetas", Integer.parseInt(call.param("fk_idUnidadeMetas")));
        if (!update) {
            call.list("clientGoals").add(goal);
            return Records.reply(flag, 1, "Meta criada", "A meta " + type.get("descricao").getAsString() + " foi guardada.");
        }
        return Records.reply(flag, 1, "Meta alterada", "A meta " + type.get("descricao").getAsString() + " foi alterada.");
    }

    /** The goal idMetasClientes names when it is the calling member's own and running or future; else null. */
    private static JsonObject ownOpenGoal(Call call) {
        JsonObject member = call.member();
        JsonObject goal = Records.find(call.list("clientGoals"), "idMetasClientes", call.param("idMetasClientes"));
        if (member == null || goal == null || !goal.get("fk_numSocio").getAsString().equals(member.get("numSocio").getAsString())
                || goal.get("fk_idTipoMetas").getAsInt() != 2) {
            return null;
        }
        int status = status(goal);
        return status == 3 || status == 4 ? goal : null;
    }

    // ---------------------------------------------------------------- physical evaluation

    /** The goals tied to an evaluation variable that the member has, with the trainer's and the member's values. */
    private static JsonObject evaluationGoals(Call call) {
        JsonObject member = call.member();
        JsonArray rows = new JsonArray();
        if (member != null) {
            String numSocio = member.get("numSocio").getAsString();
            for (JsonElement element : call.list("goalTypes")) {
                JsonObject type = element.getAsJsonObject();
                if (!type.has("fk_idVariaveisAvaliacaoFisica")) {
                    continue;
                }
                JsonObject trainer = current(call, numSocio, type, 1);
                JsonObject own = current(call, numSocio, type, 2);
                if (trainer == null && own == null) {
                    continue;
                }
                String idVariavel = type.get("fk_idVariaveisAvaliacaoFisica").getAsString();
                List<JsonObject> answers = answers(call, numSocio, idVariavel);
                String byTrainer = "-";
                String byMember = "-";
                TreeSet<String> dates = new TreeSet<>();
                for (JsonObject answer : answers) {
                    dates.add(ISO.format(answerTime(answer)));
                    if (answer.get("nickname").isJsonNull()) {
                        byMember = answer.get("resposta").getAsString();
                    } else {
                        byTrainer = answer.get("resposta").getAsString();
                    }
                }
                JsonObject row = new JsonObject();
                row.add("idMetas", type.get("idMetas"));
                row.add("idVariaveisAvaliacaoFisica", type.get("fk_idVariaveisAvaliacaoFisica"));
                row.add("nomeMeta", type.get("descricao"));
                row.addProperty("valorMeta", trainer == null ? "-" : trainer.get("valorMeta").getAsString());
                row.addProperty("valorMetaDoCliente", own == null ? "-" : own.get("valorMeta").getAsString());
                row.add("abreviatura", Records.find(call.list("physicalVariables"), "idVariaveisAvaliacaoFisica", idVariavel).get("abreviatura"));
                row.add("abreviaturaMeta", type.get("unidade"));
                row.addProperty("valorAtualCliente", byTrainer);
                row.addProperty("valorCriadoPorCliente", byMember);
                JsonArray datas = new JsonArray();
                for (String date : dates) {
                    datas.add(Records.answer("dataRegisto", date));
                }
                row.add("datas", datas);
                rows.add(row);
            }
        }
        if (rows.size() == 0) {
            return Records.answer("successGetClientPhysicalEvaluationGoalsMobile", 0);
        }
        return Records.answer("successGetClientPhysicalEvaluationGoalsMobile", 1, "getClientGoalsMobile", rows);
    }

    /** The member's evaluations, newest first, and the chart groups. */
    private static JsonObject evaluationDates(Call call) {
        JsonArray dates = new JsonArray();
        for (JsonObject evaluation : evaluations(call)) {
            JsonObject out = new JsonObject();
            out.addProperty("dataRegisto", TIMESTAMP.format(answerTime(evaluation)));
            out.add("idAvaliacaoFisica", evaluation.get("idAvaliacaoFisica"));
            dates.add(out);
        }
        JsonObject out = Records.answer("successGetPhysicalEvaluationsTypesAndDatesMobile", 1);
        out.add("getPhysicalEvaluationsDatesOfClient", dates);
        out.add("getPhysicalEvaluationsTypes", call.list("physicalEvaluationGroups"));
        return out;
    }

    /** The member's newest evaluation, or none. */
    private static JsonObject lastEvaluation(Call call) {
        JsonArray rows = new JsonArray();
        List<JsonObject> evaluations = evaluations(call);
        if (!evaluations.isEmpty()) {
            JsonObject last = evaluations.get(0);
            JsonObject out = new JsonObject();
            out.addProperty("data_registo", TIMESTAMP.format(answerTime(last)));
            out.add("outras_atividades_recomendadas", last.get("outras_atividades_recomendadas"));
            out.add("notas", last.get("notas"));
            rows.add(out);
        }
        return Records.answer("getLastPhysicConditionEvaluation", rows);
    }

    /** The values recorded for one variable of the member, newest first; the member's own ones can be edited. */
    private static JsonObject variableHistory(Call call) {
        JsonArray rows = new JsonArray();
        List<JsonObject> answers = answers(call, call.param("fk_numSocio"), call.param("fk_idVariaveisAvaliacaoFisica"));
        for (int i = answers.size() - 1; i >= 0; i--) {
            JsonObject answer = answers.get(i);
            JsonObject out = new JsonObject();
            out.add("idResposta", answer.get("idResposta"));
            out.add("resposta", answer.get("resposta"));
            out.addProperty("dataRegisto", TIMESTAMP.format(answerTime(answer)));
            out.add("nickname", answer.get("nickname"));
            out.addProperty("editar", answer.get("nickname").isJsonNull() ? "1" : "0");
            rows.add(out);
        }
        return Records.answer("successGetHistoryOfPhysicalVariavelForClient", 1, "getHistoryOfPhysicalVariavelForClient", rows);
    }

    /** Records a value of the member for one variable (or changes one of the member's own), if the variable's regex takes it. */
    private static JsonObject record(Call call) {
        String flag = "successAddPhysicalEvaluationRegistByClient";
        JsonObject member = call.member();
        JsonObject variable = Records.find(call.list("physicalVariables"), "idVariaveisAvaliacaoFisica", call.param("fk_idVariaveisAvaliacaoFisica"));
        String value = call.param("resposta");
        if (member == null || variable == null) {
            return Records.reply(flag, 0, "Avaliação física", "Não foi possível registar o valor.");
        }
        if (value == null || !value.matches(variable.get("regex").getAsString())) {
            return Records.reply(flag, 0, "Avaliação física", "O valor " + value + " não é válido para " + variable.get("descricao").getAsString() + ".");
        }
        String numSocio = member.get("numSocio").getAsString();
        JsonArray answers = call.list("physicalAnswers");
        String id = call.param("idRespostasAvaliacaoFisicaClientes");
        if (id != null) {
            JsonObject answer = Records.find(answers, "idResposta", id);
            if (answer == null || !answer.get("fk_numSocio").getAsString().equals(numSocio) || !answer.get("nickname").isJsonNull()) {
                return Records.reply(flag, 0, "Avaliação física", "Este registo não pode ser alterado.");
            }
            answer.addProperty("resposta", value);
            return Records.reply(flag, 1, "Avaliação física", "Valor alterado.");
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("idResposta", Records.nextId(answers, "idResposta"));
        answer.addProperty("fk_numSocio", numSocio);
        answer.add("fk_idVariaveisAvaliacaoFisica", variable.get("idVariaveisAvaliacaoFisica"));
        answer.addProperty("resposta", value);
        answer.addProperty("dataRegisto", TIMESTAMP.format(LocalDateTime.now()));
        answer.add("nickname", JsonNull.INSTANCE);
        answers.add(answer);
        return Records.reply(flag, 1, "Avaliação física", "Valor registado.");
    }

    // ---------------------------------------------------------------- helpers

    /** A stored yyyy-MM-dd date, or today plus the seeded "<name>Offset" days; null when neither is there. */
    private static LocalDate date(JsonObject record, String name) {
        if (record.has(name) && !record.get(name).isJsonNull()) {
            return LocalDate.parse(record.get(name).getAsString(), ISO);
        }
        if (record.has(name + "Offset")) {
            return LocalDate.now().plusDays(record.get(name + "Offset").getAsLong());
        }
        return null;
    }

    /** When an evaluation or a value was recorded: a stored "dataRegisto", or today plus "dayOffset" at "hora". */
    private static LocalDateTime answerTime(JsonObject record) {
        if (record.has("dataRegisto")) {
            return LocalDateTime.parse(record.get("dataRegisto").getAsString(), TIMESTAMP);
        }
        return LocalDate.now().plusDays(record.get("dayOffset").getAsLong()).atTime(LocalTime.parse(record.get("hora").getAsString()));
    }

    private static int status(JsonObject goal) {
        LocalDate today = LocalDate.now();
        if (goal.has("fk_idStatusMetas") && goal.get("fk_idStatusMetas").getAsInt() == CANCELLED) {
            return CANCELLED;
        }
        if (date(goal, "dataConclusao") != null) {
            return 1;
        }
        if (date(goal, "dataInicio").isAfter(today)) {
            return 4;
        }
        if (goal.get("fk_idPeriodicidade").getAsInt() == NO_END_DATE || !date(goal, "dataLimite").isBefore(today)) {
            return 3;
        }
        return 2;
    }

    private static JsonObject statusRecord(Call call, int status) {
        return Records.find(call.list("goalStatuses"), "idStatusMetas", String.valueOf(status));
    }

    private static JsonObject period(Call call, JsonObject goal) {
        return Records.find(call.list("goalPeriods"), "idPeriodicidade", goal.get("fk_idPeriodicidade").getAsString());
    }

    private static JsonObject module(Call call, JsonObject type) {
        return Records.find(call.list("goalModules"), "idModulos", type.get("fk_idModulos").getAsString());
    }

    private static boolean moduleActive(Call call, String idModulos) {
        JsonElement modules = call.data().getAsJsonObject("gym").get("modules");
        JsonObject module = modules == null ? null : Records.find(modules.getAsJsonArray(), "idModulos", idModulos);
        return module != null && "1".equals(module.get("active").getAsString());
    }

    /** The member's goals, newest start first (then newest record first). */
    private static List<JsonObject> memberGoals(Call call, String numSocio) {
        List<JsonObject> goals = new ArrayList<>();
        for (JsonElement element : Records.filter(call.list("clientGoals"), "fk_numSocio", numSocio)) {
            goals.add(element.getAsJsonObject());
        }
        goals.sort(Comparator.comparing((JsonObject goal) -> date(goal, "dataInicio"))
                .thenComparing(goal -> goal.get("idMetasClientes").getAsInt()).reversed());
        return goals;
    }

    /** The member's newest goal of the type set by a trainer (tipo 1) or by the member (2) that is not cancelled. */
    private static JsonObject current(Call call, String numSocio, JsonObject type, int tipo) {
        for (JsonObject goal : memberGoals(call, numSocio)) {
            if (goal.get("fk_idMetas").getAsString().equals(type.get("idMetas").getAsString())
                    && goal.get("fk_idTipoMetas").getAsInt() == tipo && status(goal) != CANCELLED) {
                return goal;
            }
        }
        return null;
    }

    /** The member's latest value for the goal type: its variable's last recorded value, or a seeded value; null if none. */
    private static String currentValue(Call call, String numSocio, JsonObject type) {
        if (type.has("fk_idVariaveisAvaliacaoFisica")) {
            List<JsonObject> answers = answers(call, numSocio, type.get("fk_idVariaveisAvaliacaoFisica").getAsString());
            return answers.isEmpty() ? null : answers.get(answers.size() - 1).get("resposta").getAsString();
        }
        JsonObject current = Records.find(Records.filter(call.list("goalCurrentValues"), "numSocio", numSocio), "fk_idMetas", type.get("idMetas").getAsString());
        return current == null ? null : current.get("valor").getAsString();
    }

    /** The member's values for one variable, oldest first. */
    private static List<JsonObject> answers(Call call, String numSocio, String idVariavel) {
        List<JsonObject> answers = new ArrayList<>();
        for (JsonElement element : Records.filter(call.list("physicalAnswers"), "fk_numSocio", numSocio)) {
            if (element.getAsJsonObject().get("fk_idVariaveisAvaliacaoFisica").getAsString().equals(idVariavel)) {
                answers.add(element.getAsJsonObject());
            }
        }
        answers.sort(Comparator.comparing(GoalEndpoints::answerTime));
        return answers;
    }

    /** The member's evaluations, newest first. */
    private static List<JsonObject> evaluations(Call call) {
        JsonObject member = call.member();
        List<JsonObject> evaluations = new ArrayList<>();
        if (member != null) {
            for (JsonElement element : Records.filter(call.list("physicalEvaluations"), "numSocio", member.get("numSocio").getAsString())) {
                evaluations.add(element.getAsJsonObject());
            }
        }
        evaluations.sort(Comparator.comparing(GoalEndpoints::answerTime).reversed());
        return evaluations;
    }
}
