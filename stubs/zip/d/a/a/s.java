// Stand-in for the zip library's minified ZipInputStream class (d.a.a.s), which no registry here
// serves; it hands on to java.util.zip.ZipInputStream. e = getNextEntry.
package d.a.a;

import java.io.IOException;
import java.io.InputStream;

public class s extends java.util.zip.ZipInputStream {
    public s(InputStream in) {
        super(in);
    }

    public q e() throws IOException {
        java.util.zip.ZipEntry entry = getNextEntry();
        return entry == null ? null : new q(entry.getName());
    }
}
