// Stand-in for the data-binding runtime's binding component interface (shrunk name d). The app
// supplies no component, so it has no members.
package android.databinding;

public interface d {
}
