package unnamed;

import javax.microedition.lcdui.Image;

/**
 * An image paired with an integer value.
 */
final class ImageEntry {
    public Image image;
    public int frame;

    /**
     * Creates an entry pairing the given image with the given value.
     */
    public ImageEntry(Image image, int frame) {
        this.image = image;
        this.frame = frame;
    }
}
