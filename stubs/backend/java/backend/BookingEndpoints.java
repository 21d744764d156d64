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
import java.util.Map;

/**
 * Endpoints of the backend stand-in for group classes, gym space and personal-trainer bookings, PT packages and payments.
 * Seeded dates are kept as day offsets from today ("dayOffset", "startOffset"...) and turned into dates here; records
 * written by the app carry their dates. Group classes repeat weekly: a class of the schedule takes place on the weekday
 * of today + dayOffset; gym blocks and the trainers' hours repeat daily.
 */
final class BookingEndpoints {

    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter SHOWN = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm");
    private static final DateTimeFormatter HOUR = DateTimeFormatter.ofPattern("HH:mm");

    private BookingEndpoints() {
    }

    static void register(GymBackend backend) {
        String classes = "apiGroupClasses.php";
        backend.on(classes, "getAllGymsOfClientProfile", true, BookingEndpoints::gymsOfMember);
        backend.on(classes, "getAllGroupClassesMap", true, BookingEndpoints::classesMap);
        backend.on(classes, "addPreReservationOfClientToActivityGroupClasses", true, BookingEndpoints::bookClass);
        backend.on(classes, "addClientToWaitingListOfGroupClass", false, BookingEndpoints::joinWaitingList);
        backend.on(classes, "removeClientFromWaitingListOfGroupClass", false, BookingEndpoints::leaveWaitingList);
        backend.on(classes, "addGroupClassToFavorites", true, call -> favourite(call, true));
        backend.on(classes, "removeGroupClassFromFavorites", true, call -> favourite(call, false));
        backend.on(classes, "addReservationOfClientToActivityGroupClassesOnLive", true, BookingEndpoints::bookLiveClass);
        backend.on(classes, "uncheckPreReservationOfClientToActivityGroupClasses", true, BookingEndpoints::cancelClass);

        String rooms = "apiCalendarAndSchedule.php";
        backend.on(rooms, "getBlocksReservationTypes", true, BookingEndpoints::reservationTypes);
        backend.on(rooms, "getAllCalendarConfigurationsForClientApp", true, BookingEndpoints::roomConfiguration);
        backend.on(rooms, "getLiveGymLotation", true, call -> {
            JsonObject out = live(call, Integer.parseInt(call.param("fk_idGinasio")));
            out.addProperty("successGetLiveGymLotation", out.has("lotacaoTempoReal") ? 1 : 0);
            return out;
        });
        backend.on(rooms, "getRoomBlocksToClientApp", true, BookingEndpoints::roomBlocks);
        backend.on(rooms, "addGenericReservation", true, BookingEndpoints::bookRoom);
        backend.on(rooms, "deleteRoomReservation", true, BookingEndpoints::cancelRoom);

        String pt = "apiTaskSugestions.php";
        backend.on(pt, "getCalendarAvailabilityConfigurationsForClients", false, BookingEndpoints::ptConfiguration);
        backend.on(pt, "getEmployeeAvailabilityForTaskAndClient", false, BookingEndpoints::ptAvailability);
        backend.on(pt, "addClientTaskSugestion", false, BookingEndpoints::ptRequest);
        backend.on(pt, "changeSugestionState", false, BookingEndpoints::ptChangeState);
        backend.on(pt, "updateClientTaskSugestion", false, BookingEndpoints::ptChangeRequest);

        backend.on("apiPTServices.php", "getClientPaymentsDataMobile", true, BookingEndpoints::ptPayments);
    }

    // ---------------------------------------------------------------- group classes

    private static JsonObject gymsOfMember(Call call) {
        JsonArray gyms = new JsonArray();
        for (JsonElement element : call.list("gyms")) {
            JsonObject gym = element.getAsJsonObject();
            JsonObject row = new JsonObject();
            row.addProperty("idGinasio", gym.get("idGinasio").getAsString());
            row.addProperty("nomeGinasio", gym.get("descricao").getAsString());
            gyms.add(row);
        }
        return Records.answer("successGetAllGymsOfClientProfile", gyms.size() > 0 ? 1 : 0, "getAllGymsOfClientProfile", gyms);
    }

    /** The classes of the gym on the selected date, with their occupancy and the member's bookings, waiting list and favourites. */
    private static JsonObject classesMap(Call call) {
        String numSocio = numSocioOf(call);
        LocalDate date = LocalDate.parse(call.param("selectedDate"), DAY);
        JsonObject settings = call.data().getAsJsonObject("classSettings");
        JsonArray classes = new JsonArray();
        for (JsonElement element : call.list("classSchedule")) {
            JsonObject slot = element.getAsJsonObject();
            if (slot.get("fk_idGinasio").getAsString().equals(call.param("idGinasio")) && takesPlaceOn(slot, date)) {
                classes.add(classRow(call, slot, date, numSocio, settings));
            }
        }
        JsonObject out = Records.answer("successGetAllGroupClassesMap", 1);
        out.add("modoPreReserva", settings.get("modoPreReserva"));
        out.add("waitingListLabels", settings.get("waitingListLabels"));
        out.add("limiteHorasPreReservas", settings.get("limiteHorasPreReservas"));
        out.add("limiteMinutosPreReservas", settings.get("limiteMinutosPreReservas"));
        out.add("limiteMinutosPreReservasConsecutivas", settings.get("limiteMinutosPreReservasConsecutivas"));
        out.addProperty("dataBloqueioPreReservasMobile", "");
        out.add("getAllHolidaysInGym", new JsonArray());
        out.add("getAllGroupClassesMap", classes);
        return out;
    }

