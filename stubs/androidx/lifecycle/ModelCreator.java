/*
 * Stand-in for lifecycle's view-model creator: DEFAULT makes a new view model for the given creation
 * extras.
 */
package androidx.lifecycle;

import viewmodel.Extras;

public final class ModelCreator {

    public static final ModelCreator DEFAULT = new ModelCreator();

    public ViewModel create(Extras extras) {
        return new ViewModel() {
        };
    }
}
