// Stand-in for the uz.mold.dialog library, which no registry serves: builders for alerts
// (AppCompat AlertDialog), popups (PopupMenu at an anchor), bottom sheets (Material
// BottomSheetDialog) and a date field that opens a DatePickerDialog. Texts are resource ids or
// CharSequences; layouts are built in code.
package uz.mold.dialog;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Each builder gathers texts and commands, and show() turns them into a platform dialog, reading
 * Integer texts as string resources through text(). The alert and bottom-sheet show() do nothing
 * for a null or finishing activity. Option lists keep names and actions at matching indexes, so a
 * chosen index runs its own item.
 */
public final class Dialog {

    private Dialog() {
    }

    public static AlertBuilder alert() {
        return new AlertBuilder();
    }

    public static PopupBuilder popup() {
        return new PopupBuilder();
    }

    public static <T> void popup(View anchor, List<T> items, CommandFacade<T> facade) {
        popup().option(items, facade).show(anchor);
    }

    public static BottomSheetBuilder bottomSheet() {
        return new BottomSheetBuilder();
    }

    /** Makes the field open a date picker when tapped; the chosen date is written as dd.MM.yyyy. */
    public static void makeDatePicker(EditText field) {
        if (field == null) {
            return;
        }
        field.setFocusable(false);
        field.setOnClickListener(v -> {
            Calendar c = Calendar.getInstance();
            String[] parts = field.getText().toString().trim().split("[./]");
            if (parts.length == 3) {
                try {
                    c.set(Integer.parseInt(parts[2]), Integer.parseInt(parts[1]) - 1, Integer.parseInt(parts[0]));
                } catch (NumberFormatException ignored) {
                    // not a date yet: start from today
                }
            }
            new DatePickerDialog(field.getContext(), (picker, year, month, day) ->
                    field.setText(String.format(Locale.US, "%02d.%02d.%04d", day, month + 1, year)),
                    c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
        });
    }

    static CharSequence text(Context context, Object text) {
        return text instanceof Integer ? context.getText((Integer) text) : (CharSequence) text;
    }

    static int dp(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static class AlertBuilder {
        private Object title;
        private Object message;
        private Object positiveText;
        private Object negativeText;
        private Object neutralText;
        private Command positive;
        private Command negative;
        private Command neutral;
        private final List<CharSequence> optionNames = new ArrayList<>();
        private final List<Runnable> optionActions = new ArrayList<>();

        public AlertBuilder title(int title) {
            this.title = title;
            return this;
        }

        public AlertBuilder title(CharSequence title) {
            this.title = title;
            return this;
        }

        public AlertBuilder message(int message) {
            this.message = message;
            return this;
        }

        public AlertBuilder message(CharSequence message) {
            this.message = message;
            return this;
        }

        public AlertBuilder positive(int text, Command command) {
            positiveText = text;
            positive = command;
            return this;
        }

        public AlertBuilder positive(CharSequence text, Command command) {
            positiveText = text;
            positive = command;
            return this;
        }

        public AlertBuilder negative(int text, Command command) {
            negativeText = text;
            negative = command;
            return this;
        }

        public AlertBuilder neutral(int text, Command command) {
            neutralText = text;
            neutral = command;
            return this;
        }

        public <T> AlertBuilder option(List<T> items, CommandDialogFacade<T> facade) {
            for (T item : items) {
                optionNames.add(facade.getName(item));
                optionActions.add(() -> facade.apply(item));
            }
            return this;
        }

        public void show(Activity activity) {
            if (activity == null || activity.isFinishing()) {
                return;
            }
            androidx.appcompat.app.AlertDialog.Builder b = new androidx.appcompat.app.AlertDialog.Builder(activity);
            if (title != null) {
                b.setTitle(text(activity, title));
            }
            if (message != null) {
                b.setMessage(text(activity, message));
            }
            if (!optionNames.isEmpty()) {
                b.setItems(optionNames.toArray(new CharSequence[0]), (d, which) -> optionActions.get(which).run());
            }
            if (positive != null) {
                b.setPositiveButton(text(activity, positiveText), (d, which) -> positive.apply());
            }
            if (negative != null) {
                b.setNegativeButton(text(activity, negativeText), (d, which) -> negative.apply());
            }
            if (neutral != null) {
                b.setNeutralButton(text(activity, neutralText), (d, which) -> neutral.apply());
            }
            b.show();
        }
    }

    public static class PopupBuilder {
        private final List<CharSequence> names = new ArrayList<>();
        private final List<Runnable> actions = new ArrayList<>();

        public <T> PopupBuilder option(List<T> items, CommandFacade<T> facade) {
            for (T item : items) {
                names.add(facade.getName(item));
                actions.add(() -> facade.apply(item));
            }
            return this;
        }

        /** Shows the items' names in a PopupMenu at the anchor; icons are not shown. */
        public void show(View anchor) {
            PopupMenu menu = new PopupMenu(anchor.getContext(), anchor);
            for (int i = 0; i < names.size(); i++) {
                menu.getMenu().add(0, i, i, names.get(i));
            }
            menu.setOnMenuItemClickListener(item -> {
                actions.get(item.getItemId()).run();
                return true;
            });
            menu.show();
        }
    }

    public static class BottomSheetBuilder {
        private Object title;
        private View contentView;
        private final List<CharSequence> optionNames = new ArrayList<>();
        private final List<Command> optionCommands = new ArrayList<>();

        public BottomSheetBuilder title(int title) {
            this.title = title;
            return this;
        }

        public BottomSheetBuilder title(CharSequence title) {
            this.title = title;
            return this;
        }

        public BottomSheetBuilder option(CharSequence name, Command command) {
            optionNames.add(name);
            optionCommands.add(command);
            return this;
        }

        public BottomSheetBuilder contentView(View view) {
            contentView = view;
            return this;
        }

        /** Shows the content view, or else the title and one row per option (a tap runs it and closes). */
        public void show(Activity activity) {
            if (activity == null || activity.isFinishing()) {
                return;
            }
            BottomSheetDialog dialog = new BottomSheetDialog(activity);
            View content = contentView;
            if (content == null) {
                int pad = dp(activity, 16);
                LinearLayout list = new LinearLayout(activity);
                list.setOrientation(LinearLayout.VERTICAL);
                if (title != null) {
                    TextView tv = new TextView(activity);
                    tv.setText(text(activity, title));
                    tv.setTextSize(18);
                    tv.setTypeface(Typeface.DEFAULT_BOLD);
                    tv.setPadding(pad, pad, pad, pad);
                    list.addView(tv);
                }
                for (int i = 0; i < optionNames.size(); i++) {
                    Command command = optionCommands.get(i);
                    TextView row = new TextView(activity);
                    row.setText(optionNames.get(i));
                    row.setTextSize(16);
                    row.setPadding(pad, pad, pad, pad);
                    row.setOnClickListener(v -> {
                        dialog.dismiss();
                        command.apply();
                    });
                    list.addView(row);
                }
                ScrollView scroll = new ScrollView(activity);
                scroll.addView(list);
                content = scroll;
            } else if (content.getParent() instanceof ViewGroup) {
                ((ViewGroup) content.getParent()).removeView(content);
            }
            dialog.setContentView(content);
            dialog.show();
        }
    }
}
