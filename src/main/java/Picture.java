/*
 * Holds one image loaded from a resource path together with its width and height.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class Picture {
    public Image image;
    public int width;
    public int height;

    public Picture() {
        image = null;
        width = 0;
        height = 0;
    }

    public Picture(String path) {
        image = null;
        width = 0;
        height = 0;
        load(path);
    }

    public final int load(String path) {
        try {
            image = Image.createImage(path);
            width = image.getWidth();
            height = image.getHeight();
            return 0;
        } catch (IOException e) {
            // On failure the fields keep their earlier values, which are null and zero after
            // construction.
            return -1;
        }
    }
}
