package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

/** One request to the backend stand-in: its query parameters, its JSON body and the member its token belongs to. */
public class Call {
    final GymBackend backend;
    final Map<String, String> query;
    final JsonObject body;
    /** The member number the bearer token was handed to, or null. */
    final String tokenMember;

    Call(GymBackend backend, Map<String, String> query, JsonObject body, String tokenMember) {
        this.backend = backend;
        this.query = query;
        this.body = body;
        this.tokenMember = tokenMember;
    }

    /** A parameter from the JSON body, else from the query string, as text; null when absent. */
    String param(String name) {
        JsonElement value = body.get(name);
        if (value != null && !value.isJsonNull()) {
            return value.isJsonPrimitive() ? value.getAsString() : value.toString();
        }
        return query.get(name);
    }

    JsonObject data() {
        return backend.data();
    }

    JsonArray list(String name) {
        JsonObject data = backend.data();
        if (!data.has(name)) {
            data.add(name, new JsonArray());
        }
        return data.getAsJsonArray(name);
    }

    /** The member the call names (numSocio, fk_numSocio or the token's owner), or null. */
    JsonObject member() {
        String numSocio = param("numSocio");
        if (numSocio == null) {
            numSocio = param("fk_numSocio");
        }
        if (numSocio == null) {
            numSocio = tokenMember;
        }
        return Records.find(list("members"), "numSocio", numSocio);
    }
}
