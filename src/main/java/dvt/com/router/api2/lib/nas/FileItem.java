/*
 * Holds one listing entry for a NAS or phone listing: path, name, kind, length and two flags for
 * the list UI. It only stores what callers set; nothing is derived or checked.
 */
package dvt.com.router.api2.lib.nas;

/**
 * A file or folder in a listing, on the NAS (path relative to smb://gateway/, folders end in
 * "/") or on the phone (absolute path).
 */
public class FileItem {
    public enum FileType {
        FOLDER,
        FILE,
        PHOTO,
        VIDEO,
        AUDIO
    }

    private String filePath;
    private String fileName;
    private boolean directory = false;
    /**
     * A new item starts with fileType FOLDER but directory false, so callers set both to keep them
     * in agreement.
     */
    private FileType fileType = FileType.FOLDER;
    private long fileLength = 0;
    /**
     * checked starts false and enable starts true; both are only stored here.
     */
    private boolean checked = false;
    private boolean enable = true;

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public boolean isDirectory() {
        return directory;
    }

    public void setDirectory(boolean directory) {
        this.directory = directory;
    }

    public FileType getFileType() {
        return fileType;
    }

    public void setFileType(FileType fileType) {
        this.fileType = fileType;
    }

    public void setFileLength(long fileLength) {
        this.fileLength = fileLength;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }
}
