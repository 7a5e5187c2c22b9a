/*
 * Loads one map's resources by prefixing each requested path with the archive name and passing it
 * to the class's resource lookup. exists, readBytes and loadImage share that prefixed path. A
 * missing resource comes back as false, an empty array or null instead of an exception.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * One map's files: the resources below the folder the archive is named after ("" is the game's
 * own root).
 */
public class PakArchive {
    String name;

    public PakArchive(String name) {
        this.name = name;
    }

    InputStream open(String file) {
        return getClass().getResourceAsStream(name + file);
    }

    public boolean exists(String file) {
        // A null path answers false without a lookup, and a stream that is found is closed at
        // once.
        InputStream in = file == null ? null : open(file);
        if (in == null) {
            return false;
        }
        try {
            in.close();
        } catch (IOException e) {
        }
        return true;
    }

    public byte[] readBytes(String file) {
        InputStream in = open(file);
        if (in == null) {
            return new byte[0];
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        try {
            // Copies 1 KB chunks until read reports no more bytes; after an IOException the bytes
            // read so far are still returned.
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return out.toByteArray();
    }

    public Image loadImage(String file) {
        try {
            return Image.createImage(name + file);
        } catch (IOException e) {
            System.out.println("no image " + name + file);
            return null;
        }
    }
}
