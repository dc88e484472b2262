// Stand-in for JSR 184 (javax.microedition.m3g), which no registry serves: only the members the
// game calls. It renders nothing; see README.md.
package javax.microedition.m3g;

public class Mesh extends Node {
    public void setAppearance(int index, Appearance appearance) {
    }
}
