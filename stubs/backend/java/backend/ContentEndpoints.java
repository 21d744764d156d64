package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

/**
 * Endpoints of the backend stand-in for multimedia, inquiries, settings, profile and leads.
 * State: mediaTypes, mediaCategories, mediaContent, mediaFavourites {numSocio, fk_idConteudosMedia}; inquiries
 * (nps 1 = the NPS survey offered at sign-in, ignorado 1 once ignored); notificationTypes, clientNotificationTypes
 * {numSocio, fk_idTipoNotificacoes}; the members' profile fields and photo name ("foto"); leads.
 */
final class ContentEndpoints {

    static final String PHOTO_SCRIPT = "aws_sdk/aws-php-sample/sample_update_user_mobile_photo.php";

    private static final DateTimeFormatter FORM_DATE = DateTimeFormatter.ofPattern("yyyy/MM/dd");
    private static final DateTimeFormatter MEMBER_DATE = DateTimeFormatter.ofPattern("dd-MM-yyyy");
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private ContentEndpoints() {
    }

    static void register(GymBackend backend) {
        backend.on("apiMediaContent.php", "getMediaContentAvailableByNumSocio", true, ContentEndpoints::mediaContent);
        backend.on("apiMediaContent.php", "addContentToFavs", true, call -> favourite(call, true));
        backend.on("apiMediaContent.php", "removeContentFromFavs", true, call -> favourite(call, false));
        backend.on("apiInquiries.php", "getAllInquiryOfClientApp", true, ContentEndpoints::inquiries);
        backend.on("apiInquiries.php", "setInquiryAsReaded", true, ContentEndpoints::inquiryRead);
        backend.on("apiInquiries.php", "ignoreNPSInquiryNotification", true, ContentEndpoints::ignoreNps);
        backend.on("apiUsers.php", "getNotificationTypesWithClient", true, ContentEndpoints::notificationTypes);
        backend.on("apiUsers.php", "updateNotificationTypesOfClient", true, ContentEndpoints::updateNotificationType);
        // the profile form is a plain script, called without "?method="
        backend.on(PHOTO_SCRIPT, "null", true, ContentEndpoints::updateProfile);
        backend.on("apiLeads.php", "leadContact", true, ContentEndpoints::leadContact);
    }

    /**
     * What sign-in tells of the member's NPS survey: the newest one not answered nor ignored, to open on login.
     * Adds nothing when there is none.
     */
    static void npsAtLogin(Call call, String numSocio, JsonObject out) {
        JsonObject nps = null;
        for (JsonElement element : Records.filter(call.list("inquiries"), "numSocio", numSocio)) {
            JsonObject inquiry = element.getAsJsonObject();
            if (is(inquiry, "nps") && !is(inquiry, "ignorado") && inquiry.get("dataResposta").isJsonNull()) {
                nps = inquiry;
            }
        }
        if (nps == null) {
            return;
        }
        JsonObject questionario = new JsonObject();
        questionario.add("idQuestionarios", nps.get("idQuestionarios"));
        questionario.add("idTipoQuestionario", nps.get("idTipoQuestionario"));
        out.add("questionariosNPS", questionario);
        out.addProperty("openNPSOnLogin", 1);
    }

    // ---------------------------------------------------------------- multimedia

    /** Every type, category and content, each content with the member's favourite flag. */
    private static JsonObject mediaContent(Call call) {
        JsonObject member = call.member();
        if (member == null) {
            return Records.reply("successGetMediaContentAvailableByNumSocio", 0, "Conteúdos", "Sócio desconhecido.");
        }
        String numSocio = member.get("numSocio").getAsString();
        JsonArray favourites = Records.filter(call.list("mediaFavourites"), "numSocio", numSocio);
        JsonArray content = new JsonArray();
        for (JsonElement element : call.list("mediaContent")) {
            JsonObject item = element.getAsJsonObject().deepCopy();
            boolean favourite = Records.find(favourites, "fk_idConteudosMedia", item.get("idConteudosMedia").getAsString()) != null;
            item.addProperty("favorito", favourite ? "1" : "0");
            JsonObject type = Records.find(call.list("mediaTypes"), "idTiposMedia", item.get("fk_idTiposMedia").getAsString());
            item.add("descricaoTipoConteudo", type.get("descricao"));
            content.add(item);
        }
        JsonObject out = Records.answer("successGetMediaContentAvailableByNumSocio", 1);
        out.add("getMediaContentTypes", call.list("mediaTypes"));
        out.add("getMediaContentCategories", call.list("mediaCategories"));
        out.add("getMediaContent", content);
        out.addProperty("title", "Conteúdos");
        out.addProperty("message", "Ainda não há conteúdos disponíveis.");
        return out;
    }

