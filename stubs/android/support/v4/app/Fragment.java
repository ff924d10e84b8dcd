// Stand-in for the android.support v4 Fragment (support library, not served here): hands on to the
// framework's fragment. It extends the framework DialogFragment so that the support DialogFragment
// below can be a support Fragment too; added to a container it behaves as a plain fragment.
package android.support.v4.app;

public class Fragment extends android.app.DialogFragment {
}
