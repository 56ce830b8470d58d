// Stand-in for the uz.mold.dialog library, which no registry serves: set-up at application start
// (the dialogs below need nothing from it; it keeps the Application).
package uz.mold.dialog;

import android.app.Application;

public final class DialogApi {
    static Application application;

    private DialogApi() {
    }

    public static void init(Application app) {
        application = app;
    }
}
