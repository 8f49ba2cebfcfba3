package kd.bos.url;

import kd.bos.fileservice.FileService;

/** Stand-in of the platform's URL service: an uploaded file's download address is its local file URL. */
public class UrlService {

    public static String getAttachmentDownloadUrl(String path) {
        String relative = path.startsWith("/") ? path.substring(1) : path;
        return FileService.root().resolve(relative).toUri().toString();
    }
}
