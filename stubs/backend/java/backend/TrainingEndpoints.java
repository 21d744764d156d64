package backend;

import com.google.gson.JsonObject;

/** api.php of the backend stand-in: training plans and the gym's general settings. */
final class TrainingEndpoints {

    private TrainingEndpoints() {
    }

    static void register(GymBackend backend) {
        backend.on("api.php", "getSendEmailToClients", false,
                call -> Records.answer("successGetSendEmailToClients", call.data().getAsJsonObject("gym").get("sendEmailToClients")));
    }
}
