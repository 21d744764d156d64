package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;
import java.util.UUID;

/**
 * Endpoints of the backend stand-in for registration, password recovery and the member's account.
 * All of them are called before sign-in, so none needs a token. The gyms are the "gyms" list
 * ({idGinasio, descricao}); a member belongs to the gym of its fk_idGinasio. A member is inactive when its
 * "ativo" is 0, has no e-mail when its "email" is empty or null, and has an app account once it has a
 * username. The e-mails the real server would send are kept in the state instead: the registration codes in
 * "registrationCodes" ({numSocio, codigo, email}) and the password-recovery tokens in "passwordRecoveryTokens"
 * ({numSocio, username, email, token}).
 */
final class AccountEndpoints {

    private AccountEndpoints() {
    }

    static void register(GymBackend backend) {
        backend.on("apiUsers.php", "getAllGyms", false, AccountEndpoints::getAllGyms);
        backend.on("apiUsers.php", "verifyStateOfClient", false, AccountEndpoints::verifyStateOfClient);
        backend.on("apiUsers.php", "sendRegisterCodeToClient", false, AccountEndpoints::sendRegisterCodeToClient);
        backend.on("apiUsers.php", "registClient", false, AccountEndpoints::registClient);
        backend.on("apiUsers.php", "generateTokenToRecoverPassword", false, AccountEndpoints::generateTokenToRecoverPassword);
        backend.on("apiUsers.php", "generateTokenToRecoverPasswordWithEmail", false,
                AccountEndpoints::generateTokenToRecoverPasswordWithEmail);
    }

    /** Every gym's descricao; success 0 when there is none. */
    private static JsonObject getAllGyms(Call call) {
        JsonArray gyms = call.list("gyms");
        if (gyms.size() == 0) {
            return Records.answer("successGetAllGyms", 0);
        }
        JsonArray out = new JsonArray();
        for (JsonElement element : gyms) {
            JsonObject gym = new JsonObject();
            gym.add("descricao", element.getAsJsonObject().get("descricao"));
            out.add(gym);
        }
        JsonObject answer = Records.answer("successGetAllGyms", 1);
        answer.add("getAllGyms", out);
        return answer;
    }

    /** 0 not a member (of the chosen gym), 2 inactive, 3 no e-mail, 1 with the masked e-mail. */
    private static JsonObject verifyStateOfClient(Call call) {
        JsonObject member = memberOfGym(call);
        if (member == null) {
            return Records.answer("successVerifyStateOfClient", 0);
        }
        if (!active(member)) {
            return Records.answer("successVerifyStateOfClient", 2);
        }
        String email = Records.text(member, "email");
        if (email.isEmpty()) {
            return Records.answer("successVerifyStateOfClient", 3);
        }
        JsonObject row = new JsonObject();
        row.addProperty("encEmail", mask(email));
        JsonArray rows = new JsonArray();
        rows.add(row);
        JsonObject answer = Records.answer("successVerifyStateOfClient", 1);
        answer.add("verifyStateOfClient", rows);
        return answer;
    }

    /** "Sends" a new registration code to the member's e-mail: keeps it in registrationCodes. */
    private static JsonObject sendRegisterCodeToClient(Call call) {
        JsonObject member = memberOfGym(call);
        if (member == null || !active(member)) {
            return error("successSendRegisterCodeToClient", "Obter Código", "Este número de sócio não pode pedir um código de registo.");
        }
        String email = Records.text(member, "email");
        if (email.isEmpty() || !email.equalsIgnoreCase(call.param("email"))) {
            return error("successSendRegisterCodeToClient", "Obter Código", "O email indicado não é o email do sócio.");
        }
        if (!Records.text(member, "username").isEmpty()) {
            return error("successSendRegisterCodeToClient", "Obter Código", "Este sócio já tem uma conta registada.");
        }
        JsonArray codes = call.list("registrationCodes");
        String numSocio = member.get("numSocio").getAsString();
        JsonObject old = Records.find(codes, "numSocio", numSocio);
        if (old != null) {
            codes.remove(old);
        }
        JsonObject code = new JsonObject();
        code.addProperty("numSocio", numSocio);
        code.addProperty("codigo", UUID.randomUUID().toString().substring(0, 6).toUpperCase(Locale.ROOT));
        code.addProperty("email", email);
        codes.add(code);
        return Records.answer("successSendRegisterCodeToClient", 1);
    }

