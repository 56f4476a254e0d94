package app.photo.similar.finder.core.feature.image;

/** A dated photo as the scanner groups it. */
public class PhotoInfo {

    public long time;
    public int size;
    public String path;
    public int[] hash;
    public double definition;
    public boolean checked;

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