    /** Adds or removes the member's favourite; an unknown content is refused with a message. */
    private static JsonObject favourite(Call call, boolean add) {
        String key = add ? "successAddContentToFavs" : "successRemoveContentFromFavs";
        JsonObject member = call.member();
        String id = call.param("fk_idConteudosMedia");
        JsonObject out = new JsonObject();
        if (member == null || Records.find(call.list("mediaContent"), "idConteudosMedia", id) == null) {
            out.addProperty(key, 0);
            out.addProperty("message", "Conteúdo indisponível.");
            return out;
        }
        String numSocio = member.get("numSocio").getAsString();
        JsonArray favourites = call.list("mediaFavourites");
        JsonObject existing = null;
        for (JsonElement element : Records.filter(favourites, "numSocio", numSocio)) {
            if (element.getAsJsonObject().get("fk_idConteudosMedia").getAsString().equals(id)) {
                existing = element.getAsJsonObject();
            }
        }
        if (add && existing == null) {
            JsonObject favourite = new JsonObject();
            favourite.addProperty("numSocio", numSocio);
            favourite.addProperty("fk_idConteudosMedia", Integer.parseInt(id));
            favourites.add(favourite);
        } else if (!add && existing != null) {
            favourites.remove(existing);
        }
        out.addProperty(key, 1);
        out.addProperty("message", "");
        return out;
    }

    // ---------------------------------------------------------------- inquiries

    /** The member's inquiries (not the NPS survey), answered or not. */
    private static JsonObject inquiries(Call call) {
        JsonObject member = call.member();
        JsonObject out = new JsonObject();
        out.addProperty("title", "Questionários");
        if (member == null) {
            out.addProperty("successGetAllInquiryOfClient", 0);
            out.addProperty("message", "Sócio desconhecido.");
            return out;
        }
        JsonArray rows = new JsonArray();
        for (JsonElement element : Records.filter(call.list("inquiries"), "numSocio", member.get("numSocio").getAsString())) {
            JsonObject inquiry = element.getAsJsonObject();
            if (is(inquiry, "nps")) {
                continue;
            }
            JsonObject row = new JsonObject();
            Records.copy(inquiry, row, "idQuestionarios", "dataResposta", "numSocio", "idTipoQuestionario",
                    "descricao", "statusLeituraCliente", "nickname", "dataRegisto");
            rows.add(row);
        }
        out.addProperty("successGetAllInquiryOfClient", 1);
        out.addProperty("message", "");
        out.add("getAllInquiryOfClient", rows);
        return out;
    }

    /** How many of the member's inquiries the list shows unread and not answered. */
    static int unreadInquiries(Call call, String numSocio) {
        int count = 0;
        for (JsonElement element : Records.filter(call.list("inquiries"), "numSocio", numSocio)) {
            JsonObject inquiry = element.getAsJsonObject();
            count += !is(inquiry, "nps") && !is(inquiry, "statusLeituraCliente") && inquiry.get("dataResposta").isJsonNull() ? 1 : 0;
        }
        return count;
    }

    private static JsonObject inquiryRead(Call call) {
        JsonObject inquiry = Records.find(call.list("inquiries"), "idQuestionarios", call.param("idQuestionarios"));
        if (inquiry == null) {
            return Records.answer("successSetInquiryAsReaded", 0);
        }
        inquiry.addProperty("statusLeituraCliente", 1);
        inquiry.addProperty("dataLeitura", LocalDateTime.now().format(DATE_TIME));
        return Records.answer("successSetInquiryAsReaded", 1);
    }

    private static JsonObject ignoreNps(Call call) {
        JsonObject inquiry = Records.find(call.list("inquiries"), "idQuestionarios", call.param("fk_idQuestionarios"));
        if (inquiry == null) {
            return Records.answer("successIgnoreNPSInquiryNotification", 0);
        }
        inquiry.addProperty("ignorado", 1);
        return Records.answer("successIgnoreNPSInquiryNotification", 1);
    }

    // ---------------------------------------------------------------- notification settings

