// Stand-in for Media3's renderers factory; the plug-in only passes it on to the host's ad player.
package androidx.media3.exoplayer;

public class DefaultRenderersFactory {
}
