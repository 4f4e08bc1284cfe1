// Stand-in for the Kingdee Cosmic platform (kd.bos): entity metadata read from metadata/<entity>.json on the classpath, for the in-memory H2 database.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.io.ByteStreams;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> CACHE = new ConcurrentHashMap<>();
    /** "entity.alias" -> entry name, for an entry that query paths also name by its "alias" in the metadata. */
    private static final Map<String, String> ENTRY_ALIASES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String entityNumber) {
        return CACHE.computeIfAbsent(entityNumber, EntityMetadataCache::read);
    }

    private static MainEntityType read(String name) {
        String path = "metadata/" + name + ".json";
        JSONObject json;
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                throw new IllegalArgumentException("Unknown entity " + name + ": no " + path + " on the classpath");
            }
            json = JSON.parseObject(new String(ByteStreams.toByteArray(in), StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + path, e);
        }
        MainEntityType type = new MainEntityType(name, json.getString("table"), fields(json, path));
        if (json.getString("name") != null) {
            type.setDisplayName(json.getString("name"));
        }
        JSONObject entries = json.getJSONObject("entries");
        if (entries != null) {
            for (String entry : entries.keySet()) {
                JSONObject e = entries.getJSONObject(entry);
                type.addEntry(new DynamicObjectType(entry.toLowerCase(Locale.ROOT), e.getString("table"), fields(e, path)));
                if (e.getString("alias") != null) {
                    ENTRY_ALIASES.put(name + "." + e.getString("alias"), entry.toLowerCase(Locale.ROOT));
                }
            }
        }
        return type;
    }

    private static Map<String, String> fields(JSONObject json, String path) {
        if (json.getString("table") == null) {
            throw new IllegalArgumentException(path + ": a table is missing");
        }
        Map<String, String> fields = new LinkedHashMap<>();
        JSONObject f = json.getJSONObject("fields");
        if (f != null) {
            for (String field : f.keySet()) {
                String type = f.getString(field);
                DynamicObjectType.getSqlType(type); // rejects an unknown type
                fields.put(field.toLowerCase(Locale.ROOT), type);
            }
        }
        return fields;
    }

    /** The entry a query path part names: the part itself, or the entry it is the alias of. */
    public static String getEntryName(String entityNumber, String part) {
        return ENTRY_ALIASES.getOrDefault(entityNumber + "." + part, part);
    }
}
