// Stand-in for JSR 184 (javax.microedition.m3g), which no registry serves: only the members the
// game calls. It renders nothing; see README.md.
package javax.microedition.m3g;

import java.io.IOException;

public class Loader {
    /** There is no .m3g reader here: every load is refused. */
    public static Object3D[] load(byte[] data, int offset) throws IOException {
        throw new IOException("no M3G loader in this stand-in");
    }
}