    private static JsonObject classRow(Call call, JsonObject slot, LocalDate date, String numSocio, JsonObject settings) {
        String id = slot.get("id_funcionariosAtividadesGrupo").getAsString();
        JsonObject row = new JsonObject();
        Records.copy(slot, row, "id_AtividadesGrupo", "nomeAtividade", "id_funcionariosAtividadesGrupo", "hora", "duracao",
                "localAtividade", "professorResponsavel", "nome_imagem", "gasto_calorico", "descricao_breve", "descricao_longa",
                "intensidadeAula", "code", "numFuncionario");
        for (Map.Entry<String, JsonElement> entry : slot.entrySet()) {
            if (entry.getKey().startsWith("platform##")) {
                row.add(entry.getKey(), entry.getValue());
            }
        }
        row.addProperty("dia_semana", String.valueOf(date.getDayOfWeek().getValue() - 1));
        row.addProperty("data_atividade", date.format(DAY));
        int inPerson = classBookings(call, id, date, 1).size();
        int online = classBookings(call, id, date, 2).size();
        row.addProperty("lotacaoPreReservas", slot.get("lotacaoPreReservas").getAsString());
        row.addProperty("totalPreReservas", String.valueOf(inPerson));
        row.addProperty("lotacaoTotal", slot.get("lotacaoTotal").getAsString());
        row.addProperty("totalReservas", String.valueOf(inPerson));
        row.addProperty("lotacaoTotalOnline", slot.get("lotacaoTotalOnline").getAsString());
        row.addProperty("totalReservasOnline", String.valueOf(online));
        JsonObject own = memberClassBooking(call, id, date, numSocio, 1);
        row.add("dataRegistoReserva", own == null ? JsonNull.INSTANCE : own.get("dataRegistoReserva"));
        row.addProperty("fk_idReservasAtividadeGrupo", 0);
        row.addProperty("inicioPreReserva", settings.get("inicioPreReserva").getAsString());
        row.addProperty("inicioReserva", settings.get("inicioReserva").getAsString());
        row.addProperty("fimPreReserva", settings.get("fimPreReserva").getAsString());
        row.addProperty("favoritos", favourite(call, numSocio, id) != null ? "1" : "0");
        String refusal = classRefusal(call, slot, date);
        boolean full = inPerson >= slot.get("lotacaoPreReservas").getAsInt();
        row.addProperty("canPreReservateGroupClassNow", refusal == null && !full);
        row.addProperty("canPreReservateGroupClassNowMessage", refusal != null ? refusal : full ? "Aula lotada: pode entrar na lista de espera." : "");
        JsonObject waiting = waitingEntry(call, id, date, numSocio);
        row.addProperty("idPreReservasListaEspera", waiting == null ? 0 : waiting.get("idPreReservasListaEspera").getAsInt());
        row.addProperty("showWaitingListButton", refusal == null && full);
        return row;
    }

    /** Why the class can't be booked now (started, or not yet open), or null. */
    private static String classRefusal(Call call, JsonObject slot, LocalDate date) {
        LocalDateTime start = LocalDateTime.of(date, LocalTime.parse(slot.get("hora").getAsString()));
        int hours = call.data().getAsJsonObject("classSettings").get("limiteHorasPreReservas").getAsInt();
        if (!start.isAfter(LocalDateTime.now())) {
            return "A aula já começou.";
        }
        if (start.isAfter(LocalDateTime.now().plusHours(hours))) {
            return "As reservas abrem " + hours + " horas antes da aula.";
        }
        return null;
    }

    private static JsonObject bookClass(Call call) {
        String numSocio = call.param("fk_numSocio");
        LocalDate date = LocalDate.parse(call.param("data_atividade"), DAY);
        JsonObject slot = Records.find(call.list("classSchedule"), "id_funcionariosAtividadesGrupo", call.param("idFuncionariosAtividadesGrupo"));
        String key = "successAddPreReservationOfClientToActivityGroupClasses";
        if (slot == null || !takesPlaceOn(slot, date)) {
            return Records.reply(key, 0, "Reserva", "Esta aula não se realiza nesse dia.");
        }
        String id = slot.get("id_funcionariosAtividadesGrupo").getAsString();
        String name = slot.get("nomeAtividade").getAsString();
        if (memberClassBooking(call, id, date, numSocio, 1) != null) {
            return Records.reply(key, 0, "Reserva", "Já tem reserva na aula de " + name + ".");
        }
        String closed = classRefusal(call, slot, date);
        if (closed != null) {
            return Records.reply(key, 4, "Reserva", closed);
        }
        if (classBookings(call, id, date, 1).size() >= slot.get("lotacaoPreReservas").getAsInt()) {
            return Records.reply(key, 2, "Aula lotada", "A aula de " + name + " não tem vagas. Pode entrar na lista de espera.");
        }
        LocalDateTime start = LocalDateTime.of(date, LocalTime.parse(slot.get("hora").getAsString()));
        for (JsonElement element : call.list("classBookings")) {
            JsonObject other = element.getAsJsonObject();
            JsonObject otherSlot = Records.find(call.list("classSchedule"), "id_funcionariosAtividadesGrupo", other.get("id_funcionariosAtividadesGrupo").getAsString());
            if (numSocio.equals(other.get("numSocio").getAsString()) && other.get("modoReserva").getAsInt() == 1
                    && dateOf(other, "data_atividade").equals(date) && otherSlot != null) {
                LocalDateTime otherStart = LocalDateTime.of(date, LocalTime.parse(otherSlot.get("hora").getAsString()));
                if (overlaps(start, start.plusMinutes(slot.get("duracao").getAsInt()), otherStart, otherStart.plusMinutes(otherSlot.get("duracao").getAsInt()))) {
                    return Records.reply(key, 3, "Reserva", "Já tem a aula de " + otherSlot.get("nomeAtividade").getAsString() + " a esta hora.");
                }
            }
        }
        addClassBooking(call, numSocio, id, date, 1);
        JsonObject waiting = waitingEntry(call, id, date, numSocio);
        if (waiting != null) {
            call.list("classWaitingList").remove(waiting);
        }
        return Records.answer(key, 1);
    }

    private static JsonObject cancelClass(Call call) {
        LocalDate date = LocalDate.parse(call.param("data_atividade"), DAY);
        JsonObject booking = memberClassBooking(call, call.param("idFuncionariosAtividadesGrupo"), date, call.param("fk_numSocio"), 1);
        String key = "successUncheckPreReservationOfClientToActivityGroupClasses";
        if (booking == null) {
            return Records.reply(key, 0, "Cancelar reserva", "Não tem reserva nesta aula.");
        }
        call.list("classBookings").remove(booking);
        return Records.answer(key, 1);
    }

