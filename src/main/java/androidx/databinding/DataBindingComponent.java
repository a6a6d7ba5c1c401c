package androidx.databinding;

/**
 * The binding adapters' component of the data-binding bindings, which the data binding compiler
 * generates; the app's bindings (e.g. DownloadItemBindingImpl) use no binding adapters, so it is
 * empty.
 */
public interface DataBindingComponent {
}
