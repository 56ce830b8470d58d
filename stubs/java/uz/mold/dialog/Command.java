// Stand-in for the uz.mold.dialog library, which no registry serves: what a dialog button or
// option does when chosen.
package uz.mold.dialog;

public interface Command {
    void apply();
}
