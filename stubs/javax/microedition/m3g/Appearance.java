// Stand-in for JSR 184 (javax.microedition.m3g), which no registry serves: only the members the
// game calls. It renders nothing; see README.md.
package javax.microedition.m3g;

public class Appearance extends Object3D {
    public void setMaterial(Material material) {
    }

    public void setPolygonMode(PolygonMode polygonMode) {
    }

    public void setCompositingMode(CompositingMode compositingMode) {
    }

    public void setTexture(int unit, Texture2D texture) {
    }
}