    /** Makes the member's account with the code it was sent: the username and password then sign in. */
    private static JsonObject registClient(Call call) {
        JsonObject member = Records.find(call.list("members"), "numSocio", call.param("numSocio"));
        JsonObject code = Records.find(call.list("registrationCodes"), "numSocio", call.param("numSocio"));
        if (member == null || code == null || !code.get("codigo").getAsString().equalsIgnoreCase(call.param("codigo"))) {
            return error("successRegistClient", "Registo", "O número de sócio ou o código de registo não estão corretos.");
        }
        if (!Records.text(member, "username").isEmpty()) {
            return error("successRegistClient", "Registo", "Este sócio já tem uma conta registada.");
        }
        if (Records.find(call.list("members"), "username", call.param("username")) != null) {
            return error("successRegistClient", "Registo", "Este nome de utilizador já existe. Por favor, escolha outro.");
        }
        member.addProperty("username", call.param("username"));
        member.addProperty("password", call.param("password"));
        call.list("registrationCodes").remove(code);
        return Records.answer("successRegistClient", 1);
    }

    /** 3 no account (unknown number, other gym, or never registered), 2 inactive, 4 no e-mail, 1 go on. */
    private static JsonObject generateTokenToRecoverPassword(Call call) {
        JsonObject member = memberOfGym(call);
        if (member == null) {
            return Records.answer("successGenerateTokenToRecoverPassword", 3);
        }
        if (!active(member)) {
            return Records.answer("successGenerateTokenToRecoverPassword", 2);
        }
        if (Records.text(member, "username").isEmpty()) {
            return Records.answer("successGenerateTokenToRecoverPassword", 3);
        }
        String email = Records.text(member, "email");
        if (email.isEmpty()) {
            return Records.answer("successGenerateTokenToRecoverPassword", 4);
        }
        JsonObject row = new JsonObject();
        row.addProperty("encEmail", mask(email));
        row.addProperty("username", Records.text(member, "username"));
        JsonArray rows = new JsonArray();
        rows.add(row);
        JsonObject answer = Records.answer("successGenerateTokenToRecoverPassword", 1);
        answer.add("generateTokenToRecoverPassword", rows);
        return answer;
    }

    /** "Sends" the recovery link to the member's e-mail: keeps its token in passwordRecoveryTokens. */
    private static JsonObject generateTokenToRecoverPasswordWithEmail(Call call) {
        JsonObject member = memberOfGym(call);
        String email = member == null ? "" : Records.text(member, "email");
        if (member == null || !active(member) || !Records.text(member, "username").equals(call.param("username"))
                || email.isEmpty() || !email.equalsIgnoreCase(call.param("email"))) {
            return error("successGenerateTokenToRecoverPasswordWithEmail", "Recuperar Palavra-passe",
                    "O email indicado não é o email desta conta.");
        }
        JsonObject token = new JsonObject();
        token.addProperty("numSocio", member.get("numSocio").getAsString());
        token.addProperty("username", Records.text(member, "username"));
        token.addProperty("email", email);
        token.addProperty("token", UUID.randomUUID().toString());
        call.list("passwordRecoveryTokens").add(token);
        return Records.answer("successGenerateTokenToRecoverPasswordWithEmail", 1);
    }

    /** The member of the call's numSocio, in the gym the call names (gymName: a descricao or its part after " - "). */
    private static JsonObject memberOfGym(Call call) {
        JsonObject member = Records.find(call.list("members"), "numSocio", call.param("numSocio"));
        String gymName = call.param("gymName");
        if (member == null || gymName == null) {
            return member;
        }
        for (JsonElement element : call.list("gyms")) {
            JsonObject gym = element.getAsJsonObject();
            String descricao = gym.get("descricao").getAsString();
            boolean named = descricao.equals(gymName)
                    || (descricao.contains(" - ") && descricao.split(" - ")[1].equals(gymName));
            if (named && gym.get("idGinasio").getAsString().equals(Records.text(member, "fk_idGinasio"))) {
                return member;
            }
        }
        return null;
    }

    private static boolean active(JsonObject member) {
        return !"0".equals(Records.text(member, "ativo"));
    }


    /** The e-mail as the app masks it: the local part's first character, a star for each inner one, its last. */
    static String mask(String email) {
        String local = email.split("@")[0];
        StringBuilder masked = new StringBuilder();
        masked.append(local.charAt(0));
        for (int i = 1; i < local.length() - 1; i++) {
            masked.append('*');
        }
        if (local.length() > 1) {
            masked.append(local.charAt(local.length() - 1));
        }
        return masked + email.substring(local.length());
    }

    private static JsonObject error(String successKey, String title, String message) {
        JsonObject answer = Records.answer(successKey, 0);
        answer.addProperty("errorTitle", title);
        answer.addProperty("errorMessage", message);
        return answer;
    }
}
