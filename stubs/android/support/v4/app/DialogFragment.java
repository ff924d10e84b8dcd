// Stand-in for the android.support v4 DialogFragment (support library, not served here): the
// framework's DialogFragment shown through the support FragmentManager stand-in.
package android.support.v4.app;

public class DialogFragment extends Fragment {

    public void show(FragmentManager manager, String tag) {
        show(manager.getFrameworkManager(), tag);
    }
}
