// Stand-in for the zip library's minified ZipOutputStream class (d.a.a.t), which no registry here
// serves; it hands on to java.util.zip.ZipOutputStream. d = putNextEntry, c = closeEntry.
package d.a.a;

import java.io.IOException;
import java.io.OutputStream;

public class t extends java.util.zip.ZipOutputStream {
    public t(OutputStream out) {
        super(out);
    }

    public void d(q entry) throws IOException {
        putNextEntry(entry);
    }

    public void c() throws IOException {
        closeEntry();
    }
}
