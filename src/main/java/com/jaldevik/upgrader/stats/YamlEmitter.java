/*
 * Writes the stats tree (StatsData.toTree) as YAML text for stats.yml. The tree holds only maps,
 * lists, strings, numbers, booleans and nulls, so SnakeYAML writes it directly, in block style and
 * in the maps' own key order. A string that YAML would read back as another type ("0.250", "yes",
 * a numeric history key) is written quoted, non-finite doubles as .NaN/.inf and empty maps and
 * lists as {} and [], so SafeYaml.loadChecked and StatsData.fromYaml read the same data back.
 * Failures surface as SnakeYAML's unchecked YAMLException.
 */
package com.jaldevik.upgrader.stats;

import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

final class YamlEmitter {

    private YamlEmitter() {
    }

    static String emit(Map<String, Object> tree) {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        // never wrap long values
        options.setWidth(4096);
        return new Yaml(options).dump(tree);
    }
}
