/*
 * Stand-in for the view-model creator behind ModelCreators.DEFAULT: create makes a new view model for
 * the given extras.
 */
package androidx.lifecycle;

import viewmodel.Extras;

public final class ModelCreator {

    public ViewModel create(Extras extras) {
        return new ViewModel() {
        };
    }
}
