package viewmodel;

/** Extra values handed to a view-model factory when it creates a view model. */
public class Extras {
}
