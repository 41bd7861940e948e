// Stand-in for the Bukkit API: a YAML file read and written with SnakeYAML. A dotted path such
// as MySQL.username names a key in a nested map.
package org.bukkit.util.config;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class Configuration {

    private final File file;
    private Map<String, Object> root = new LinkedHashMap<String, Object>();

    public Configuration(File file) {
        this.file = file;
    }

    @SuppressWarnings("unchecked")
    public void load() {
        try (Reader in = new FileReader(file)) {
            Object data = new Yaml().load(in);
            root = data instanceof Map ? (Map<String, Object>) data : new LinkedHashMap<String, Object>();
        } catch (IOException e) {
            root = new LinkedHashMap<String, Object>();
        }
    }

    public void save() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        try (Writer out = new FileWriter(file)) {
            new Yaml(options).dump(root, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private Object get(String path) {
        Object node = root;
        for (String key : path.split("\\.")) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    /**
     * Here def is only returned; Bukkit's getters with a default also store def at that path when
     * it is missing, so a later save writes it out.
     */
    public boolean getBoolean(String path, boolean def) {
        Object value = get(path);
        return value instanceof Boolean ? (Boolean) value : def;
    }

    public String getString(String path) {
        return getString(path, null);
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value == null ? def : value.toString();
    }

    public List<String> getStringList(String path, List<String> def) {
        Object value = get(path);
        if (!(value instanceof List)) {
            return def == null ? new ArrayList<String>() : def;
        }
        List<String> list = new ArrayList<String>();
        for (Object o : (List<?>) value) {
            list.add(String.valueOf(o));
        }
        return list;
    }

    @SuppressWarnings("unchecked")
    public void setProperty(String path, Object value) {
        String[] keys = path.split("\\.");
        Map<String, Object> node = root;
        for (int i = 0; i < keys.length - 1; i++) {
            if (!(node.get(keys[i]) instanceof Map)) {
                node.put(keys[i], new LinkedHashMap<String, Object>());
            }
            node = (Map<String, Object>) node.get(keys[i]);
        }
        node.put(keys[keys.length - 1], value);
    }
}
