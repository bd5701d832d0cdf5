/*
 * Stand-in for the Bukkit/Paper API, written for this project: a configuration read from and
 * written as YAML through SnakeYAML. Nested maps become sections; a map carrying "==" becomes the
 * object it names (ConfigurationSerialization), and such objects are written back as their
 * serialize() map. With parseComments on, the comments above each key and after its value are
 * kept through load and save, as are the header (the comments at the top, parted from the first
 * key's own comments by a blank line) and the comments after the last key. Strings that YAML
 * would read as another type are written quoted.
 */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.configuration.serialization.ConfigurationSerialization;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.comments.CommentLine;
import org.yaml.snakeyaml.comments.CommentType;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.nodes.CollectionNode;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.ScalarNode;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;

public class YamlConfiguration extends FileConfiguration {

    private static final String TYPE_KEY = ConfigurationSerialization.SERIALIZED_TYPE_KEY;

    private List<String> header = new ArrayList<>();
    private List<String> footer = new ArrayList<>();

    public YamlConfiguration() {
    }

    /** A configuration loaded from the file; empty when it is missing, and logged when it cannot
     *  be read. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (FileNotFoundException e) {
            // a missing file is an empty configuration
        } catch (IOException | InvalidConfigurationException e) {
            Logger.getLogger(YamlConfiguration.class.getName()).log(Level.SEVERE, "Cannot load " + file, e);
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | InvalidConfigurationException e) {
            Logger.getLogger(YamlConfiguration.class.getName()).log(Level.SEVERE, "Cannot load configuration", e);
        }
        return config;
    }

    @Override
    public YamlConfigurationOptions options() {
        if (options == null) {
            options = new YamlConfigurationOptions();
        }
        return (YamlConfigurationOptions) options;
    }

    private Yaml yaml(DumperOptions dumper, boolean comments) {
        LoaderOptions loader = new LoaderOptions();
        loader.setProcessComments(comments);
        // big data files (stats.yml) must not hit SnakeYAML's default size limit
        loader.setCodePointLimit(Integer.MAX_VALUE);
        return new Yaml(new SafeConstructor(loader), new Representer(dumper), dumper, loader);
    }

    private DumperOptions dumperOptions() {
        DumperOptions dumper = new DumperOptions();
        dumper.setIndent(2);
        dumper.setWidth(options().width());
        dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumper.setProcessComments(options().parseComments());
        return dumper;
    }

    @Override
    public String saveToString() {
        DumperOptions dumper = dumperOptions();
        Representer representer = new Representer(dumper);
        boolean comments = options().parseComments();
        StringWriter out = new StringWriter();
        if (comments && !header.isEmpty()) {
            writeLines(out, header);
            out.write("\n");
        }
        MappingNode node = toNode(this, representer, comments);
        if (!node.getValue().isEmpty()) {
            yaml(dumper, comments).serialize(node, out);
        }
        if (comments) {
            writeLines(out, footer);
        }
        return out.toString();
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object values;
        Node root = null;
        try {
            values = yaml(dumperOptions(), false).load(contents);
            // The text is composed a second time only for its comments.
            if (options().parseComments()) {
                root = yaml(dumperOptions(), true).compose(new StringReader(contents));
            }
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e);
        }
        if (values != null && !(values instanceof Map)) {
            throw new InvalidConfigurationException("Top level is not a Map.");
        }
        for (String key : getKeys(false)) {
            set(key, null);
        }
        header = new ArrayList<>();
        footer = new ArrayList<>();
        if (values == null) {
            return;
        }
        MappingNode node = root instanceof MappingNode mapping ? mapping : null;
        try {
            read(this, (Map<?, ?>) values, node);
        } catch (IllegalArgumentException e) {
            throw new InvalidConfigurationException(e);
        }
        if (node != null) {
            footer = lines(node.getEndComments());
            // The first key's comments up to the last blank line are the file's header.
            String first = getKeys(false).stream().findFirst().orElse(null);
            List<String> above = first == null ? new ArrayList<>() : getComments(first);
            int blank = above.lastIndexOf(null);
            if (blank >= 0) {
                header = new ArrayList<>(above.subList(0, blank));
                setComments(first, new ArrayList<>(above.subList(blank + 1, above.size())));
            }
        }
    }

    /** Fills the section from a loaded map, taking each key's comments from its node when there
     *  is one. */
    private static void read(ConfigurationSection section, Map<?, ?> values, MappingNode node) {
        Map<String, NodeTuple> tuples = new HashMap<>();
        if (node != null) {
            for (NodeTuple tuple : node.getValue()) {
                if (tuple.getKeyNode() instanceof ScalarNode key) {
                    tuples.put(key.getValue(), tuple);
                }
            }
        }
        for (Map.Entry<?, ?> entry : values.entrySet()) {
            String key = String.valueOf(entry.getKey());
            NodeTuple tuple = tuples.get(key);
            if (entry.getValue() instanceof Map<?, ?> map && !map.containsKey(TYPE_KEY)) {
                MappingNode child = tuple != null && tuple.getValueNode() instanceof MappingNode mapping ? mapping : null;
                read(section.createSection(key), map, child);
            } else {
                section.set(key, revive(entry.getValue()));
            }
            if (tuple != null) {
                section.setComments(key, lines(tuple.getKeyNode().getBlockComments()));
                // After a nested map the comment sits on the key, after a plain value on the value.
                List<String> inline = lines(tuple.getKeyNode().getInLineComments());
                inline.addAll(lines(tuple.getValueNode().getInLineComments()));
                section.setInlineComments(key, inline);
            }
        }
    }