    private static JsonObject bookLiveClass(Call call) {
        String numSocio = call.param("numSocio");
        LocalDate date = LocalDate.parse(call.param("data_atividade"), DAY);
        JsonObject slot = Records.find(call.list("classSchedule"), "id_funcionariosAtividadesGrupo", call.param("idFuncionariosAtividadesGrupo"));
        String key = "successAddReservationOfClientToActivityGroupClassesOnLive";
        String messageKey = "messageAddReservationOfClientToActivityGroupClassesOnLive";
        JsonObject out;
        if (slot == null || !takesPlaceOn(slot, date)) {
            out = Records.answer(key, 0);
            out.addProperty(messageKey, "Esta aula não se realiza nesse dia.");
            return out;
        }
        String id = slot.get("id_funcionariosAtividadesGrupo").getAsString();
        if (memberClassBooking(call, id, date, numSocio, 2) == null) {
            if (classBookings(call, id, date, 2).size() >= slot.get("lotacaoTotalOnline").getAsInt()) {
                out = Records.answer(key, 0);
                out.addProperty(messageKey, "A aula de " + slot.get("nomeAtividade").getAsString() + " em direto não tem vagas.");
                return out;
            }
            addClassBooking(call, numSocio, id, date, 2);
        }
        out = Records.answer(key, 1);
        out.addProperty(messageKey, "Reserva em direto efetuada.");
        return out;
    }

    private static JsonObject joinWaitingList(Call call) {
        String numSocio = call.param("fk_numSocio");
        LocalDate date = LocalDate.parse(call.param("data_atividade"), DAY);
        JsonObject slot = Records.find(call.list("classSchedule"), "id_funcionariosAtividadesGrupo", call.param("idFuncionariosAtividadesGrupo"));
        String key = "successAddClientToWaitingListOfGroupClass";
        if (slot == null || !takesPlaceOn(slot, date)) {
            return Records.reply(key, 0, "Lista de espera", "Esta aula não se realiza nesse dia.");
        }
        String id = slot.get("id_funcionariosAtividadesGrupo").getAsString();
        if (waitingEntry(call, id, date, numSocio) != null || memberClassBooking(call, id, date, numSocio, 1) != null) {
            return Records.reply(key, 0, "Lista de espera", "Já está inscrito nesta aula.");
        }
        if (classBookings(call, id, date, 1).size() < slot.get("lotacaoPreReservas").getAsInt()) {
            return Records.reply(key, 0, "Lista de espera", "A aula ainda tem vagas: pode reservar.");
        }
        JsonArray list = call.list("classWaitingList");
        JsonObject entry = new JsonObject();
        entry.addProperty("idPreReservasListaEspera", Records.nextId(list, "idPreReservasListaEspera"));
        entry.addProperty("numSocio", numSocio);
        entry.addProperty("id_funcionariosAtividadesGrupo", id);
        entry.addProperty("data_atividade", date.format(DAY));
        list.add(entry);
        return Records.reply(key, 1, "Lista de espera", "Entrou na lista de espera da aula de " + slot.get("nomeAtividade").getAsString() + ".");
    }

    private static JsonObject leaveWaitingList(Call call) {
        JsonArray list = call.list("classWaitingList");
        JsonObject entry = Records.find(list, "idPreReservasListaEspera", call.param("idPreReservasListaEspera"));
        String key = "successRemoveClientFromWaitingListOfGroupClass";
        if (entry == null) {
            return Records.reply(key, 0, "Lista de espera", "Não está na lista de espera desta aula.");
        }
        list.remove(entry);
        return Records.reply(key, 1, "Lista de espera", "Saiu da lista de espera.");
    }

    private static JsonObject favourite(Call call, boolean add) {
        String numSocio = call.param("fk_numSocio");
        String id = call.param("fk_idFuncionariosAtividadesGrupo");
        String key = add ? "successAddGroupClassToFavorites" : "successRemoveGroupClassFromFavorites";
        if (Records.find(call.list("classSchedule"), "id_funcionariosAtividadesGrupo", id) == null) {
            JsonObject out = Records.answer(key, 0);
            out.addProperty("message", "Aula não encontrada.");
            return out;
        }
        JsonObject existing = favourite(call, numSocio, id);
        if (add && existing == null) {
            JsonObject row = new JsonObject();
            row.addProperty("numSocio", numSocio);
            row.addProperty("id_funcionariosAtividadesGrupo", id);
            call.list("classFavourites").add(row);
        } else if (!add && existing != null) {
            call.list("classFavourites").remove(existing);
        }
        return Records.answer(key, 1);
    }

    private static boolean takesPlaceOn(JsonObject slot, LocalDate date) {
        return LocalDate.now().plusDays(slot.get("dayOffset").getAsInt()).getDayOfWeek() == date.getDayOfWeek();
    }

    /** The bookings of one class on one date, in person (modoReserva 1) or live (2). */
    private static JsonArray classBookings(Call call, String id, LocalDate date, int modoReserva) {
        JsonArray out = new JsonArray();
        for (JsonElement element : call.list("classBookings")) {
            JsonObject booking = element.getAsJsonObject();
            if (id.equals(booking.get("id_funcionariosAtividadesGrupo").getAsString()) && booking.get("modoReserva").getAsInt() == modoReserva
                    && dateOf(booking, "data_atividade").equals(date)) {
                out.add(booking);
            }
        }
        return out;
    }

    private static JsonObject memberClassBooking(Call call, String id, LocalDate date, String numSocio, int modoReserva) {
        return Records.find(classBookings(call, id, date, modoReserva), "numSocio", numSocio);
    }

    private static void addClassBooking(Call call, String numSocio, String id, LocalDate date, int modoReserva) {
        JsonArray list = call.list("classBookings");
        JsonObject booking = new JsonObject();
        booking.addProperty("idReserva", Records.nextId(list, "idReserva"));
        booking.addProperty("numSocio", numSocio);
        booking.addProperty("id_funcionariosAtividadesGrupo", id);
        booking.addProperty("data_atividade", date.format(DAY));
        booking.addProperty("modoReserva", modoReserva);
        booking.addProperty("dataRegistoReserva", LocalDateTime.now().format(STAMP));
        list.add(booking);
    }