    /** Every notification type, and those the member has switched on. */
    private static JsonObject notificationTypes(Call call) {
        JsonObject member = call.member();
        if (member == null) {
            return Records.answer("successGetNotificationTypesWithClient", "0");
        }
        JsonArray ofClient = new JsonArray();
        for (JsonElement element : Records.filter(call.list("clientNotificationTypes"), "numSocio", member.get("numSocio").getAsString())) {
            JsonObject row = new JsonObject();
            row.add("fk_idTipoNotificacoes", element.getAsJsonObject().get("fk_idTipoNotificacoes"));
            ofClient.add(row);
        }
        JsonObject out = new JsonObject();
        out.addProperty("successGetNotificationTypesWithClient", "1");
        out.add("getNotificationsTypes", call.list("notificationTypes"));
        out.add("getNotificationsTypesOfClient", ofClient);
        return out;
    }

    /** Switches one type on ("status" "1") or off ("0") for the member. */
    private static JsonObject updateNotificationType(Call call) {
        JsonObject member = call.member();
        String type = call.param("idTipoNotificacoes");
        String status = call.param("status");
        if (member == null || Records.find(call.list("notificationTypes"), "idTipoNotificacoes", type) == null
                || !("0".equals(status) || "1".equals(status))) {
            return Records.answer("successUpdateNotificationTypesOfClient", "0");
        }
        String numSocio = member.get("numSocio").getAsString();
        JsonArray ofClient = call.list("clientNotificationTypes");
        JsonObject existing = null;
        for (JsonElement element : Records.filter(ofClient, "numSocio", numSocio)) {
            if (element.getAsJsonObject().get("fk_idTipoNotificacoes").getAsString().equals(type)) {
                existing = element.getAsJsonObject();
            }
        }
        if ("1".equals(status) && existing == null) {
            JsonObject row = new JsonObject();
            row.addProperty("numSocio", numSocio);
            row.addProperty("fk_idTipoNotificacoes", type);
            ofClient.add(row);
        } else if ("0".equals(status) && existing != null) {
            ofClient.remove(existing);
        }
        return Records.answer("successUpdateNotificationTypesOfClient", "1");
    }

    // ---------------------------------------------------------------- profile

    /**
     * The profile form: name, e-mail, phone and birth date ("yyyy/MM/dd", absent when not given), with the photo
     * file "image_source" when one was chosen. success 1: saved with the new photo (the member's photo name
     * changes); 6: saved without a photo; 3: no such member.
     */
    private static JsonObject updateProfile(Call call) {
        JsonObject member = Records.find(call.list("members"), "numSocio", call.param("numSocio"));
        if (member == null) {
            return Records.answer("success", 3);
        }
        member.addProperty("nome", call.param("nome"));
        member.addProperty("email", call.param("email"));
        member.addProperty("numeroTelemovel", call.param("numeroTelemovel"));
        String nascimento = call.param("dataNascimento");
        if (nascimento != null) {
            try {
                String data = LocalDate.parse(nascimento, FORM_DATE).format(MEMBER_DATE);
                member.addProperty("dataDeNascimentoCompleta", data);
                member.addProperty("dataDeNascimento", data);
            } catch (DateTimeParseException e) {
                return Records.answer("success", 4);
            }
        }
        if (call.param("image_source") == null) {
            return Records.answer("success", 6);
        }
        int versao = member.has("fotoVersao") ? member.get("fotoVersao").getAsInt() + 1 : 1;
        member.addProperty("fotoVersao", versao);
        member.addProperty("foto", member.get("numSocio").getAsString() + "_" + versao + ".jpg");
        return Records.answer("success", 1);
    }

    // ---------------------------------------------------------------- leads

    /** A non-member asks to be contacted: the request is stored as a lead. */
    private static JsonObject leadContact(Call call) {
        JsonObject member = call.member();
        if (member == null) {
            return Records.reply("successLeadContact", 0, "Pedido de contacto", "Não foi possível registar o pedido.");
        }
        JsonArray leads = call.list("leads");
        JsonObject lead = new JsonObject();
        lead.addProperty("idLeads", Records.nextId(leads, "idLeads"));
        lead.add("numSocio", member.get("numSocio"));
        lead.add("nome", member.get("nome"));
        lead.add("email", member.get("email"));
        lead.add("numeroTelemovel", member.get("numeroTelemovel"));
        lead.addProperty("dataRegisto", LocalDateTime.now().format(DATE_TIME));
        leads.add(lead);
        return Records.reply("successLeadContact", 1, "Pedido de contacto", "Obrigado, " + member.get("nome").getAsString() + ". A equipa da "
                + call.data().getAsJsonObject("gym").get("descricao").getAsString() + " vai contactá-lo em breve.");
    }

    private static boolean is(JsonObject record, String flag) {
        return record.has(flag) && !record.get(flag).isJsonNull() && record.get(flag).getAsInt() == 1;
    }
}
