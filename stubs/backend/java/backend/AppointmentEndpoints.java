package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Endpoints of the backend stand-in for appointments, activity history and messages.
 *
 * State (gym-backend-seed.json):
 * - "tasks": the members' appointments, APPT keys plus numSocio, the day (dayOffset from today, or monthOffset and
 *   dayOfMonth), hora_tarefa (or minutesFromNow, today's time that far ahead, at most 23:59), duracao in minutes
 *   (gives dataFimTarefa) and the conversation of the task (fk_idFuncionarioMensagensAssunto).
 * - "historyEntries": past activity, type PT (training plan session, with its "exercicios"), AG (group class, with
 *   its "aula"), SPT (PT session), SPR (kiosk PT session) or ENTRY (gym entry); numSocio, day, hora.
 * - "messageSubjects": the conversations: idFuncionarioMensagensAssunto (null for a gym alert, which has
 *   fk_idGrupoNotificacoes instead), assunto, numSocio, type (1 staff, 2/3 group class, 4 alert), archivedByClient.
 * - "messages": one record a message, the MSG keys (numSocioDestino / statusLeitura as the sign-in count reads them)
 *   plus media, mediaType and fk_idGrupoNotificacoes.
 * - "messageRecipients": the staff a member may write to (fk_numFuncionario, nickname, area).
 * The gym's evolution types (EVO) handed out with the month lists are the training plan area's "evolutionTypes".
 */
final class AppointmentEndpoints {

    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final DateTimeFormatter DATE_PT = DateTimeFormatter.ofPattern("dd-MM-yyyy");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private static final String[] MSG_KEYS = {"id_funcionarios_mensagens", "data_registo", "mensagem",
            "numFuncionarioRemetente", "nicknameRemetente", "numFuncionarioDestino", "nicknameDestino",
            "numSocioRemetente", "nomeSocioRemetente", "numSocioDestino", "nomeSocioDestino", "statusLeitura",
            "fk_idFuncionarioMensagensAssunto", "deletedByRemetente", "deletedByDestino"};

    private AppointmentEndpoints() {
    }

    static void register(GymBackend backend) {
        // appointments (J9)
        backend.on("apiTasks.php", "getAllAppointmentsByClient", true, AppointmentEndpoints::appointmentsOfMonth);
        backend.on("apiTasks.php", "updateTaskConfirmationStatusByIdTarefa", true, AppointmentEndpoints::answerTask);
        backend.on("apiTasks.php", "setNotificationAsReadedTasks", true, AppointmentEndpoints::readTaskMessages);
        backend.on("apiTasks.php", "getAllNotificationDetailsOfClientByTask", true, AppointmentEndpoints::taskMessages);
        // activity history (J10)
        backend.on("api.php", "getAllHistoricOfClientAppByDate", true, AppointmentEndpoints::historyOfMonth);
        backend.on("api.php", "deleteTrainingPlanHistoric", true, AppointmentEndpoints::deletePlanHistory);
        backend.on("api.php", "getHistoricTrainingPlanDetailsOfClientNew", true, AppointmentEndpoints::planHistoryDetails);
        backend.on("api.php", "getHistoricClassGroupDetailsOfClient", true, AppointmentEndpoints::classHistoryDetails);
        // messages (J15)
        backend.on("apiPushNotifications.php", "getAllClientNotificationsWithFilters", true, AppointmentEndpoints::conversations);
        backend.on("apiPushNotifications.php", "setNotificationAsReaded", true, AppointmentEndpoints::setRead);
        backend.on("apiPushNotifications.php", "updateArchiveStatus", true, AppointmentEndpoints::setArchived);
        backend.on("apiUsers.php", "deleteAllNotificationOfClientOrEmployeeBySubject", true, AppointmentEndpoints::deleteConversation);
        backend.on("apiUsers.php", "getAllNotificationDetails", true, AppointmentEndpoints::oneMessage);
        backend.on("apiUsers.php", "getAllNotificationDetailsOfClientBySubject", true, AppointmentEndpoints::conversation);
        backend.on("apiUsers.php", "deleteNotificationOfClientOrEmployee", true, AppointmentEndpoints::deleteMessage);
        backend.on("apiUsers.php", "sendNotificationToClientOrEmployee", true, AppointmentEndpoints::send);
        backend.on("apiUsers.php", "getNumberOfUnreadNotificationsOfClient", true, AppointmentEndpoints::unreadCount);
    }

    // ---------------------------------------------------------------- appointments

    /** The month's tasks, class and plan history, PT sessions and gym entries; success 0 when there is none. */
    private static JsonObject appointmentsOfMonth(Call call) {
        JsonObject member = call.member();
        if (member == null) {
            return Records.answer("successGetAllAppointmentsByClient", "0");
        }
        LocalDate from = LocalDate.parse(call.param("dataInicio"), DATE);
        LocalDate to = LocalDate.parse(call.param("dataFim"), DATE);
        JsonArray tasks = tasksBetween(call, member, from, to);
        JsonArray history = new JsonArray();
        JsonArray ptSessions = new JsonArray();
        JsonArray entries = new JsonArray();
        for (JsonObject entry : historyBetween(call, member, from, to)) {
            String type = entry.get("type").getAsString();
            if (type.equals("AG") || type.equals("PT")) {
                history.add(historyRow(entry));
            } else if (type.equals("SPT") || type.equals("SPR")) {
                JsonObject session = new JsonObject();
                session.addProperty("fk_idSessoesPT", type.equals("SPR") ? "" : text(entry, "fk_idSessoesPT"));
                session.addProperty("idReservasSessoesPT", text(entry, "idReservasSessoesPT"));
                session.add("nickname", entry.get("nickname"));
                session.addProperty("dataSessao", dateTime(entry, "hora"));
                session.add("duracao", entry.get("duracao"));
                session.add("descricaoReserva", entry.get("descricaoReserva"));
                ptSessions.add(session);
            } else if (type.equals("ENTRY")) {
                entries.add(Records.answer("dataEntrada", dateTime(entry, "hora")));
            }
        }
        if (tasks.size() + history.size() + ptSessions.size() + entries.size() == 0) {
            return Records.answer("successGetAllAppointmentsByClient", "0");
        }
        JsonObject out = new JsonObject();
        out.addProperty("successGetAllAppointmentsByClient", "1");
        out.add("getAllAppointmentsByClient", tasks);
        out.add("getAllHistoricTrainingPlansGroupClassesOfClient", history);
        out.add("getAllHistoricPtSession", ptSessions);
        out.add("entryRegistry", entries);
        out.add("evolutionsTypes", PlanEndpoints.evolutionTypes(call));
        return out;
    }

    /** Confirms ("1") or cancels ("2") the member's open task; the message goes to the task's conversation. */
    private static JsonObject answerTask(Call call) {
        JsonObject member = call.member();
        JsonObject task = member == null ? null : ownTask(call, member, call.param("idTarefas"));
        if (task == null) {
            return Records.answer("successUpdateTaskConfirmationStatusByIdTarefa", "0");
        }
        int state = Integer.parseInt(task.get("fk_idStatusTarefa").getAsString());
        if (state == 6 || state == 7) {
            return Records.reply("successUpdateTaskConfirmationStatusByIdTarefa", "0", "Marcação fechada", "Esta marcação já foi fechada e não aceita respostas.");
        }
        String answer = call.param("idStatusConfirmacao");
        task.addProperty("idStatusConfirmacao", answer);
        task.addProperty("descricaoStatusConfirmacao", answer.equals("1") ? "Confirmada" : "Cancelada");
        task.addProperty("dataUltimaAlteracao", LocalDateTime.now().format(DATE_TIME));
        String subject = subjectOfTask(call, member, task);
        String text = call.param("messageNotification");
        if (text != null && !text.isEmpty()) {
            addMessage(call, member, task.get("numFuncionario").getAsString(), subject, text);
        }
        return Records.answer("successUpdateTaskConfirmationStatusByIdTarefa", "1");
    }

    /** Marks the task's messages to the member as read. */
    private static JsonObject readTaskMessages(Call call) {
        JsonObject member = call.member();
        JsonObject task = member == null ? null : ownTask(call, member, call.param("fk_idTarefa"));
        if (task == null || task.get("fk_idFuncionarioMensagensAssunto").isJsonNull()) {
            return Records.answer("successsetNotificationAsReadedTasks", "0");
        }
        String numSocio = member.get("numSocio").getAsString();
        for (JsonObject message : messagesOfSubject(call, task.get("fk_idFuncionarioMensagensAssunto").getAsString(), numSocio)) {
            if (numSocio.equals(text(message, "numSocioDestino"))) {
                message.addProperty("statusLeitura", "1");
            }
        }
        return Records.answer("successsetNotificationAsReadedTasks", "1");
    }

    /** The messages of the task's conversation, oldest first; success 0 when the task has none. */
    private static JsonObject taskMessages(Call call) {
        JsonObject member = call.member();
        JsonObject task = member == null ? null : ownTask(call, member, call.param("fk_idTarefa"));
        if (task == null || task.get("fk_idFuncionarioMensagensAssunto").isJsonNull()) {
            return Records.answer("successGetAllNotificationDetailsOfClientByTask", "0");
        }
        JsonArray rows = new JsonArray();
        for (JsonObject message : messagesOfSubject(call, task.get("fk_idFuncionarioMensagensAssunto").getAsString(), member.get("numSocio").getAsString())) {
            rows.add(msgRow(message));
        }
        return Records.answer("successGetAllNotificationDetailsOfClientByTask", rows.size() > 0 ? "1" : "0", "getAllNotificationDetailsOfClientByTask", rows);
    }

    // ---------------------------------------------------------------- history

    /** The month's history entries and tasks of the member. */
    private static JsonObject historyOfMonth(Call call) {
        JsonObject member = call.member();
        if (member == null) {
            return Records.answer("successGetAllHistoricOfClientAppByDate", "0");
        }
        LocalDate from = LocalDate.parse(call.param("dataInicio"), DATE);
        LocalDate to = LocalDate.parse(call.param("dataFim"), DATE);
        JsonArray history = new JsonArray();
        for (JsonObject entry : historyBetween(call, member, from, to)) {
            history.add(historyRow(entry));
        }
        JsonArray tasks = tasksBetween(call, member, from, to);
        JsonObject out = new JsonObject();
        out.addProperty("successGetAllHistoricOfClientAppByDate", history.size() + tasks.size() > 0 ? "1" : "0");
        out.add("getAllHistoricTrainingPlansGroupClassesOfClient", history);
        out.add("getAllAppointmentsByClient", tasks);
        if (member.has("gestorCliente")) {
            out.add("clientManager", member.get("gestorCliente"));
        }
        out.add("evolutionsTypes", PlanEndpoints.evolutionTypes(call));
        return out;
    }

    /** Deletes one of the member's training plan sessions. */
    private static JsonObject deletePlanHistory(Call call) {
        JsonObject member = call.member();
        JsonObject entry = member == null ? null : ownHistory(call, member, call.param("idClientesHistoricoTreinosAtividadesGrupo"));
        if (entry == null || !entry.get("type").getAsString().equals("PT")) {
            JsonObject out = Records.answer("successDeleteTrainingPlanHistoric", "0");
            out.addProperty("message", "Não foi possível eliminar o registo.");
            return out;
        }
        call.list("historyEntries").remove(entry);
        JsonObject out = Records.answer("successDeleteTrainingPlanHistoric", "1");
        out.addProperty("message", "Registo eliminado.");
        return out;
    }

    /** The exercises done in one training plan session. */
    private static JsonObject planHistoryDetails(Call call) {
        JsonObject member = call.member();
        JsonObject entry = member == null ? null : ownHistory(call, member, call.param("fk_idClientesHistoricoTreinosAtividadesGrupo"));
        if (entry == null || !entry.has("exercicios") || entry.getAsJsonArray("exercicios").size() == 0) {
            return Records.answer("successGetHistoricTrainingPlanDetailsOfClient", "0");
        }
        String date = day(entry).format(DATE);
        JsonArray rows = new JsonArray();
        for (JsonElement element : entry.getAsJsonArray("exercicios")) {
            JsonObject row = element.getAsJsonObject().deepCopy();
            row.addProperty("numEsquema", text(entry, "numEsquema"));
            row.addProperty("data", date);
            rows.add(row);
        }
        return Records.answer("successGetHistoricTrainingPlanDetailsOfClient", "1", "getHistoricTrainingPlanDetailsOfClient", rows);
    }

    /** The details of one group class the member attended. */
    private static JsonObject classHistoryDetails(Call call) {
        JsonObject member = call.member();
        JsonObject entry = member == null ? null : ownHistory(call, member, call.param("fk_idClientesHistoricoTreinosAtividadesGrupo"));
        if (entry == null || !entry.has("aula")) {
            return Records.answer("successGetHistoricClassGroupDetailsOfClient", "0");
        }
        JsonObject row = entry.getAsJsonObject("aula").deepCopy();
        row.addProperty("hora", entry.get("hora").getAsString());
        JsonArray rows = new JsonArray();
        rows.add(row);
        return Records.answer("successGetHistoricClassGroupDetailsOfClient", "1", "getHistoricClassGroupDetailsOfClient", rows);
    }

    // ---------------------------------------------------------------- messages

    /** The member's conversations, newest first, filtered and paged as asked, with the staff they may write to. */
    private static JsonObject conversations(Call call) {
        JsonObject member = call.member();
        if (member == null) {
            return Records.answer("successGetAllNotificationsOfClient", "0");
        }
        String numSocio = member.get("numSocio").getAsString();
        JsonArray types = call.body.has("notificationTypes") ? call.body.getAsJsonArray("notificationTypes") : null;
        String archived = call.param("archived");
        String numOrName = lower(call.param("numOrName"));
        String subjectText = lower(call.param("subject"));
        JsonObject dates = call.body.has("dates") ? call.body.getAsJsonObject("dates") : null;

        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject subject : objects(Records.filter(call.list("messageSubjects"), "numSocio", numSocio))) {
            String type = subject.get("type").getAsString();
            if (types != null && !types.contains(new JsonPrimitive(type))) {
                continue;
            }
            if (archived != null && !archived.equals(subject.get("archivedByClient").getAsString())) {
                continue;
            }
            if (subjectText != null && !searchable(text(subject, "assunto")).contains(subjectText)) {
                continue;
            }
            List<JsonObject> messages = messagesOfConversation(call, subject, numSocio);
            if (messages.isEmpty()) {
                continue;
            }
            JsonObject last = messages.get(messages.size() - 1);
            if (numOrName != null && !otherParty(messages).contains(numOrName)) {
                continue;
            }
            if (dates != null) {
                String day = last.get("data_registo").getAsString().substring(0, 10);
                if (day.compareTo(dates.get("dataInicio").getAsString()) < 0 || day.compareTo(dates.get("dataFim").getAsString()) > 0) {
                    continue;
                }
            }
            JsonObject row = new JsonObject();
            for (String key : MSG_KEYS) {
                if (!key.equals("mensagem") && !key.startsWith("deletedBy")) {
                    row.add(key, last.get(key));
                }
            }
            row.add("fk_idGrupoNotificacoes", subject.get("fk_idGrupoNotificacoes"));
            row.addProperty("statusLeitura", unread(messages, numSocio) > 0 ? "0" : "1");
            row.add("assunto", subject.get("assunto"));
            row.addProperty("countMensagens", String.valueOf(messages.size()));
            row.addProperty("type", subject.get("type").getAsInt());
            row.addProperty("archivedByClient", subject.get("archivedByClient").getAsInt());
            rows.add(row);
        }
        rows.sort(Comparator.comparing((JsonObject row) -> row.get("data_registo").getAsString())
                .thenComparing(row -> Integer.parseInt(row.get("id_funcionarios_mensagens").getAsString())).reversed());

        int offset = Integer.parseInt(call.param("limitOffset"));
        int size = Integer.parseInt(call.param("limitSize"));
        JsonArray page = new JsonArray();
        for (int i = offset; i < Math.min(rows.size(), offset + size); i++) {
            page.add(rows.get(i));
        }

        JsonObject out = new JsonObject();
        if (member.has("numGestorCliente")) {
            JsonObject manager = new JsonObject();
            manager.add("clientManagerName", member.get("gestorCliente"));
            manager.add("clientManagerNumber", member.get("numGestorCliente"));
            out.add("clientManagerData", manager);
        }
        out.add("allClientManager", call.list("messageRecipients"));
        out.addProperty("successGetAllNotificationsOfClient", "1");
        out.add("getAllNotificationsOfClient", page);
        return out;
    }

    /** Marks a conversation read (1: every message to the member) or unread (0: its last message to the member). */
    private static JsonObject setRead(Call call) {
        JsonObject member = call.member();
        String numSocio = call.param("intervenient");
        JsonObject subject = member == null ? null : conversationOf(call, numSocio);
        if (subject == null) {
            return Records.answer("successSetNotificationAsReaded", 0);
        }
        List<JsonObject> toMember = new ArrayList<>();
        for (JsonObject message : messagesOfConversation(call, subject, numSocio)) {
            if (numSocio.equals(text(message, "numSocioDestino"))) {
                toMember.add(message);
            }
        }
        if (call.param("statusLeitura").equals("1")) {
            for (JsonObject message : toMember) {
                message.addProperty("statusLeitura", "1");
            }
        } else if (!toMember.isEmpty()) {
            toMember.get(toMember.size() - 1).addProperty("statusLeitura", "0");
        }
        return Records.answer("successSetNotificationAsReaded", 1);
    }

    /** Archives (1) or brings back (0) a conversation of the member. */
    private static JsonObject setArchived(Call call) {
        JsonObject member = call.member();
        JsonObject subject = member == null ? null : conversationOf(call, call.param("intervenient"));
        if (subject == null) {
            JsonObject out = Records.answer("successUpdateArchiveStatus", "0");
            out.addProperty("message", "Conversa não encontrada.");
            return out;
        }
        String archived = call.param("archived");
        subject.addProperty("archivedByClient", Integer.parseInt(archived));
        JsonObject out = Records.answer("successUpdateArchiveStatus", "1");
        out.addProperty("message", archived.equals("1") ? "Conversa arquivada." : "Conversa desarquivada.");
        return out;
    }

    /** Deletes, for the member, every message of a conversation ("0": the conversation of the given message). */
    private static JsonObject deleteConversation(Call call) {
        JsonObject member = call.member();
        if (member == null) {
            return Records.answer("successDeleteAllNotificationOfClientOrEmployeeBySubject", "0");
        }
        String numSocio = member.get("numSocio").getAsString();
        JsonObject subject;
        if (call.param("fk_idFuncionarioMensagensAssunto").equals("0")) {
            JsonObject message = Records.find(call.list("messages"), "id_funcionarios_mensagens", call.param("id_funcionarios_mensagens"));
            subject = message == null || message.get("fk_idGrupoNotificacoes").isJsonNull() ? null
                    : groupConversation(call, numSocio, message.get("fk_idGrupoNotificacoes").getAsString());
        } else {
            subject = ownSubject(call, numSocio, call.param("fk_idFuncionarioMensagensAssunto"));
        }
        if (subject == null) {
            return Records.answer("successDeleteAllNotificationOfClientOrEmployeeBySubject", "0");
        }
        for (JsonObject message : messagesOfConversation(call, subject, numSocio)) {
            deleteFor(message, numSocio);
        }
        return Records.answer("successDeleteAllNotificationOfClientOrEmployeeBySubject", "1");
    }

    /** One message (a conversation without subject: a gym alert). */
    private static JsonObject oneMessage(Call call) {
        JsonObject member = call.member();
        JsonObject message = Records.find(call.list("messages"), "id_funcionarios_mensagens", call.param("fk_idFuncionarioMensagens"));
        if (member == null || message == null || !involves(message, member.get("numSocio").getAsString())) {
            return Records.answer("successGetAllNotificationDetails", "0");
        }
        JsonArray rows = new JsonArray();
        rows.add(msgRow(message));
        return Records.answer("successGetAllNotificationDetails", "1", "getAllNotificationDetails", rows);
    }

    /** The messages of one of the member's conversations, oldest first. */
    private static JsonObject conversation(Call call) {
        JsonObject member = call.member();
        String numSocio = member == null ? null : member.get("numSocio").getAsString();
        JsonObject subject = member == null ? null : ownSubject(call, numSocio, call.param("fk_idFuncionarioMensagensAssunto"));
        List<JsonObject> messages = subject == null ? new ArrayList<>() : messagesOfConversation(call, subject, numSocio);
        if (messages.isEmpty()) {
            return Records.answer("successGetAllNotificationDetailsBySubject", "0");
        }
        JsonArray rows = new JsonArray();
        for (JsonObject message : messages) {
            JsonObject row = msgRow(message);
            row.add("media", message.has("media") ? message.get("media") : JsonNull.INSTANCE);
            row.addProperty("mediaType", message.has("mediaType") ? message.get("mediaType").getAsInt() : 0);
            rows.add(row);
        }
        return Records.answer("successGetAllNotificationDetailsBySubject", "1", "getAllNotificationDetailsBySubject", rows);
    }

    /** Deletes one message for the member, as its sender (Remetente) or its recipient (Destino). */
    private static JsonObject deleteMessage(Call call) {
        JsonObject member = call.member();
        JsonObject message = Records.find(call.list("messages"), "id_funcionarios_mensagens", call.param("id_funcionarios_mensagens"));
        String type = call.param("type");
        if (member == null || message == null || !(type.equals("Remetente") || type.equals("Destino"))
                || !member.get("numSocio").getAsString().equals(text(message, "numSocio" + type))) {
            JsonObject out = Records.answer("successDeleteNotificationOfClientOrEmployee", 0);
            out.addProperty("message", "Não foi possível eliminar a mensagem.");
            return out;
        }
        deleteFor(message, member.get("numSocio").getAsString());
        return Records.answer("successDeleteNotificationOfClientOrEmployee", 1);
    }

    /**
     * A message from the member to a staff member: a reply in a conversation, or a new conversation. A message
     * without a conversation whose subject and recipient are those of one of the member's tasks (an appointment's
     * first reply) goes into the task's conversation.
     */
    private static JsonObject send(Call call) {
        JsonObject member = call.member();
        String numFuncionario = call.param("numFuncionarioDestino");
        String mensagem = call.param("mensagem");
        if (member == null || numFuncionario == null || numFuncionario.isEmpty() || mensagem == null || mensagem.trim().isEmpty()) {
            return Records.answer("successSendNotificationToClientOrEmployee", "0");
        }
        String numSocio = member.get("numSocio").getAsString();
        String subjectId = call.param("fk_idFuncionarioMensagensAssunto");
        JsonObject task = subjectId == null ? taskOfSubject(call, numSocio, numFuncionario, call.param("assunto")) : null;
        if (task != null) {
            subjectId = subjectOfTask(call, member, task);
        } else if (subjectId == null) {
            subjectId = newSubject(call, numSocio, call.param("assunto"));
        } else if (ownSubject(call, numSocio, subjectId) == null) {
            return Records.reply("successSendNotificationToClientOrEmployee", "0", "Conversa não encontrada", "Esta conversa já não existe.");
        }
        addMessage(call, member, numFuncionario, subjectId, mensagem);
        return Records.answer("successSendNotificationToClientOrEmployee", "1");
    }

    /** The drawer's counter: the messages to the member still unread (deleted ones are marked read). */
    private static JsonObject unreadCount(Call call) {
        JsonObject member = call.member();
        if (member == null) {
            return Records.answer("successGetNumberOfUnreadNotificationsOfClient", "0");
        }
        JsonObject out = Records.answer("successGetNumberOfUnreadNotificationsOfClient", "1");
        out.addProperty("numberUnreadNotifications", String.valueOf(unread(objects(call.list("messages")), member.get("numSocio").getAsString())));
        return out;
    }

    // ---------------------------------------------------------------- helpers: tasks and history

    private static JsonArray tasksBetween(Call call, JsonObject member, LocalDate from, LocalDate to) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject task : objects(Records.filter(call.list("tasks"), "numSocio", member.get("numSocio").getAsString()))) {
            LocalDate day = day(task);
            if (!day.isBefore(from) && !day.isAfter(to)) {
                found.add(task);
            }
        }
        found.sort(Comparator.comparing(task -> day(task).format(DATE) + " " + taskTime(task)));
        JsonArray out = new JsonArray();
        for (JsonObject task : found) {
            out.add(taskRow(task));
        }
        return out;
    }

    /** A task as the app reads it (APPT). */
    private static JsonObject taskRow(JsonObject task) {
        LocalDate day = day(task);
        String time = taskTime(task);
        JsonObject row = new JsonObject();
        row.addProperty("idTarefas", task.get("idTarefas").getAsString());
        row.add("idStatusConfirmacao", task.get("idStatusConfirmacao"));
        row.add("descricaoStatusConfirmacao", task.get("descricaoStatusConfirmacao"));
        row.addProperty("data_tarefa", day.format(DATE));
        row.addProperty("hora_tarefa", time);
        if (task.has("duracao")) {
            LocalDateTime end = LocalDateTime.of(day, LocalTime.parse(time)).plusMinutes(task.get("duracao").getAsInt());
            row.addProperty("dataFimTarefa", end.format(DATE_TIME));
        } else {
            row.add("dataFimTarefa", JsonNull.INSTANCE);
        }
        row.add("data_conclusao", task.get("data_conclusao").isJsonNull() ? JsonNull.INSTANCE
                : new JsonPrimitive(day.format(DATE) + " " + task.get("data_conclusao").getAsString()));
        Records.copy(task, row, "observacoes", "descricaoTipoTarefa", "funcionarioResponsavel", "funcionarioFinalizou",
                "color", "dataUltimaAlteracao", "numFuncionario", "fk_idStatusTarefa");
        return row;
    }

    /** HH:mm:ss of a task: its hora_tarefa, or (minutesFromNow) that far from now, kept on today. */
    private static String taskTime(JsonObject task) {
        if (task.has("hora_tarefa")) {
            return task.get("hora_tarefa").getAsString();
        }
        LocalDateTime now = LocalDateTime.now();
        LocalDateTime time = now.plusMinutes(task.get("minutesFromNow").getAsInt());
        if (!time.toLocalDate().equals(now.toLocalDate())) {
            time = now.toLocalDate().atTime(23, 59);
        }
        return time.withSecond(0).format(TIME);
    }

    private static List<JsonObject> historyBetween(Call call, JsonObject member, LocalDate from, LocalDate to) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject entry : objects(Records.filter(call.list("historyEntries"), "numSocio", member.get("numSocio").getAsString()))) {
            LocalDate day = day(entry);
            if (!day.isBefore(from) && !day.isAfter(to)) {
                found.add(entry);
            }
        }
        found.sort(Comparator.comparing(entry -> dateTime(entry, "hora")));
        return found;
    }

    /** A history entry as the month lists give it. */
    private static JsonObject historyRow(JsonObject entry) {
        JsonObject row = new JsonObject();
        row.addProperty("idClientesHistoricoTreinosAtividadesGrupo", text(entry, "idClientesHistoricoTreinosAtividadesGrupo"));
        row.addProperty("data_finalizacao", day(entry).format(DATE_PT));
        row.addProperty("numEsquema", entry.has("numEsquema") ? text(entry, "numEsquema") : "0");
        row.add("nome", entry.get("nome"));
        row.add("type", entry.get("type"));
        row.addProperty("data_finalizacao2", dateTime(entry, "hora"));
        row.add("descricaoPlano", entry.has("descricaoPlano") ? entry.get("descricaoPlano") : new JsonPrimitive(""));
        row.add("nickname", entry.has("nickname") ? entry.get("nickname") : JsonNull.INSTANCE);
        return row;
    }

    private static JsonObject ownTask(Call call, JsonObject member, String idTarefas) {
        JsonObject task = Records.find(call.list("tasks"), "idTarefas", idTarefas);
        return task != null && task.get("numSocio").getAsString().equals(member.get("numSocio").getAsString()) ? task : null;
    }

    private static JsonObject ownHistory(Call call, JsonObject member, String id) {
        JsonObject entry = Records.find(call.list("historyEntries"), "idClientesHistoricoTreinosAtividadesGrupo", id);
        return entry != null && entry.get("numSocio").getAsString().equals(member.get("numSocio").getAsString()) ? entry : null;
    }

    /** The member's task with this staff member whose subject (descricaoTipoTarefa - hora) the app's subject names. */
    private static JsonObject taskOfSubject(Call call, String numSocio, String numFuncionario, String assunto) {
        for (JsonObject task : objects(Records.filter(call.list("tasks"), "numSocio", numSocio))) {
            if (assunto != null && numFuncionario.equals(text(task, "numFuncionario"))
                    && searchable(assunto).equals(searchable(task.get("descricaoTipoTarefa").getAsString() + " - " + taskTime(task)))) {
                return task;
            }
        }
        return null;
    }

    /** The task's conversation; the first answer to a task without one opens it. */
    private static String subjectOfTask(Call call, JsonObject member, JsonObject task) {
        if (!task.get("fk_idFuncionarioMensagensAssunto").isJsonNull()) {
            return task.get("fk_idFuncionarioMensagensAssunto").getAsString();
        }
        String id = newSubject(call, member.get("numSocio").getAsString(), task.get("descricaoTipoTarefa").getAsString() + " - " + taskTime(task));
        task.addProperty("fk_idFuncionarioMensagensAssunto", id);
        return id;
    }

    /** Opens a conversation of the member's with a staff member under the subject; its number. */
    private static String newSubject(Call call, String numSocio, String assunto) {
        JsonArray subjects = call.list("messageSubjects");
        String id = nextSubjectId(subjects);
        JsonObject subject = new JsonObject();
        subject.addProperty("idFuncionarioMensagensAssunto", id);
        subject.add("fk_idGrupoNotificacoes", JsonNull.INSTANCE);
        subject.addProperty("assunto", assunto);
        subject.addProperty("numSocio", numSocio);
        subject.addProperty("type", 1);
        subject.addProperty("archivedByClient", 0);
        subjects.add(subject);
        return id;
    }

    /** The day of a record: today plus dayOffset, or dayOfMonth of the month monthOffset away. */
    private static LocalDate day(JsonObject record) {
        LocalDate today = LocalDate.now();
        if (record.has("monthOffset")) {
            return today.withDayOfMonth(1).plusMonths(record.get("monthOffset").getAsInt()).withDayOfMonth(record.get("dayOfMonth").getAsInt());
        }
        return today.plusDays(record.get("dayOffset").getAsInt());
    }

    private static String dateTime(JsonObject record, String timeKey) {
        return day(record).format(DATE) + " " + record.get(timeKey).getAsString();
    }


    // ---------------------------------------------------------------- helpers: messages

    /** A message from the member to a staff member, in the given conversation, unread, dated now. */
    private static void addMessage(Call call, JsonObject member, String numFuncionario, String subjectId, String text) {
        JsonArray messages = call.list("messages");
        JsonObject message = new JsonObject();
        message.addProperty("id_funcionarios_mensagens", String.valueOf(Records.nextId(messages, "id_funcionarios_mensagens")));
        message.addProperty("data_registo", LocalDateTime.now().format(DATE_TIME));
        message.addProperty("mensagem", text);
        message.add("numFuncionarioRemetente", JsonNull.INSTANCE);
        message.addProperty("nicknameRemetente", "");
        message.addProperty("numFuncionarioDestino", numFuncionario);
        message.addProperty("nicknameDestino", staffName(call, numFuncionario));
        message.addProperty("numSocioRemetente", member.get("numSocio").getAsString());
        message.addProperty("nomeSocioRemetente", member.get("nome").getAsString());
        message.add("numSocioDestino", JsonNull.INSTANCE);
        message.addProperty("nomeSocioDestino", "");
        message.addProperty("statusLeitura", "0");
        message.addProperty("fk_idFuncionarioMensagensAssunto", subjectId);
        message.addProperty("deletedByRemetente", "0");
        message.addProperty("deletedByDestino", "0");
        message.add("fk_idGrupoNotificacoes", JsonNull.INSTANCE);
        message.add("media", JsonNull.INSTANCE);
        message.addProperty("mediaType", 0);
        messages.add(message);
    }

    private static String staffName(Call call, String numFuncionario) {
        JsonObject staff = Records.find(call.list("messageRecipients"), "fk_numFuncionario", numFuncionario);
        return staff == null ? "" : staff.get("nickname").getAsString();
    }

    /** The 15 MSG keys of a message. */
    private static JsonObject msgRow(JsonObject message) {
        JsonObject row = new JsonObject();
        for (String key : MSG_KEYS) {
            row.add(key, message.get(key));
        }
        return row;
    }

    /** The conversation a read/archive call names: by its subject, else (text "null") by its alert group. */
    private static JsonObject conversationOf(Call call, String numSocio) {
        String subjectId = call.param("fk_idFuncionarioMensagensAssunto");
        if (subjectId != null && !subjectId.equals("null")) {
            return ownSubject(call, numSocio, subjectId);
        }
        return groupConversation(call, numSocio, call.param("fk_idGrupoNotificacoes"));
    }

    /** The next conversation number (a gym alert's conversation has none). */
    private static String nextSubjectId(JsonArray subjects) {
        int max = 0;
        for (JsonObject subject : objects(subjects)) {
            if (!subject.get("idFuncionarioMensagensAssunto").isJsonNull()) {
                max = Math.max(max, subject.get("idFuncionarioMensagensAssunto").getAsInt());
            }
        }
        return String.valueOf(max + 1);
    }

    private static JsonObject ownSubject(Call call, String numSocio, String subjectId) {
        JsonObject subject = Records.find(call.list("messageSubjects"), "idFuncionarioMensagensAssunto", subjectId);
        return subject != null && subject.get("numSocio").getAsString().equals(numSocio) ? subject : null;
    }

    private static JsonObject groupConversation(Call call, String numSocio, String group) {
        return Records.find(Records.filter(call.list("messageSubjects"), "fk_idGrupoNotificacoes", group), "numSocio", numSocio);
    }

    /** The conversation's messages the member has not deleted, oldest first. */
    private static List<JsonObject> messagesOfConversation(Call call, JsonObject subject, String numSocio) {
        if (!subject.get("idFuncionarioMensagensAssunto").isJsonNull()) {
            return messagesOfSubject(call, subject.get("idFuncionarioMensagensAssunto").getAsString(), numSocio);
        }
        return messagesWhere(call, "fk_idGrupoNotificacoes", subject.get("fk_idGrupoNotificacoes").getAsString(), numSocio);
    }

    private static List<JsonObject> messagesOfSubject(Call call, String subjectId, String numSocio) {
        return messagesWhere(call, "fk_idFuncionarioMensagensAssunto", subjectId, numSocio);
    }

    /** The messages whose field holds the value that the member takes part in and has not deleted, oldest first. */
    private static List<JsonObject> messagesWhere(Call call, String field, String value, String numSocio) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject message : objects(Records.filter(call.list("messages"), field, value))) {
            if (involves(message, numSocio) && !deletedBy(message, numSocio)) {
                found.add(message);
            }
        }
        return sorted(found);
    }

    private static List<JsonObject> sorted(List<JsonObject> messages) {
        messages.sort(Comparator.comparing((JsonObject message) -> message.get("data_registo").getAsString())
                .thenComparing(message -> Integer.parseInt(message.get("id_funcionarios_mensagens").getAsString())));
        return messages;
    }

    private static boolean involves(JsonObject message, String numSocio) {
        return numSocio.equals(text(message, "numSocioRemetente")) || numSocio.equals(text(message, "numSocioDestino"));
    }

    private static boolean deletedBy(JsonObject message, String numSocio) {
        return numSocio.equals(text(message, "numSocioRemetente")) ? text(message, "deletedByRemetente").equals("1")
                : text(message, "deletedByDestino").equals("1");
    }

    /** Deletes the message on the member's side; a message to the member no longer counts as unread. */
    private static void deleteFor(JsonObject message, String numSocio) {
        if (numSocio.equals(text(message, "numSocioRemetente"))) {
            message.addProperty("deletedByRemetente", "1");
        } else {
            message.addProperty("deletedByDestino", "1");
            message.addProperty("statusLeitura", "1");
        }
    }

    /** The messages sent to the member that are still unread (statusLeitura "0"). */
    static int unread(List<JsonObject> messages, String numSocio) {
        int count = 0;
        for (JsonObject message : messages) {
            if (numSocio.equals(text(message, "numSocioDestino")) && "0".equals(text(message, "statusLeitura"))) {
                count++;
            }
        }
        return count;
    }

    /** The other party of a conversation, as searched by number or name: staff numbers and nicknames. */
    private static String otherParty(List<JsonObject> messages) {
        StringBuilder out = new StringBuilder();
        for (JsonObject message : messages) {
            for (String key : new String[]{"numFuncionarioRemetente", "nicknameRemetente", "numFuncionarioDestino", "nicknameDestino"}) {
                out.append(searchable(text(message, key))).append(' ');
            }
        }
        return out.toString();
    }

    // ---------------------------------------------------------------- helpers: JSON

    /** A field as text; JSON null or absent gives "null", as the app's getString reads it. */
    private static String text(JsonObject record, String key) {
        JsonElement value = record.get(key);
        return value == null || value.isJsonNull() ? "null" : value.getAsString();
    }

    /** Text as searched: the app's backslash-u escapes decoded, lower case. */
    private static String searchable(String value) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            if (value.startsWith("\\u", i) && i + 6 <= value.length()) {
                out.append((char) Integer.parseInt(value.substring(i + 2, i + 6), 16));
                i += 5;
            } else {
                out.append(value.charAt(i));
            }
        }
        return out.toString().toLowerCase(Locale.ROOT);
    }

    private static String lower(String value) {
        return value == null || value.isEmpty() ? null : value.toLowerCase(Locale.ROOT);
    }

    static List<JsonObject> objects(JsonArray array) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement element : array) {
            out.add(element.getAsJsonObject());
        }
        return out;
    }
}
