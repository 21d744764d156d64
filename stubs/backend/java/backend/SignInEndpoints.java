package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/** Endpoints of the backend stand-in for signing in. */
final class SignInEndpoints {

    private SignInEndpoints() {
    }

    static void register(GymBackend backend) {
        backend.on("apiUsers.php", "loginUserClient", false, SignInEndpoints::login);
        backend.on("api.php", "getSendEmailToClients", false,
                call -> Records.answer("successGetSendEmailToClients", call.data().getAsJsonObject("gym").get("sendEmailToClients")));
        backend.on("apiUsers.php", "notificationsOfTrainingDay", false, call -> {
            JsonObject member = call.member();
            if (member == null) {
                return Records.answer("successNotificationsOfTrainingDay", 0);
            }
            member.addProperty("notificacaoDiaTreino", call.param("notificacaoDiaTreino"));
            return Records.answer("successNotificationsOfTrainingDay", 1);
        });
    }

    /** Signs a member in by username and password; a wrong pair gets success 0. */
    private static JsonObject login(Call call) {
        JsonObject member = Records.find(call.list("members"), "username", call.param("username"));
        if (member == null || !member.get("password").getAsString().equals(call.param("password"))) {
            return Records.answer("successLoginUserClient", 0);
        }
        String numSocio = member.get("numSocio").getAsString();
        member.addProperty("gcm_reg_id", call.param("deviceID"));
        JsonObject gym = call.data().getAsJsonObject("gym");
        JsonObject out = new JsonObject();
        out.addProperty("successLoginUserClient", 1);
        out.addProperty("token", call.backend.newToken(numSocio));
        out.add("versaoMinima", gym.get("versaoMinima"));
        out.add("getMobileMenuTitles", call.list("menuTitles"));
        out.add("getSupplementationType", gym.get("supplementationType"));
        out.add("getModulesOfGym", gym.get("modules"));
        ContentEndpoints.npsAtLogin(call, numSocio, out);
        JsonObject profile = member.deepCopy();
        profile.remove("password");
        profile.addProperty("numberUnreadNotifications", String.valueOf(AppointmentEndpoints.unread(AppointmentEndpoints.objects(call.list("messages")), numSocio)));
        profile.addProperty("numUnreadedInquiries", String.valueOf(ContentEndpoints.unreadInquiries(call, numSocio)));
        PlanEndpoints.lastPlanAtLogin(call, numSocio, profile);
        JsonArray loginUserClient = new JsonArray();
        loginUserClient.add(profile);
        out.add("loginUserClient", loginUserClient);
        return out;
    }
}
