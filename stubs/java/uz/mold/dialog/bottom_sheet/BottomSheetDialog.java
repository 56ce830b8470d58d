// Stand-in for the uz.mold.dialog library, which no registry serves: a DialogFragment that shows
// the view of onCreateContentView in a Material bottom sheet. onCreateContentView is left
// unannotated, as the subclasses override it with differing nullability.
package uz.mold.dialog.bottom_sheet;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

public abstract class BottomSheetDialog extends DialogFragment {

    public BottomSheetDialog() {
    }

    public abstract View onCreateContentView(android.app.Dialog dialog, int style);

    @Override
    public android.app.Dialog onCreateDialog(Bundle savedInstanceState) {
        com.google.android.material.bottomsheet.BottomSheetDialog dialog =
                new com.google.android.material.bottomsheet.BottomSheetDialog(requireContext(), getTheme());
        View content = onCreateContentView(dialog, STYLE_NORMAL);
        if (content != null) {
            dialog.setContentView(content);
        }
        return dialog;
    }

    /**
     * Marked @Nullable so Kotlin callers may pass activity?.supportFragmentManager (an unannotated
     * override would inherit DialogFragment's @NonNull); with no manager nothing is shown.
     */
    @Override
    public void show(@Nullable FragmentManager manager, @Nullable String tag) {
        if (manager != null) {
            super.show(manager, tag);
        }
    }
}
