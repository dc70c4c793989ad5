// Stand-in for Media3's marker of unstable API.
package androidx.media3.common.util;

public @interface UnstableApi {
}
