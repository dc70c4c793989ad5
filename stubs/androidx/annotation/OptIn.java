// Stand-in for androidx.annotation.OptIn (not in the served androidx.annotation jar): marks code
// that opts in to an experimental API.
package androidx.annotation;

import java.lang.annotation.Annotation;

public @interface OptIn {
    Class<? extends Annotation>[] markerClass();
}
