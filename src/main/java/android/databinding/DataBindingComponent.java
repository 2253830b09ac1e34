// Generated for this app as the data-binding compiler does: the binding component interface. The
// app's layouts use no binding adapters that need an instance, so it has no members.
package android.databinding;

/**
 * Passed by DataBinderMapper.getDataBinder straight to the generated binding's bind method,
 * together with the view.
 */
public interface DataBindingComponent {
}
