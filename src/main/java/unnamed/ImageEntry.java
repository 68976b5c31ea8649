package unnamed;

import javax.microedition.lcdui.Image;

/**
 * A frame of an animated image and its delay.
 */
final class ImageEntry {
    public Image image;
    /**
     * Stored as given; this class neither checks nor converts the value.
     */
    public int delay;

    /**
     * Creates an entry pairing the given image with the given delay.
     */
    public ImageEntry(Image image, int delay) {
        this.image = image;
        this.delay = delay;
    }
}
