// Stand-in for the Android support library's ListFragment: the framework's ListFragment does the work.
package android.support.v4.app;

/**
 * A framework fragment here, unlike the library's, which builds on the support Fragment.
 */
public class ListFragment extends android.app.ListFragment {
}
