/*
 * Stand-in for lifecycle's view-model factory in the form that takes creation extras (lifecycle 2.5 and
 * later, which the activity library used here predates): create makes the view model of a class from
 * the creation extras.
 */
package androidx.lifecycle;

import viewmodel.Extras;

public interface ViewModelFactory {

    ViewModel create(Class modelClass, Extras extras);
}
