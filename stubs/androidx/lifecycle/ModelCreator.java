/*
 * Stand-in for the view-model creator behind H_2.a: b makes a new view model for the given extras.
 */
package androidx.lifecycle;

import viewmodel.Extras;

public final class ModelCreator {

    public Object b(Extras extras) {
        return new M_2();
    }
}
