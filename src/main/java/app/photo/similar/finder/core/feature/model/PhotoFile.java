package app.photo.similar.finder.core.feature.model;

/** A photo of a group; an empty path marks the separator after a group. */
public class PhotoFile {

    public String path;
    public long size;
    public boolean checked;
    /** Picked by the user for deletion. */
    public boolean selected;

    public PhotoFile(String path) {
        this.path = path;
    }

    public PhotoFile(String path, long size) {
        this.path = path;
        this.size = size;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
