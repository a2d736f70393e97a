package androidx.databinding;

/**
 * Stands in for the interface that the data-binding compiler generates in an app: it would list the app's
 * instance binding adapters, and the app has none.
 */
public interface DataBindingComponent {
}
