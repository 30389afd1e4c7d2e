package dvt.com.router.api2.lib.nas;

/**
 * A breadcrumb entry: the folder's name, the path to list, and its position in the breadcrumbs.
 * Compared by identity (PathFragment uses indexOf).
 */
public class PathItem {
    private String dirName;
    private String path;
    private int index;

    public String getDirName() {
        return dirName;
    }

    public void setDirName(String dirName) {
        this.dirName = dirName;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
