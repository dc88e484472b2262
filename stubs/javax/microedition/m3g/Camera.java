// Stand-in for JSR 184 (javax.microedition.m3g), which no registry serves: only the members the
// game calls. It renders nothing; see README.md.
package javax.microedition.m3g;

public class Camera extends Node {
    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
    }

    /** Returns the projection type; the stand-in keeps no matrix to copy. */
    public int getProjection(Transform transform) {
        return 0;
    }

    public void setGeneric(Transform transform) {
    }
}
