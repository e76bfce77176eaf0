// Stand-in for Minecraft's language table: the English texts of the game and of each mod.
package net.minecraft.locale;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Language {
    private static final Language INSTANCE = new Language();
    private final Map<String, String> texts = new ConcurrentHashMap<>();

    private Language() {}

    public static Language getInstance() {
        return INSTANCE;
    }

    /** The text of the key, or the key itself when no language file has it. */
    public String getOrDefault(String key) {
        return texts.getOrDefault(key, key);
    }

    /** Reads assets/<namespace>/lang/en_us.json of each namespace from the class path. */
    public void load(ClassLoader loader, Collection<String> namespaces) throws IOException {
        for (String namespace : namespaces) {
            Enumeration<URL> files = loader.getResources("assets/" + namespace + "/lang/en_us.json");
            while (files.hasMoreElements()) {
                try (Reader reader = new InputStreamReader(files.nextElement().openStream(), StandardCharsets.UTF_8)) {
                    JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                    json.entrySet().forEach(e -> texts.put(e.getKey(), e.getValue().getAsString()));
                }
            }
        }
    }
}