    private static JsonObject waitingEntry(Call call, String id, LocalDate date, String numSocio) {
        for (JsonElement element : Records.filter(call.list("classWaitingList"), "numSocio", numSocio)) {
            JsonObject entry = element.getAsJsonObject();
            if (id.equals(entry.get("id_funcionariosAtividadesGrupo").getAsString()) && dateOf(entry, "data_atividade").equals(date)) {
                return entry;
            }
        }
        return null;
    }

    private static JsonObject favourite(Call call, String numSocio, String id) {
        return Records.find(Records.filter(call.list("classFavourites"), "numSocio", numSocio), "id_funcionariosAtividadesGrupo", id);
    }

    // ---------------------------------------------------------------- gym space (reservation types and blocks)

    private static JsonObject reservationTypes(Call call) {
        JsonArray types = new JsonArray();
        for (JsonElement element : Records.filter(call.list("roomTypes"), "fk_idGinasio", call.param("fk_idGinasio"))) {
            JsonObject type = element.getAsJsonObject();
            JsonObject row = new JsonObject();
            Records.copy(type, row, "idTiposReserva", "descricao", "percentagem", "esconderLotacaoCinza");
            types.add(row);
        }
        JsonObject out = Records.answer("successGetBlocksReservationTypes", 1);
        out.add("getBlocksReservationTypes", types);
        out.add("groupClassesMobileLabel", call.data().getAsJsonObject("classSettings").get("groupClassesMobileLabel"));
        return out;
    }

    private static JsonObject roomConfiguration(Call call) {
        JsonObject type = Records.find(call.list("roomTypes"), "idTiposReserva", call.param("idTiposReserva"));
        String key = "successGetAllCalendarConfigurationsForClientApp";
        if (type == null) {
            return Records.reply(key, 0, "Reservas", "Este tipo de reserva não existe.");
        }
        JsonArray gyms = new JsonArray();
        JsonObject gym = Records.find(call.list("gyms"), "idGinasio", type.get("fk_idGinasio").getAsString());
        JsonObject row = new JsonObject();
        row.add("idGinasio", gym.get("idGinasio"));
        row.add("descricao", gym.get("descricao"));
        gyms.add(row);
        JsonObject out = Records.answer(key, 1);
        out.add("allGyms", gyms);
        out.add("nDaysVisibleToClient", type.get("nDaysVisibleToClient"));
        for (Map.Entry<String, JsonElement> label : call.data().getAsJsonObject("roomSettings").entrySet()) {
            out.add(label.getKey(), label.getValue());
        }
        out.add("calPercentage", type.get("calPercentage"));
        return out;
    }

    /** The live occupancy keys of the gym (none when it has no counter). */
    private static JsonObject live(Call call, int idGinasio) {
        JsonObject out = new JsonObject();
        JsonObject live = Records.find(call.list("roomLiveOccupancy"), "fk_idGinasio", String.valueOf(idGinasio));
        if (live != null) {
            Records.copy(live, out, "lotacaoTempoReal", "lotacaoMaximaTempoReal", "asPercentage", "hideTotal");
            out.addProperty("lastUpdateDate", LocalDateTime.now().minusMinutes(live.get("minutesAgo").getAsInt()).format(STAMP));
        }
        return out;
    }

    /** One day of the type's blocks with their occupancy, and the member's bookings of that day. */
    private static JsonObject roomBlocks(Call call) {
        JsonObject type = Records.find(call.list("roomTypes"), "idTiposReserva", call.param("fk_idTiposReserva"));
        String key = "successGetRoomBlocks";
        if (type == null || !type.get("fk_idGinasio").getAsString().equals(call.param("fk_idGinasio"))) {
            return Records.reply(key, 0, "Reservas", "Este tipo de reserva não existe neste ginásio.");
        }
        String numSocio = numSocioOf(call);
        JsonObject out = live(call, type.get("fk_idGinasio").getAsInt());
        out.addProperty(key, 1);
        Records.copy(type, out, "maxLotation", "inicioReserva", "fimReserva", "periodDuration",
                "limiteMinutosPreReservas", "limiteHorasPreReservas", "opcoesReserva");
        JsonArray pre = new JsonArray();
        JsonArray definitive = new JsonArray();
        JsonArray blocks = new JsonArray();
        LocalDate first = LocalDate.parse(call.param("dataInicio"), DAY);
        LocalDate last = LocalDate.parse(call.param("dataFim"), DAY);
        JsonArray bookings = roomBookingsOf(call, type);
        for (LocalDate day = first; !day.isAfter(last); day = day.plusDays(1)) {
            for (JsonElement element : bookings) {
                JsonObject booking = element.getAsJsonObject();
                if (numSocio.equals(booking.get("numSocio").getAsString()) && dateOf(booking, "data").equals(day)) {
                    JsonObject row = new JsonObject();
                    row.add("id", booking.get("id"));
                    row.addProperty("data_reserva", roomStart(booking).format(STAMP));
                    row.addProperty("dataFimReserva", roomEnd(booking).format(STAMP));
                    (booking.get("modoReserva").getAsInt() == 2 ? definitive : pre).add(row);
                }
            }
            for (JsonElement element : type.getAsJsonArray("blocks")) {
                LocalDateTime start = LocalDateTime.of(day, LocalTime.parse(element.getAsJsonArray().get(0).getAsString()));
                LocalDateTime end = LocalDateTime.of(day, LocalTime.parse(element.getAsJsonArray().get(1).getAsString()));
                JsonObject row = new JsonObject();
                row.addProperty("start", start.format(STAMP));
                row.addProperty("end", end.format(STAMP));
                row.addProperty("totalReservations", roomOccupancy(call, type, start, end));
                row.add("lotacaoTotalBloco", type.get("maxLotation"));
                blocks.add(row);
            }
        }
        out.add("clientPreReservations", pre);
        out.add("clientReservations", definitive);
        out.add("getRoomBlocks", blocks);
        return out;
    }

