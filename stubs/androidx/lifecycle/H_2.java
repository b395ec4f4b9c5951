/*
 * Stand-in for lifecycle's view-model support under its shrunk name: a is the creator that makes a
 * view model from creation extras.
 */
package androidx.lifecycle;

public final class H_2 {

    public static final ModelCreator a = new ModelCreator();

    private H_2() {
    }
}
