package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * Stand-in of the platform's file service: files are written under a local folder, the system
 * property {@code kd.fileservice.root} or else {@code <tmp>/kd-fileservice}.
 */
public class FileService {

    public static Path root() {
        return Paths.get(System.getProperty("kd.fileservice.root",
                Paths.get(System.getProperty("java.io.tmpdir"), "kd-fileservice").toString()));
    }

    /** Writes the item's content at its path under the folder; returns that path. */
    public String upload(FileItem item) {
        String path = item.getPath().startsWith("/") ? item.getPath().substring(1) : item.getPath();
        Path target = root().resolve(path);
        try (InputStream in = item.getInStream()) {
            Files.createDirectories(target.getParent());
            Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new IllegalStateException("Upload failed: " + item.getPath(), e);
        }
        return "/" + path;
    }
}