    private static JsonObject bookRoom(Call call) {
        JsonObject type = Records.find(call.list("roomTypes"), "idTiposReserva", call.param("fk_idTiposReserva"));
        String numSocio = call.param("fk_numSocio");
        LocalDateTime start = LocalDateTime.parse(call.param("data_reserva"), STAMP);
        LocalDateTime end = LocalDateTime.parse(call.param("dataFimReserva"), STAMP);
        String key = "successAddGenericReservation";
        if (type == null || !type.get("fk_idGinasio").getAsString().equals(call.param("fk_idGinasio"))) {
            return Records.reply(key, 0, "Reserva não efetuada", "Este tipo de reserva não existe neste ginásio.");
        }
        String what = type.get("descricao").getAsString();
        LocalDateTime blockStart = null;
        LocalDateTime blockEnd = null;
        for (JsonElement element : type.getAsJsonArray("blocks")) {
            LocalDateTime s = LocalDateTime.of(start.toLocalDate(), LocalTime.parse(element.getAsJsonArray().get(0).getAsString()));
            LocalDateTime e = LocalDateTime.of(start.toLocalDate(), LocalTime.parse(element.getAsJsonArray().get(1).getAsString()));
            if (!start.isBefore(s) && start.isBefore(e)) {
                blockStart = s;
                blockEnd = e;
            }
        }
        if (blockStart == null) {
            return Records.reply(key, 0, "Reserva não efetuada", what + " não está aberta a essa hora.");
        }
        for (JsonElement element : roomBookingsOf(call, type)) {
            JsonObject booking = element.getAsJsonObject();
            if (numSocio.equals(booking.get("numSocio").getAsString()) && overlaps(start, end, roomStart(booking), roomEnd(booking))) {
                return Records.reply(key, 0, "Reserva não efetuada", "Já tem uma reserva de " + what.toLowerCase() + " a essa hora.");
            }
        }
        if (roomOccupancy(call, type, blockStart, blockEnd) >= type.get("maxLotation").getAsInt()) {
            return Records.reply(key, 0, "Reserva não efetuada", "O período das " + blockStart.format(HOUR) + " já está lotado.");
        }
        JsonArray list = call.list("roomBookings");
        JsonObject booking = new JsonObject();
        booking.addProperty("id", Records.nextId(list, "id"));
        booking.addProperty("numSocio", numSocio);
        booking.add("fk_idGinasio", type.get("fk_idGinasio"));
        booking.add("fk_idTiposReserva", type.get("idTiposReserva"));
        booking.addProperty("fk_idOpcoesReserva", Integer.parseInt(call.param("fk_idOpcoesReserva")));
        booking.addProperty("data", start.toLocalDate().format(DAY));
        booking.addProperty("inicio", start.toLocalTime().format(HOUR));
        booking.addProperty("fim", end.toLocalTime().format(HOUR));
        booking.addProperty("modoReserva", Integer.parseInt(call.param("modoReserva")));
        list.add(booking);
        return Records.reply(key, 1, "Reserva efetuada", what + ": " + start.format(SHOWN) + " - " + end.format(HOUR) + ".");
    }

    private static JsonObject cancelRoom(Call call) {
        JsonObject data = call.body.getAsJsonObject("reservationData");
        String key = "successDeleteRoomReservation";
        JsonArray list = call.list("roomBookings");
        JsonObject booking = data == null ? null : Records.find(list, "id", data.get("id").getAsString());
        if (booking == null || !booking.get("modoReserva").getAsString().equals(call.param("modoReserva"))
                || !booking.get("numSocio").getAsString().equals(call.tokenMember)) {
            return Records.reply(key, 0, "Cancelar reserva", "Esta reserva não existe.");
        }
        list.remove(booking);
        return Records.answer(key, 1);
    }

    private static JsonArray roomBookingsOf(Call call, JsonObject type) {
        return Records.filter(call.list("roomBookings"), "fk_idTiposReserva", type.get("idTiposReserva").getAsString());
    }

    /** How many bookings of the type overlap the period. */
    private static int roomOccupancy(Call call, JsonObject type, LocalDateTime start, LocalDateTime end) {
        int count = 0;
        for (JsonElement element : roomBookingsOf(call, type)) {
            JsonObject booking = element.getAsJsonObject();
            if (overlaps(start, end, roomStart(booking), roomEnd(booking))) {
                count++;
            }
        }
        return count;
    }

    private static LocalDateTime roomStart(JsonObject booking) {
        return LocalDateTime.of(dateOf(booking, "data"), LocalTime.parse(booking.get("inicio").getAsString()));
    }

    private static LocalDateTime roomEnd(JsonObject booking) {
        return LocalDateTime.of(dateOf(booking, "data"), LocalTime.parse(booking.get("fim").getAsString()));
    }

    // ---------------------------------------------------------------- personal trainer: availability and requests

    private static JsonObject ptConfiguration(Call call) {
        JsonObject member = call.member();
        String gymParam = call.param("fk_idGinasio");
        int gym = gymParam != null ? Integer.parseInt(gymParam) : member.get("fk_idGinasio").getAsInt();
        JsonArray tasks = new JsonArray();
        for (JsonElement element : call.list("ptTasks")) {
            JsonObject task = element.getAsJsonObject();
            if (trainers(call, task.get("fk_idTipoTarefa").getAsInt(), gym).size() > 0) {
                JsonObject row = new JsonObject();
                Records.copy(task, row, "fk_idTipoTarefa", "descricao", "tiposHorario");
                tasks.add(row);
            }
        }
        JsonArray gyms = new JsonArray();
        for (JsonElement element : call.list("gyms")) {
            JsonObject candidate = element.getAsJsonObject();
            for (JsonElement trainer : call.list("ptTrainers")) {
                if (trainer.getAsJsonObject().getAsJsonArray("gyms").contains(candidate.get("idGinasio"))) {
                    JsonObject row = new JsonObject();
                    row.add("idGinasio", candidate.get("idGinasio"));
                    row.add("descricao", candidate.get("descricao"));
                    gyms.add(row);
                    break;
                }
            }
        }
        JsonObject limits = call.data().getAsJsonObject("ptSettings").deepCopy();
        limits.addProperty("dataServidor", LocalDateTime.now().format(STAMP));
        JsonObject out = Records.answer("successGetCalendarAvailabilityConfigurationsForClients", 1);
        out.add("availableTasks", tasks);
        out.addProperty("fk_idGinasio", gym);
        out.add("allGyms", gyms);
        out.add("limites", limits);
        return out;
    }

