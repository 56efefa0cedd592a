// Stand-in for the zip library's minified ZipEntry class (d.a.a.q), which no registry here serves;
// it hands on to java.util.zip.ZipEntry.
package d.a.a;

public class q extends java.util.zip.ZipEntry {
    public q(String name) {
        super(name);
    }
}
