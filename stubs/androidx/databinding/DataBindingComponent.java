/*
 * Stand-in for the data-binding runtime's DataBindingComponent (normally generated into the app
 * by the data-binding compiler; androidx.databinding:databinding-runtime is not served by Maven
 * Central). The app's layouts use no binding adapters, so it declares nothing.
 */
package androidx.databinding;

public interface DataBindingComponent {
}