    /** One trainer's hours and the requests made to him over the dates asked, for one task at one gym. */
    private static JsonObject ptAvailability(Call call) {
        String numSocio = numSocioOf(call);
        int gym = Integer.parseInt(call.param("fk_idGinasio"));
        int taskId = Integer.parseInt(call.param("fk_idTipoTarefa"));
        JsonArray trainers = trainers(call, taskId, gym);
        JsonObject trainer = Records.find(trainers, "numFuncionario", call.param("numFuncionario"));
        if (trainer == null && trainers.size() > 0) {
            trainer = trainers.get(0).getAsJsonObject();
        }
        JsonObject out = Records.answer("successGetEmployeeAvailabilityForTaskAndClient", 1);
        if ("1".equals(call.param("getFilters"))) {
            out.add("durations", Records.find(call.list("ptTasks"), "fk_idTipoTarefa", String.valueOf(taskId)).get("durations"));
            JsonArray employees = new JsonArray();
            for (JsonElement element : trainers) {
                JsonObject row = new JsonObject();
                row.add("numFuncionario", element.getAsJsonObject().get("numFuncionario"));
                row.add("nickname", element.getAsJsonObject().get("nickname"));
                employees.add(row);
            }
            out.add("getEmployees", employees);
        }
        out.add("numFuncionario", trainer == null ? JsonNull.INSTANCE : trainer.get("numFuncionario"));
        JsonArray reservations = new JsonArray();
        JsonArray availability = new JsonArray();
        if (trainer != null) {
            String numFuncionario = trainer.get("numFuncionario").getAsString();
            LocalDate first = LocalDate.parse(call.param("inicio"), DAY);
            LocalDate last = LocalDate.parse(call.param("fim"), DAY);
            for (JsonElement element : Records.filter(call.list("ptRequests"), "fk_numFuncionario", numFuncionario)) {
                JsonObject request = element.getAsJsonObject();
                LocalDate day = dateOf(request, "data_tarefa");
                int state = request.get("state").getAsInt();
                boolean own = numSocio.equals(request.get("fk_numSocio").getAsString());
                if (!day.isBefore(first) && !day.isAfter(last) && (own || state == 1 || state == 2 || state == -4)) {
                    reservations.add(requestRow(request, trainer));
                }
            }
            JsonArray schedule = Records.filter(call.list("ptSchedules"), "numFuncionario", numFuncionario);
            for (LocalDate day = first; !day.isAfter(last); day = day.plusDays(1)) {
                for (JsonElement element : schedule) {
                    JsonObject hours = element.getAsJsonObject();
                    if (hours.get("fk_idGinasio").getAsInt() == gym) {
                        JsonObject row = new JsonObject();
                        row.addProperty("start", LocalDateTime.of(day, LocalTime.parse(hours.get("inicio").getAsString())).format(STAMP));
                        row.addProperty("end", LocalDateTime.of(day, LocalTime.parse(hours.get("fim").getAsString())).format(STAMP));
                        row.add("idHorarioFuncionarios", hours.get("idHorarioFuncionarios"));
                        availability.add(row);
                    }
                }
            }
        }
        out.add("reservations", reservations);
        out.add("getAvailability", availability);
        return out;
    }

    private static JsonObject requestRow(JsonObject request, JsonObject trainer) {
        JsonObject row = new JsonObject();
        row.addProperty("dataInicio", requestStart(request).format(STAMP));
        row.add("dataOriginal", request.has("dataOriginal") ? request.get("dataOriginal") : JsonNull.INSTANCE);
        row.add("dataAtivacao", request.get("dataAtivacao"));
        row.add("idDuracao", request.get("idDuracao"));
        row.add("duracao", request.get("duracao"));
        row.add("state", request.get("state"));
        row.add("id", request.get("id"));
        row.add("fk_numSocio", request.get("fk_numSocio"));
        row.add("fk_numFuncionario", request.get("fk_numFuncionario"));
        row.add("nickname", trainer.get("nickname"));
        row.add("fk_idTarefas", request.has("fk_idTarefas") ? request.get("fk_idTarefas") : JsonNull.INSTANCE);
        return row;
    }

    private static JsonObject ptRequest(Call call) {
        String key = "successAddClientTaskSugestion";
        String refusal = ptSlotRefusal(call, null);
        if (refusal != null) {
            return Records.reply(key, 0, "Pedido não enviado", refusal);
        }
        JsonArray list = call.list("ptRequests");
        JsonObject request = new JsonObject();
        request.addProperty("id", Records.nextId(list, "id"));
        request.addProperty("fk_numSocio", Integer.parseInt(call.param("fk_numSocio")));
        request.addProperty("state", 2);
        request.addProperty("dataAtivacao", LocalDateTime.now().format(STAMP));
        request.add("fk_idTarefas", JsonNull.INSTANCE);
        setRequestSlot(call, request);
        list.add(request);
        return Records.reply(key, 1, "Pedido enviado", "O pedido para " + requestStart(request).format(SHOWN) + " foi enviado a "
                + trainer(call, request.get("fk_numFuncionario").getAsString()).get("nickname").getAsString() + ".");
    }

