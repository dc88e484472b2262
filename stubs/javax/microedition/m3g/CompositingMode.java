// Stand-in for JSR 184 (javax.microedition.m3g), which no registry serves: only the members the
// game calls. It renders nothing; see README.md.
package javax.microedition.m3g;

public class CompositingMode extends Object3D {
    public void setBlending(int mode) {
    }

    public void setAlphaThreshold(float threshold) {
    }
}
