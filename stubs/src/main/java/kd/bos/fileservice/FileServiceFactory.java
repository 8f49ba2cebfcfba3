package kd.bos.fileservice;

/** Stand-in of the platform's file service factory: one local-folder file service. */
public class FileServiceFactory {

    public static FileService getAttachmentFileService() {
        return new FileService();
    }
}
