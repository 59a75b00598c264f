/*
 * Turns a Gson JSON response for a location-audit reset into this same class, holding a list of
 * AuditOutput entries, a message and a success flag. Gson calls deserialize on a registered
 * instance, which builds and returns a fresh object instead of filling itself.
 */
package com.cyririo.android.auditor.model;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class ResetLocationAuditResponse implements JsonDeserializer<ResetLocationAuditResponse> {

    private List<AuditOutput> outputs;
    private String message;
    private boolean success;

    /**
     * JSON key names read by deserialize.
     */
    private String OUTPUTS = "Outputs";
    private String MESSAGE = "Message";
    private String SUCCESS = "Success";
    private String DTO = "Dto";

    public ResetLocationAuditResponse() {
    }

    public ResetLocationAuditResponse(List<AuditOutput> outputs, String message, boolean success) {
        this.outputs = outputs;
        this.message = message;
        this.success = success;
    }

    @Override
    public ResetLocationAuditResponse deserialize(JsonElement json, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
        JsonObject jsonObject = json.getAsJsonObject();
        ResetLocationAuditResponse outputsList = new ResetLocationAuditResponse();

        // Dto, Message and Success must be present in the object, though each may be JSON null; a
        // null Dto gives an empty list, so outputs is never null after deserialize.
        JsonArray array = !jsonObject.get(DTO).isJsonNull() ?
                jsonObject.get(DTO).getAsJsonObject().get(OUTPUTS).getAsJsonArray() :
                new JsonArray();

        List<AuditOutput> list = new ArrayList<>();
        for (JsonElement element : array) {
            // Each element is turned back into text and parsed by a new default Gson, so adapters
            // registered on the Gson that called deserialize do not apply to AuditOutput.
            AuditOutput auditOutput = new Gson().fromJson(element.toString(), AuditOutput.class);
            list.add(auditOutput);
        }

        outputsList.setOutputs(list);

        outputsList.setMessage(!jsonObject.get(MESSAGE).isJsonNull() ?
                jsonObject.get(MESSAGE).getAsString() :
                null);

        // A null Success reads as false and a null Message as null; for example
        // {"Dto":null,"Message":null,"Success":true} gives no outputs, a null message and success
        // true.
        outputsList.setSuccess(!jsonObject.get(SUCCESS).isJsonNull() ?
                jsonObject.get(SUCCESS).getAsBoolean() :
                false);
        return outputsList;
    }

    public List<AuditOutput> getOutputs() {
        return outputs;
    }

    public void setOutputs(List<AuditOutput> outputs) {
        this.outputs = outputs;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    @Override
    public String toString() {
        return "ResetLocationAuditResponse{" +
                "outputs=" + outputs +
                ", message='" + message + '\'' +
                ", success=" + success +
                '}';
    }
}
