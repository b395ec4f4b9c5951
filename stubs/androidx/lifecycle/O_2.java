/*
 * Stand-in for lifecycle's view-model factory under its shrunk name: p creates the view model of a
 * class from the creation extras.
 */
package androidx.lifecycle;

import viewmodel.Extras;

public interface O_2 {

    M_2 p(Class cls, Extras extras);
}
