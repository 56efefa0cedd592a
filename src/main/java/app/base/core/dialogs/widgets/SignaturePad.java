package app.base.core.dialogs.widgets;

import b.a.q.b0;
import b.a.q.n;
import b.a.q.z;
import b.a.q.n1.d_2;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Signature capture: shows the image stored at the given path and records the strokes drawn on it
 * with the pointer. saveSignature writes the image with the strokes back to the same path as PNG.
 */
public class SignaturePad extends n {

    private String imagePath;
    private b0 baseImage;
    /**
     * Each stroke is a list of x, y pairs relative to the pad's top left corner.
     */
    private List<List<int[]>> strokes = new ArrayList<List<int[]>>();

    public SignaturePad(String imagePath, d_2 resources, boolean unused) {
        this.imagePath = imagePath;
        setGrabsPointerEvents(true);
        try {
            baseImage = b0.i(b.a.i.j.f().l(imagePath));
        } catch (IOException ex) {
            // no base image: the strokes are drawn on white
        }
    }

    @Override
    public void o(z g) {
        if (baseImage != null) {
            g.drawImage(baseImage, getX(), getY());
        } else {
            g.setColor(0xffffff);
            g.fillRect(getX(), getY(), q2(), r1());
        }
        drawStrokes(g, getX(), getY());
    }

    private void drawStrokes(z g, int x, int y) {
        g.setColor(0x000000);
        for (List<int[]> stroke : strokes) {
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
        stroke.add(new int[]{x - getAbsoluteX(), y - getAbsoluteY()});
        strokes.add(stroke);
        O4();
    }

    @Override
    public void pointerDragged(int x, int y) {
        if (strokes.isEmpty()) {
            pointerPressed(x, y);
            return;
        }
        strokes.get(strokes.size() - 1).add(new int[]{x - getAbsoluteX(), y - getAbsoluteY()});
        O4();
    }

    public boolean isEmpty() {
        return strokes.isEmpty();
    }

    public void clear() {
        strokes.clear();
        O4();
    }

    /**
     * Draws the strokes onto a copy of the base image and writes it to the image path as PNG.
     */
    public void saveSignature() {
        int width = baseImage != null ? baseImage.G() : q2();
        int height = baseImage != null ? baseImage.x() : r1();
        b0 signed = b0.h(width, height, 0xffffff);
        z g = signed.getGraphics();
        if (baseImage != null) {
            g.drawImage(baseImage, 0, 0);
        }
        drawStrokes(g, 0, 0);
        try {
            OutputStream out = b.a.i.j.f().m(imagePath);
            b.a.q.n1.c_2.a().c(signed, out, "png", 1.0f);
            out.close();
        } catch (IOException ex) {
            // the earlier file stays; the confirmation screen then shows and stores that one
        }
    }
}
