/*
 * Stand-in for the Bukkit/Paper API, written for this project: a configuration that is read from
 * and written to a text, a file or a reader (UTF-8). The text format is left to the subclass.
 */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemoryConfiguration;

public abstract class FileConfiguration extends MemoryConfiguration {

    public FileConfiguration() {
    }

    /** Writes saveToString() to the file, making its folder first. */
    public void save(File file) throws IOException {
        File folder = file.getAbsoluteFile().getParentFile();
        if (folder != null) {
            Files.createDirectories(folder.toPath());
        }
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    public abstract String saveToString();

    public void load(File file) throws IOException, InvalidConfigurationException {
        load(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
    }

    /** Reads the whole reader, closes it, and loads the text. */
    public void load(Reader reader) throws IOException, InvalidConfigurationException {
        StringWriter text = new StringWriter();
        try (Reader in = reader) {
            in.transferTo(text);
        }
        loadFromString(text.toString());
    }

    /** Replaces the contents with those of the text. */
    public abstract void loadFromString(String contents) throws InvalidConfigurationException;
}
