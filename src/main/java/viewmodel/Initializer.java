package viewmodel;

/** Names a view-model class that a factory knows how to create. */
public class Initializer {

    public final Class<?> modelClass;

    public Initializer(Class<?> modelClass) {
        this.modelClass = modelClass;
    }
}