    /** Turns the maps carrying "==" inside a loaded value into their objects. */
    private static Object revive(Object value) {
        if (value instanceof Map<?, ?> map) {
            Map<String, Object> copy = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                copy.put(String.valueOf(entry.getKey()), revive(entry.getValue()));
            }
            return copy.containsKey(TYPE_KEY) ? ConfigurationSerialization.deserializeObject(copy) : copy;
        }
        if (value instanceof List<?> list) {
            List<Object> copy = new ArrayList<>();
            for (Object element : list) {
                copy.add(revive(element));
            }
            return copy;
        }
        return value;
    }

    /** The node of a section, with the comments of each key. */
    private static MappingNode toNode(ConfigurationSection section, Representer representer, boolean comments) {
        List<NodeTuple> tuples = new ArrayList<>();
        for (String key : section.getKeys(false)) {
            Object value = section.get(key, null);
            Node keyNode = representer.represent(key);
            Node valueNode = value instanceof ConfigurationSection child
                    ? toNode(child, representer, comments) : representer.represent(plain(value));
            // An empty map or list is written as {} or [], so a comment can follow it.
            if (valueNode instanceof CollectionNode<?> collection && collection.getValue().isEmpty()) {
                collection.setFlowStyle(DumperOptions.FlowStyle.FLOW);
            }
            if (comments) {
                keyNode.setBlockComments(commentLines(section.getComments(key), CommentType.BLOCK));
                // SnakeYAML takes the comment of a nested block on its key, "key: # comment".
                boolean block = valueNode instanceof CollectionNode<?> collection
                        && collection.getFlowStyle() == DumperOptions.FlowStyle.BLOCK;
                List<CommentLine> inline = commentLines(section.getInlineComments(key), CommentType.IN_LINE);
                (block ? keyNode : valueNode).setInLineComments(inline);
            }
            tuples.add(new NodeTuple(keyNode, valueNode));
        }
        return new MappingNode(Tag.MAP, tuples, DumperOptions.FlowStyle.BLOCK);
    }

    /** A value as plain maps, lists and scalars: an object becomes its serialize() map with "==". */
    private static Object plain(Object value) {
        if (value instanceof ConfigurationSerializable object) {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put(TYPE_KEY, ConfigurationSerialization.getAlias(object.getClass()));
            map.putAll(object.serialize());
            value = map;
        } else if (value instanceof ConfigurationSection section) {
            value = section.getValues(false);
        }
        if (value instanceof Map<?, ?> map) {
            Map<Object, Object> copy = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                copy.put(entry.getKey(), plain(entry.getValue()));
            }
            return copy;
        }
        if (value instanceof Collection<?> collection) {
            List<Object> copy = new ArrayList<>();
            for (Object element : collection) {
                copy.add(plain(element));
            }
            return copy;
        }
        return value;
    }

    /** Comment lines as the API gives them: without "#" and one space, null for a blank line. */
    private static List<String> lines(List<CommentLine> comments) {
        List<String> lines = new ArrayList<>();
        if (comments != null) {
            for (CommentLine comment : comments) {
                String text = comment.getValue();
                lines.add(comment.getCommentType() == CommentType.BLANK_LINE ? null
                        : text.startsWith(" ") ? text.substring(1) : text);
            }
        }
        return lines;
    }

    private static List<CommentLine> commentLines(List<String> lines, CommentType type) {
        List<CommentLine> comments = new ArrayList<>();
        for (String line : lines) {
            comments.add(line == null ? new CommentLine(null, null, "", CommentType.BLANK_LINE)
                    : new CommentLine(null, null, line.isEmpty() ? "" : " " + line, type));
        }
        return comments;
    }

    private static void writeLines(StringWriter out, List<String> lines) {
        for (String line : lines) {
            out.write(line == null ? "\n" : line.isEmpty() ? "#\n" : "# " + line + "\n");
        }
    }
}
