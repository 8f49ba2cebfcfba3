package kd.bos.fileservice;

import java.io.InputStream;

/** Stand-in of the platform's file to upload: its name, its path in the file service and its content. */
public class FileItem {

    private final String fileName;
    private final String path;
    private final InputStream inputStream;

    public FileItem(String fileName, String path, InputStream inputStream) {
        this.fileName = fileName;
        this.path = path;
        this.inputStream = inputStream;
    }

    public String getFileName() {
        return fileName;
    }

    public String getPath() {
        return path;
    }

    public InputStream getInStream() {
        return inputStream;
    }
}