    private static JsonObject ptChangeRequest(Call call) {
        String key = "successUpdateClientTaskSugestion";
        JsonObject request = Records.find(call.list("ptRequests"), "id", call.param("idReservation"));
        if (request == null || !request.get("fk_numSocio").getAsString().equals(call.param("fk_numSocio"))) {
            return Records.reply(key, 0, "Pedido não alterado", "Este pedido não existe.");
        }
        String refusal = ptSlotRefusal(call, request);
        if (refusal != null) {
            return Records.reply(key, 0, "Pedido não alterado", refusal);
        }
        if (!request.has("dataOriginal")) {
            request.addProperty("dataOriginal", requestStart(request).format(STAMP));
        }
        setRequestSlot(call, request);
        // a changed session waits for the trainer's answer again
        request.addProperty("state", 2);
        return Records.reply(key, 1, "Pedido alterado", "O pedido passou para " + requestStart(request).format(SHOWN) + " e aguarda resposta.");
    }

    private static JsonObject ptChangeState(Call call) {
        String key = "successChangeSugestionState";
        JsonObject request = Records.find(call.list("ptRequests"), "id", call.param("idSugestion"));
        // the session screen's Cancel sends no state for an accepted session: it is cancelled
        String state = call.param("fk_idStatusSugestaoTarefa") == null ? "4" : call.param("fk_idStatusSugestaoTarefa");
        if (request == null) {
            return Records.reply(key, 0, "Pedido", "Este pedido não existe.");
        }
        if (!"4".equals(state) && !"2".equals(state)) {
            return Records.reply(key, 0, "Pedido", "Não é possível alterar o estado deste pedido.");
        }
        LocalDateTime start = requestStart(request);
        if ("2".equals(state) && takenBy(call, request.get("fk_numFuncionario").getAsString(), start,
                start.plusMinutes(request.get("duracao").getAsInt()), request) != null) {
            return Records.reply(key, 0, "Pedido", "Esse horário já foi ocupado.");
        }
        request.addProperty("state", Integer.parseInt(state));
        return Records.reply(key, 1, "Pedido", "4".equals(state)
                ? "O pedido de " + start.format(SHOWN) + " foi cancelado." : "O pedido de " + start.format(SHOWN) + " foi reativado.");
    }

    /** Why the slot the call asks for can't be requested (outside the trainer's hours, too soon, taken), or null. */
    private static String ptSlotRefusal(Call call, JsonObject changing) {
        String numFuncionario = call.param("fk_numFuncionario");
        LocalDateTime start = LocalDateTime.of(LocalDate.parse(call.param("data_tarefa"), DAY), LocalTime.parse(call.param("hora_tarefa")));
        LocalDateTime end = start.plusMinutes(Integer.parseInt(call.param("duracao")));
        boolean inHours = false;
        for (JsonElement element : Records.filter(call.list("ptSchedules"), "numFuncionario", numFuncionario)) {
            JsonObject hours = element.getAsJsonObject();
            if (hours.get("fk_idGinasio").getAsString().equals(call.param("fk_idGinasio"))
                    && !start.toLocalTime().isBefore(LocalTime.parse(hours.get("inicio").getAsString()))
                    && !end.isAfter(LocalDateTime.of(start.toLocalDate(), LocalTime.parse(hours.get("fim").getAsString())))) {
                inHours = true;
            }
        }
        if (!inHours) {
            return "O treinador não está disponível a essa hora.";
        }
        if (start.isBefore(LocalDateTime.now().plusMinutes(call.data().getAsJsonObject("ptSettings").get("limiteMinutosPreReservas").getAsInt()))) {
            return "Já não é possível pedir sessões para essa hora.";
        }
        if (takenBy(call, numFuncionario, start, end, changing) != null) {
            return "Esse horário já está ocupado.";
        }
        for (JsonElement element : Records.filter(call.list("ptRequests"), "fk_numSocio", call.param("fk_numSocio"))) {
            JsonObject own = element.getAsJsonObject();
            int state = own.get("state").getAsInt();
            if (own != changing && (state == 2 || state == 1 || state == -4)
                    && overlaps(start, end, requestStart(own), requestStart(own).plusMinutes(own.get("duracao").getAsInt()))) {
                return "Já tem um pedido a essa hora.";
            }
        }
        return null;
    }

    /** An accepted session of the trainer (other than the one given) over the period, or null. */
    private static JsonObject takenBy(Call call, String numFuncionario, LocalDateTime start, LocalDateTime end, JsonObject except) {
        for (JsonElement element : Records.filter(call.list("ptRequests"), "fk_numFuncionario", numFuncionario)) {
            JsonObject request = element.getAsJsonObject();
            int state = request.get("state").getAsInt();
            if (request != except && (state == 1 || state == -4)
                    && overlaps(start, end, requestStart(request), requestStart(request).plusMinutes(request.get("duracao").getAsInt()))) {
                return request;
            }
        }
        return null;
    }

    private static void setRequestSlot(Call call, JsonObject request) {
        request.remove("dayOffset");
        request.addProperty("data_tarefa", call.param("data_tarefa"));
        request.addProperty("hora_tarefa", call.param("hora_tarefa"));
        request.addProperty("duracao", Integer.parseInt(call.param("duracao")));
        request.addProperty("idDuracao", Integer.parseInt(call.param("fk_idRelacaoTipoTarefaDuracao")));
        request.addProperty("fk_numFuncionario", Integer.parseInt(call.param("fk_numFuncionario")));
        request.addProperty("fk_idTipoTarefa", Integer.parseInt(call.param("fk_idTipoTarefa")));
        request.addProperty("fk_idGinasio", Integer.parseInt(call.param("fk_idGinasio")));
    }

    private static LocalDateTime requestStart(JsonObject request) {
        return LocalDateTime.of(dateOf(request, "data_tarefa"), LocalTime.parse(request.get("hora_tarefa").getAsString()));
    }

    /** The trainers who do the task at the gym. */
    private static JsonArray trainers(Call call, int taskId, int gym) {
        JsonArray out = new JsonArray();
        for (JsonElement element : call.list("ptTrainers")) {
            JsonObject trainer = element.getAsJsonObject();
            boolean task = false;
            boolean atGym = false;
            for (JsonElement t : trainer.getAsJsonArray("tasks")) {
                task |= t.getAsInt() == taskId;
            }
            for (JsonElement g : trainer.getAsJsonArray("gyms")) {
                atGym |= g.getAsInt() == gym;
            }
            if (task && atGym) {
                out.add(trainer);
            }
        }
        return out;
    }

