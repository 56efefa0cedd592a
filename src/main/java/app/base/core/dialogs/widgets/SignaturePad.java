package app.base.core.dialogs.widgets;

import com.codename1.io.FileSystemStorage;
import com.codename1.ui.Component;
import com.codename1.ui.Graphics;
import com.codename1.ui.Image;
import com.codename1.ui.util.ImageIO;
import com.codename1.ui.util.Resources;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Signature capture: shows the image stored at the given path and records the strokes drawn on it
 * with the pointer. saveSignature writes the image with the strokes back to the same path as PNG.
 */
public class SignaturePad extends Component {

    private String imagePath;
    private Image baseImage;
    /**
     * Each stroke is a list of x, y pairs relative to the pad's top left corner.
     */
    private List<List<int[]>> strokes = new ArrayList<List<int[]>>();

    public SignaturePad(String imagePath, Resources resources, boolean unused) {
        this.imagePath = imagePath;
        // Keeps the drag events on the pad once a stroke starts, so a drag is not taken as a
        // scroll of the parent.
        setGrabsPointerEvents(true);
        try {
            baseImage = Image.createImage(FileSystemStorage.getInstance().openInputStream(imagePath));
        } catch (IOException ex) {
            // no base image: the strokes are drawn on white
        }
    }

    @Override
    public void paint(Graphics g) {
        if (baseImage != null) {
            // The base image is drawn at its own size, not scaled to the pad.
            g.drawImage(baseImage, getX(), getY());
        } else {
            g.setColor(0xffffff);
            g.fillRect(getX(), getY(), getWidth(), getHeight());
        }
        drawStrokes(g, getX(), getY());
    }

    private void drawStrokes(Graphics g, int x, int y) {
        g.setColor(0x000000);
        for (List<int[]> stroke : strokes) {
            // Starts at the second point, so a stroke of one point (a tap) draws nothing.
            for (int i = 1; i < stroke.size(); i++) {
                int[] from = stroke.get(i - 1);
                int[] to = stroke.get(i);
                g.drawLine(x + from[0], y + from[1], x + to[0], y + to[1]);
            }
        }
    }

    @Override
    public void pointerPressed(int x, int y) {
        List<int[]> stroke = new ArrayList<int[]>();
        // Points are stored relative to the pad, so they can be drawn at the pad's position on
        // screen and at 0, 0 on the saved image.
        stroke.add(new int[]{x - getAbsoluteX(), y - getAbsoluteY()});
        strokes.add(stroke);
        repaint();
    }

    @Override
    public void pointerDragged(int x, int y) {
        // A drag with no stroke yet starts one, as a press would.
        if (strokes.isEmpty()) {
            pointerPressed(x, y);
            return;
        }
        strokes.get(strokes.size() - 1).add(new int[]{x - getAbsoluteX(), y - getAbsoluteY()});
        repaint();
    }

    public boolean isEmpty() {
        return strokes.isEmpty();
    }

    public void clear() {
        strokes.clear();
        repaint();
    }

    /**
     * Draws the strokes onto a copy of the base image and writes it to the image path as PNG.
     */
    public void saveSignature() {
        // Without a base image, the saved size is the pad's size when saving. Strokes outside the
        // image bounds are cut off.
        int width = baseImage != null ? baseImage.getWidth() : getWidth();
        int height = baseImage != null ? baseImage.getHeight() : getHeight();
        // A white background, so areas the base image does not cover are not transparent in the
        // PNG.
        Image signed = Image.createImage(width, height, 0xffffff);
        Graphics g = signed.getGraphics();
        if (baseImage != null) {
            g.drawImage(baseImage, 0, 0);
        }
        drawStrokes(g, 0, 0);
        try {
            OutputStream out = FileSystemStorage.getInstance().openOutputStream(imagePath);
            // Written to the same path the base image was read from, replacing it.
            ImageIO.getImageIO().save(signed, out, "png", 1.0f);
            out.close();
        } catch (IOException ex) {
            // the earlier file stays; the confirmation screen then shows and stores that one
        }
    }
}
