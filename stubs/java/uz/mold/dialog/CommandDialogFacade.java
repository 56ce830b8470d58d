// Stand-in for the uz.mold.dialog library, which no registry serves: how an alert's option list
// names an item and what choosing it does.
package uz.mold.dialog;

public interface CommandDialogFacade<T> {
    CharSequence getName(T item);

    void apply(T item);
}
