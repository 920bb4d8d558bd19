/*
 * Shows the titles of the notes in Globals.noteList and offers backup, restore and settings from
 * the toolbar menu. onCreate only binds the views, while onResume sorts the shared list and builds
 * a new adapter each time, so notes changed by another screen (such as a restore) appear when the
 * list returns. Backup asks for a password in a dialog, passes it with the notebook name and the
 * external storage root to FileIO.export, and reports the result in a toast. On failure the toast
 * uses Globals.logReason. Restore opens ImportActivity at that same root through the "folder"
 * extra.
 */
package nl.torbevel.snotes;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

/**
 * The titles of the open notebook's notes. Its menu leads to backup, restore and settings.
 */
public class NoteListActivity extends BaseActivity {

    Context context;
    ListView noteList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notelist);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        noteList = (ListView) findViewById(R.id.noteList);
        // The application context, not the activity, is what the backup dialog's click handler
        // uses for FileIO and for the toast.
        context = getApplicationContext();
    }

    /**
     * Refilled each time the list comes to the front, so a restore shows at once.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Sort first: titles are copied in list order, so the screen shows whatever order
        // Globals.sortList leaves in Globals.noteList.
        Globals.sortList();
        ArrayList<String> titles = new ArrayList<String>();
        for (Globals.Notes note : Globals.noteList) titles.add(note.title);
        // The titles list is a snapshot, so later edits to Globals.noteList show only after the
        // next onResume builds a new adapter.
        noteList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_notelist, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menuBackup:
                backup();
                return true;
            case R.id.menuRestore:
                Intent restore = new Intent(this, ImportActivity.class);
                // ImportActivity lists the folder named by this extra; it starts at the root of
                // external storage, where backup() writes.
                restore.putExtra("folder", Environment.getExternalStorageDirectory().getPath());
                startActivity(restore);
                return true;
            case R.id.menuSettings:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Asks for the backup's password, then writes <databaseName>.snb to external storage.
     */
    private void backup() {
        final EditText backupPassword = new EditText(this);
        // The password variation masks the typed text.
        backupPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        new AlertDialog.Builder(this)
                .setTitle(R.string.backupPassword)
                .setView(backupPassword)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String folder = Environment.getExternalStorageDirectory().getPath();
                        String message;
                        // The password is read only when OK is pressed. FileIO.export reports
                        // success as a boolean and leaves a failure reason in Globals.logReason.
                        // The success message rebuilds the path as folder, separator, databaseName
                        // and ZIP_EXTENSION.
                        if (FileIO.export(context, Globals.databaseName, folder, backupPassword.getText().toString(), Globals.aesLength))
                            message = context.getString(R.string.backupMade) + folder + File.separator + Globals.databaseName + Globals.ZIP_EXTENSION;
                        else
                            message = context.getString(R.string.noBackupMade) + Globals.logReason;
                        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                    }
                })
                .show();
    }
}
