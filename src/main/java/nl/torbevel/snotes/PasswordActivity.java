/*
 * Lets the user choose the password of a new notebook, with a hint, and creates the notebook on
 * save. The save menu item runs save, which checks in order that the first field is not empty,
 * that both fields match, and that strength reaches Globals.minStrength. The first failed check
 * puts an error on its field and stops. If all pass, the password and hint go into Globals, the
 * notebook is checked and written, and the activity finishes; a failed write shows
 * Globals.logReason on the first field.
 */
package nl.torbevel.snotes;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

/**
 * Sets a new password: typed twice, with a hint. Saving creates the empty encrypted notebook.
 */
public class PasswordActivity extends BaseActivity {

    static final String LOG_TAG = "safenotes+.PasswordActvty";

    Context context;
    EditText password1;
    EditText password2;
    EditText hint;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getString(R.string.title_activity_password));
        setSupportActionBar(toolbar);

        password1 = (EditText) findViewById(R.id.password1);
        password2 = (EditText) findViewById(R.id.password2);
        hint = (EditText) findViewById(R.id.passwordHint);
        context = getApplicationContext();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_options_password, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menuSave) {
            save();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * An empty or unequal pair, or one weaker than Globals.minStrength, is refused on its field.
     */
    private void save() {
        String newPassword = password1.getText().toString();
        if (newPassword.length() < 1) {
            password1.setError(context.getString(R.string.enterPassword));
            return;
        }
        if (!newPassword.equals(password2.getText().toString())) {
            password2.setError(context.getString(R.string.passwordsDiffer));
            return;
        }
        if (strength(newPassword) < Globals.minStrength) {
            password1.setError(context.getString(R.string.passwordTooWeak));
            return;
        }
        // FileIO.check and FileIO.write are not given the password, so it is stored in
        // Globals.password before either runs.
        Globals.password.setPassword(newPassword);
        Globals.setHint(hint.getText().toString());
        // Short-circuit order: write runs only if check succeeded, and either failure leaves its
        // reason in Globals.logReason.
        if (!FileIO.check(context, Globals.aesLength) || !FileIO.write(context, Globals.databaseName)) {
            Log.e(LOG_TAG, "New notebook not written: " + Globals.logReason);
            password1.setError(Globals.logReason);
            return;
        }
        Log.i(LOG_TAG, "New notebook written");
        // Finishing returns to the screen that started this one; a test treats isFinishing as
        // proof that the notebook was written.
        finish();
    }

    /**
     * Globals.VERY_WEAK below 6 characters. Else one step for each kind of character beyond the
     * first (lower case, upper case, digit, other) and one for 10 characters or more, up to
     * Globals.VERY_STRONG.
     */
    static int strength(String password) {
        // Any length below 6 is rated very weak, whatever the characters.
        if (password.length() < 6) return Globals.VERY_WEAK;
        int kinds = 0;
        // Each pattern matches if the password has at least one character of that kind. Every
        // character falls into one of the four kinds, so kinds is at least 1 here.
        for (String kind : new String[]{".*[a-z].*", ".*[A-Z].*", ".*[0-9].*", ".*[^a-zA-Z0-9].*"})
            if (password.matches(kind)) kinds++;
        // Example: "secret12" has lower case and digits, so 2 kinds, and 8 characters, giving 2 -
        // 1 + 0 = 1. "Secret12!x" has 4 kinds and 10 characters, giving 3 + 1 = 4 before the cap.
        // The lowest result is 0.
        int strength = kinds - 1 + (password.length() >= 10 ? 1 : 0);
        return Math.min(strength, Globals.VERY_STRONG);
    }
}
