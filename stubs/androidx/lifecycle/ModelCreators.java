/*
 * Stand-in for lifecycle's view-model support: DEFAULT is the creator that makes a view model from
 * creation extras.
 */
package androidx.lifecycle;

public final class ModelCreators {

    public static final ModelCreator DEFAULT = new ModelCreator();

    private ModelCreators() {
    }
}
