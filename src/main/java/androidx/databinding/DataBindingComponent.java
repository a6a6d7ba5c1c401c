package androidx.databinding;

/**
 * The binding component of the data bindings (ViewDataBinding's constructor names it). The data
 * binding compiler writes it from the app's instance binding adapters; this app has none, so it
 * is empty.
 */
public interface DataBindingComponent {
}
