/*
 * Extends a tail number with its airplane model and acts as a Gson deserializer that builds both
 * from one JSON object. The base fields come from the superclass JsonObject constructor, and the
 * nested model object is parsed by AirplaneModel's Gson constructor. For parcels, the superclass
 * writes and reads its six fields first and this class appends or reads the model after them.
 */
package com.cyririo.android.missions.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class AirplaneTailNumberWithModel extends AirplaneTailNumber implements JsonDeserializer<AirplaneTailNumberWithModel> {

    private static final String TAG = AirplaneTailNumberWithModel.class.getName();

    /**
     * Hides the superclass field of the same name, and the overridden accessors below use only
     * this one.
     */
    private AirplaneModel model;

    public AirplaneTailNumberWithModel() {
    }

    public AirplaneTailNumberWithModel(JsonObject json) {
        super(json);
    }

    @Override
    public AirplaneModel getModel() {
        return model;
    }

    @Override
    public void setModel(AirplaneModel model) {
        this.model = model;
    }

    protected AirplaneTailNumberWithModel(Parcel in) {
        super(in);
        // The superclass constructor consumes the base fields first, then the model appended by
        // writeToParcel is read. readValue needs AirplaneModel's class loader to rebuild it, and a
        // null model comes back as null.
        model = (AirplaneModel) in.readValue(AirplaneModel.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Appended after the base fields so the parcel constructor reads them back in the same
        // order.
        dest.writeValue(model);
    }

    public static final Parcelable.Creator<AirplaneTailNumberWithModel> CREATOR = new Parcelable.Creator<AirplaneTailNumberWithModel>() {
        @Override
        public AirplaneTailNumberWithModel createFromParcel(Parcel in) {
            return new AirplaneTailNumberWithModel(in);
        }

        @Override
        public AirplaneTailNumberWithModel[] newArray(int size) {
            return new AirplaneTailNumberWithModel[size];
        }
    };

    @Override
    public String toString() {
        return super.toString() + "AirplaneTailNumberWithModel{" +
                "model=" + model +
                '}';
    }

    @Override
    public AirplaneTailNumberWithModel deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject airplaneTailNumberObject = json.getAsJsonObject();
        AirplaneTailNumberWithModel airplaneTailNumberWithModel = new AirplaneTailNumberWithModel(airplaneTailNumberObject);

        // Lowercase "model" is checked before "Model". With neither key present (or both null),
        // the model stays null.
        if (airplaneTailNumberObject.get("model") != null && !airplaneTailNumberObject.get("model").isJsonNull()) {
            JsonObject modelObject = airplaneTailNumberObject.getAsJsonObject("model");
            airplaneTailNumberWithModel.setModel(new AirplaneModel(modelObject));
        } else if (airplaneTailNumberObject.get("Model") != null && !airplaneTailNumberObject.get("Model").isJsonNull()) {
            JsonObject modelObject = airplaneTailNumberObject.getAsJsonObject("Model");
            airplaneTailNumberWithModel.setModel(new AirplaneModel(modelObject));
        }
        return airplaneTailNumberWithModel;
    }

}
