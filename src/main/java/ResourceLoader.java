import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads resources from the jar. Numbered resources are /data/N; named resources belong to the
 * pack chosen with selectPack and are /packN/name.
 */
public final class ResourceLoader {
    /**
     * -1 when no pack is chosen; named lookups then go to /pack-1/ and find nothing.
     */
    private static int pack = -1;

    public static void selectPack(int index) {
        pack = index;
    }

    /**
     * Ends the pack selection.
     */
    public static void finish() {
        pack = -1;
    }

    /**
     * Returns null when the pack holds no such resource.
     */
    public static InputStream getResourceAsStream(String name) {
        return ResourceLoader.class.getResourceAsStream("/pack" + pack + "/" + name);
    }

    public static byte[] getResource(String name) {
        return readAll(getResourceAsStream(name));
    }

    /**
     * Numbered resources ignore the selected pack.
     */
    public static byte[] loadBytes(int id) {
        return readAll(ResourceLoader.class.getResourceAsStream("/data/" + id));
    }

    /**
     * The stream holds the whole resource, so available() is its length.
     */
    public static InputStream openStream(int id) {
        return new ByteArrayInputStream(loadBytes(id));
    }

    private static byte[] readAll(InputStream in) {
        // Null for a missing resource or a read error; a stream read to the end is closed.
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }
}
