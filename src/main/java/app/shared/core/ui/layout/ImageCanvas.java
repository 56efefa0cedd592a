package app.shared.core.ui.layout;

import app.dialogs.Dialogs;
import b.a.i.j;
import b.a.q.b0;
import b.a.q.n;
import b.a.q.z;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The markup surface of the job photo screen (PhotoMarkupForm): it shows the photo at imagePath and
 * lets the user move it (mode 0), draw lines on it (mode 1) and place text on it (mode 2). undo()
 * takes off the last line or text, and saveImage() writes the marked-up photo back to imagePath.
 */
public class ImageCanvas extends n {

    private final String imagePath;
    private b0 image;
    private int mode;
    private int offsetX, offsetY;
    private int lastX, lastY;
    /** Marks in image coordinates: Integer[]{x1, y1, x2, y2} for a line, Object[]{text, x, y} for text. */
    private final List<Object[]> marks = new ArrayList<>();

    public ImageCanvas(String imagePath, b.a.q.n1.d_2 resources) {
        this.imagePath = imagePath;
        try {
            image = b0.i(j.f().l(imagePath));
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
            O4();
        }
    }

    public void saveImage() {
        if (image == null) {
            return;
        }
        b0 marked = b0.h(image.G(), image.x(), 0xffffffff);
        z g = marked.getGraphics();
        g.drawImage(image, 0, 0);
        drawMarks(g, 0, 0);
        try (OutputStream os = j.f().m(imagePath)) {
            b.a.q.n1.c_2.a().c(marked, os, "png", 1f);
        } catch (IOException ex) {
            // the photo keeps its earlier content
        }
    }

    @Override
    public void o(z g) {
        int x = getX() + offsetX;
        int y = getY() + offsetY;
        if (image != null) {
            g.drawImage(image, x, y);
        }
        drawMarks(g, x, y);
    }

    private void drawMarks(z g, int x, int y) {
        g.setColor(0xff0000);
        for (Object[] mark : marks) {
            if (mark[0] instanceof String) {
                g.drawString((String) mark[0], x + (Integer) mark[1], y + (Integer) mark[2]);
            } else {
                g.drawLine(x + (Integer) mark[0], y + (Integer) mark[1], x + (Integer) mark[2], y + (Integer) mark[3]);
            }
        }
    }

    @Override
    public void pointerPressed(int x, int y) {
        lastX = x;
        lastY = y;
        if (mode == 1) {
            int ix = x - getAbsoluteX() - offsetX;
            int iy = y - getAbsoluteY() - offsetY;
            marks.add(new Integer[]{ix, iy, ix, iy});
        }
    }

    @Override
    public void pointerDragged(int x, int y) {
        if (mode == 0) {
            offsetX += x - lastX;
            offsetY += y - lastY;
        } else if (mode == 1 && !marks.isEmpty()) {
            Object[] line = marks.get(marks.size() - 1);
            line[2] = x - getAbsoluteX() - offsetX;
            line[3] = y - getAbsoluteY() - offsetY;
        }
        lastX = x;
        lastY = y;
        O4();
    }

    @Override
    public void pointerReleased(int x, int y) {
        if (mode == 2) {
            String text = Dialogs.promptText("Text", "Enter the text to place on the photo.", 0);
            if (text != null && text.trim().length() > 0) {
                marks.add(new Object[]{text, x - getAbsoluteX() - offsetX, y - getAbsoluteY() - offsetY});
            }
        }
        O4();
    }
}
