// Stand-in for the uz.mold.dialog library, which no registry serves: how a popup shows an item
// (name, icon as an Integer drawable/mipmap resource id) and what choosing it does.
package uz.mold.dialog;

public interface CommandFacade<T> {
    CharSequence getName(T item);

    Object getIcon(T item);

    void apply(T item);
}
