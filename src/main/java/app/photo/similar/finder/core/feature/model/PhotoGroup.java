package app.photo.similar.finder.core.feature.model;

import java.util.List;

/** One group of similar photos, numbered in the order the scanner found it. */
public class PhotoGroup {

    public int index;
    public List<PhotoFile> list;

    public PhotoGroup(int index, List<PhotoFile> list) {
        this.index = index;
        this.list = list;
    }
}
