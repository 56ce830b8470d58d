// Stand-in for the uz.mold.dialog library, which no registry serves: a button that only closes
// its dialog.
package uz.mold.dialog;

public final class DialogUtil {
    public static final Command NOOP = () -> {
    };

    private DialogUtil() {
    }
}
