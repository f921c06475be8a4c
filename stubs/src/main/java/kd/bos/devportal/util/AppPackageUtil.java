package kd.bos.devportal.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * Stand-in for the host platform's app package helper: the files users upload (addressed by the
 * url the attachment panel gives, here a file URI) read as text or exported into a folder.
 */
public class AppPackageUtil {

    /** Writes the uploaded SQL file into the folder under the name, creating the folder. */
    public static void expSql(String url, String dir, String fileName) {
        try (InputStream in = URI.create(url).toURL().openStream()) {
            Path folder = Files.createDirectories(Path.of(dir));
            Files.copy(in, folder.resolve(fileName), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The text of the uploaded file (UTF-8). */
    public static String readFileContent(String url) throws IOException {
        try (InputStream in = URI.create(url).toURL().openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
