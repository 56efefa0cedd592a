package app.shared.core.ui.layout;

import app.dialogs.Dialogs;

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
 * The markup surface of the job photo screen (PhotoMarkupForm): it shows the photo at imagePath and
 * lets the user move it (mode 0), draw lines on it (mode 1) and place text on it (mode 2). undo()
 * takes off the last line or text, and saveImage() writes the marked-up photo back to imagePath.
 */
public class ImageCanvas extends Component {

    private final String imagePath;
    private Image image;
    private int mode;
    /**
     * Offset of the photo from the canvas origin, changed only by dragging in mode 0. Marks stay
     * fixed on the photo because they are stored in image coordinates.
     */
    private int offsetX, offsetY;
    private int lastX, lastY;
    /** Marks in image coordinates: Integer[]{x1, y1, x2, y2} for a line, Object[]{text, x, y} for text. */
    private final List<Object[]> marks = new ArrayList<>();

    public ImageCanvas(String imagePath, Resources resources) {
        this.imagePath = imagePath;
        try {
            image = Image.createImage(FileSystemStorage.getInstance().openInputStream(imagePath));
        } catch (IOException ex) {
            // no photo to show; saveImage leaves the file as it is
        }
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void undo() {
        if (!marks.isEmpty()) {
            marks.remove(marks.size() - 1);
            repaint();
        }
    }

    public void saveImage() {
        // Without a loaded photo nothing is written, and the file at imagePath stays as it is.
        if (image == null) {
            return;
        }
        // An opaque white background (alpha ff) behind the photo.
        Image marked = Image.createImage(image.getWidth(), image.getHeight(), 0xffffffff);
        Graphics g = marked.getGraphics();
        g.drawImage(image, 0, 0);
        drawMarks(g, 0, 0);
        try (OutputStream os = FileSystemStorage.getInstance().openOutputStream(imagePath)) {
            ImageIO.getImageIO().save(marked, os, "png", 1f);
        } catch (IOException ex) {
            // the photo keeps its earlier content
        }
    }

    @Override
    public void paint(Graphics g) {
        int x = getX() + offsetX;
        int y = getY() + offsetY;
        if (image != null) {
            g.drawImage(image, x, y);
        }
        drawMarks(g, x, y);
    }

    private void drawMarks(Graphics g, int x, int y) {
        g.setColor(0xff0000);
        for (Object[] mark : marks) {
            // A String in the first slot marks a text mark. Otherwise the mark is a line of four
            // Integers.
            if (mark[0] instanceof String) {
                g.drawString((String) mark[0], x + (Integer) mark[1], y + (Integer) mark[2]);
            } else {
                g.drawLine(x + (Integer) mark[0], y + (Integer) mark[1], x + (Integer) mark[2], y + (Integer) mark[3]);
            }
        }
    }

    @Override
    public void pointerPressed(int x, int y) {
        // Set on every press, so the first drag in mode 0 moves by the distance from the press,
        // not from an older point.
        lastX = x;
        lastY = y;
        if (mode == 1) {
            int ix = x - getAbsoluteX() - offsetX;
            int iy = y - getAbsoluteY() - offsetY;
            // Starts as a zero-length line. Dragging moves only its end point, so each drag draws
            // one straight line from the press point.
            marks.add(new Integer[]{ix, iy, ix, iy});
        }
    }

    @Override
    public void pointerDragged(int x, int y) {
        if (mode == 0) {
            // Moves by the distance since the last event. This is why lastX and lastY are updated
            // after every drag, in every mode.
            offsetX += x - lastX;
            offsetY += y - lastY;
        } else if (mode == 1 && !marks.isEmpty()) {
            Object[] line = marks.get(marks.size() - 1);
            line[2] = x - getAbsoluteX() - offsetX;
            line[3] = y - getAbsoluteY() - offsetY;
        }
        lastX = x;
        lastY = y;
        repaint();
    }

    @Override
    public void pointerReleased(int x, int y) {
        if (mode == 2) {
            // Asked on release and placed at the release point. Cancelling (null) or blank text
            // adds no mark.
            String text = Dialogs.promptText("Text", "Enter the text to place on the photo.", 0);
            if (text != null && text.trim().length() > 0) {
                marks.add(new Object[]{text, x - getAbsoluteX() - offsetX, y - getAbsoluteY() - offsetY});
            }
        }
        repaint();
    }
}