    private static JsonObject trainer(Call call, String numFuncionario) {
        return Records.find(call.list("ptTrainers"), "numFuncionario", numFuncionario);
    }

    // ---------------------------------------------------------------- PT packages and payments

    /** The member's session periods and their payments; a payment is reserved while the PT session it went to stands. */
    private static JsonObject ptPayments(Call call) {
        String numSocio = numSocioOf(call);
        JsonArray periods = new JsonArray();
        JsonArray payments = new JsonArray();
        JsonArray used = new JsonArray();
        for (JsonElement element : Records.filter(call.list("ptPeriods"), "numSocio", numSocio)) {
            JsonObject period = element.getAsJsonObject();
            String id = period.get("idClientesPeriodosSessoes").getAsString();
            JsonArray ofPeriod = Records.filter(call.list("ptPayments"), "fk_idClientesPeriodosSessoes", id);
            JsonObject row = new JsonObject();
            row.add("idClientesPeriodosSessoes", period.get("idClientesPeriodosSessoes"));
            row.addProperty("dataInicial", LocalDate.now().plusDays(period.get("startOffset").getAsInt()).format(DAY));
            row.addProperty("dataFinal", LocalDate.now().plusDays(period.get("endOffset").getAsInt()).format(DAY));
            row.add("active", period.get("active"));
            row.add("fk_idTipoPeriodoReserva", period.get("fk_idTipoPeriodoReserva"));
            row.addProperty("numTotalPagamentos", ofPeriod.size());
            periods.add(row);
            for (JsonElement p : ofPeriod) {
                JsonObject payment = p.getAsJsonObject();
                JsonObject session = Records.find(call.list("ptRequests"), "id", payment.get("fk_idReservasSessoesPT").getAsString());
                boolean stands = session != null && (session.get("state").getAsInt() == 1 || session.get("state").getAsInt() == -4);
                if (session != null) {
                    used.add(session.get("id"));
                }
                JsonObject trainer = stands ? trainer(call, session.get("fk_numFuncionario").getAsString()) : null;
                JsonObject out = new JsonObject();
                Records.copy(payment, out, "fk_idClientesPeriodosSessoes", "idPagamentoSessoes", "duracao", "numFuncionarioAtribuidorSessao",
                        "active", "periodoAnterior");
                out.addProperty("dataRegisto", LocalDate.now().plusDays(payment.get("registoOffset").getAsInt()).atTime(10, 0).format(STAMP));
                out.addProperty("fk_idReservasSessoesPT", stands ? session.get("id").getAsInt() : 0);
                out.add("dataSessao", stands ? new JsonPrimitive(requestStart(session).format(STAMP)) : JsonNull.INSTANCE);
                out.add("dataInativacao", payment.has("inativacaoOffset")
                        ? new JsonPrimitive(LocalDate.now().plusDays(payment.get("inativacaoOffset").getAsInt()).atTime(10, 0).format(STAMP))
                        : JsonNull.INSTANCE);
                out.addProperty("nicknameFuncSessao", trainer != null ? trainer.get("nickname").getAsString() : "");
                out.add("numFuncionarioSessao", trainer != null ? trainer.get("numFuncionario") : JsonNull.INSTANCE);
                payments.add(out);
            }
        }
        // accepted sessions that no payment paid for are the loose ones
        JsonArray loose = new JsonArray();
        for (JsonElement element : Records.filter(call.list("ptRequests"), "fk_numSocio", numSocio)) {
            JsonObject session = element.getAsJsonObject();
            int state = session.get("state").getAsInt();
            if ((state == 1 || state == -4) && !used.contains(session.get("id"))) {
                JsonObject trainer = trainer(call, session.get("fk_numFuncionario").getAsString());
                JsonObject row = new JsonObject();
                row.add("duracao", session.get("duracao"));
                row.add("fk_numFuncionarioAtribuidor", session.get("fk_numFuncionario"));
                row.add("fk_numFuncionario", session.get("fk_numFuncionario"));
                row.add("nickname", trainer.get("nickname"));
                row.addProperty("dataSessao", requestStart(session).format(STAMP));
                loose.add(row);
            }
        }
        JsonArray other = new JsonArray();
        for (JsonElement element : Records.filter(call.list("ptOtherBookings"), "numSocio", numSocio)) {
            JsonObject booking = element.getAsJsonObject();
            JsonObject row = new JsonObject();
            Records.copy(booking, row, "descricaoOpcaoReserva", "fk_numFuncionarioAtribuidor", "fk_numFuncionario", "nickname", "idTipoPeriodoReserva");
            row.addProperty("data_reserva", LocalDateTime.of(dateOf(booking, "data"), LocalTime.parse(booking.get("hora").getAsString())).format(STAMP));
            other.add(row);
        }
        JsonObject out = Records.answer("successGetClientPaymentsData", 1);
        out.add("typeOfReservation", call.list("ptPeriodTypes"));
        out.add("clientPeriods", periods);
        out.add("clientPayments", payments);
        out.add("looseReservations", loose);
        out.add("otherReservation", other);
        return out;
    }

    // ---------------------------------------------------------------- shared

    /** The member number the call names or its token belongs to, as text. */
    private static String numSocioOf(Call call) {
        JsonObject member = call.member();
        return member != null ? member.get("numSocio").getAsString() : String.valueOf(call.tokenMember);
    }

    /** A record's date: the field the app wrote, else today plus the seeded dayOffset. */
    private static LocalDate dateOf(JsonObject record, String field) {
        if (record.has(field) && !record.get(field).isJsonNull()) {
            return LocalDate.parse(record.get(field).getAsString(), DAY);
        }
        return LocalDate.now().plusDays(record.get("dayOffset").getAsInt());
    }

    private static boolean overlaps(LocalDateTime start, LocalDateTime end, LocalDateTime otherStart, LocalDateTime otherEnd) {
        return start.isBefore(otherEnd) && otherStart.isBefore(end);
    }
}
