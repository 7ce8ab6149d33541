package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;
import java.util.stream.Stream;

/**
 * Stand-in of the platform's temp file cache: a saved file is kept under the system temp folder
 * and its URL names it by an "id" parameter, which {@link #pathOf(String)} follows back.
 */
public class TempFileCache {
    private static final Path DIR = Paths.get(System.getProperty("java.io.tmpdir"), "kd-tempfile");

    public String saveAsUrl(String name, InputStream in, int timeout) {
        String id = UUID.randomUUID().toString();
        try {
            Path file = Files.createDirectories(DIR.resolve(id)).resolve(name);
            Files.copy(in, file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return "tempfile/download.do?id=" + id;
    }

    /** The content of the file the URL names. */
    public InputStream getInputStream(String url) {
        Path file = pathOf(url);
        try {
            return Files.newInputStream(file == null ? DIR.resolve("missing") : file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The saved file a URL (or a longer link holding it) leads to, or null. */
    public static Path pathOf(String url) {
        int at = url.indexOf("download.do?id=");
        if (at < 0) {
            return null;
        }
        String id = url.substring(at + 15).split("&")[0];
        try (Stream<Path> files = Files.list(DIR.resolve(id))) {
            return files.findFirst().orElse(null);
        } catch (IOException e) {
            return null;
        }
    }
}
