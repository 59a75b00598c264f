package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stands in for the image store: GET /images/<key> serves the bytes kept under the key. At start
 * every image key named in the seed data (a string ending in .png or .jpg) gets a small generated
 * picture; calls that receive uploads put their bytes in State.images.
 */
final class Images implements Api.Area {

    @Override
    public void register(Api api) {
        for (JsonObject area : api.state.areas.values()) addSeeded(api.state, area);
        api.get("/images/**", r -> {
            byte[] bytes = r.state.images.get(r.var("rest"));
            if (bytes == null) throw Api.error(404, "Image.NotFound", "No image " + r.var("rest"));
            Api.Reply reply = new Api.Reply(bytes);
            reply.type = r.var("rest").endsWith(".png") ? "image/png" : "image/jpeg";
            return reply;
        });
    }

    private static void addSeeded(State s, JsonElement e) {
        if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> c : e.getAsJsonObject().entrySet()) addSeeded(s, c.getValue());
        } else if (e.isJsonArray()) {
            for (JsonElement c : e.getAsJsonArray()) addSeeded(s, c);
        } else if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
            String key = e.getAsString();
            if (key.endsWith(".png") || key.endsWith(".jpg")) s.images.computeIfAbsent(key, Images::picture);
        }
    }

    /** A 64x64 picture in a colour taken from the key, with a lighter square in the middle. */
    static byte[] picture(String key) {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        Color c = new Color(Color.HSBtoRGB((key.hashCode() & 0xffff) / 65536f, 0.55f, 0.8f));
        g.setColor(c);
        g.fillRect(0, 0, 64, 64);
        g.setColor(c.brighter());
        g.fillRect(16, 16, 32, 32);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, key.endsWith(".png") ? "png" : "jpg", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
