package nl.torbevel.snotes;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import java.io.File;

/**
 * Lists the entries of ImportActivity.allFiles in their order. Folders end in a slash, and the
 * selected backup file (Globals.selectedFile) is checked. The trailing empty slots are not shown.
 */
public class FilelistAdapter extends ArrayAdapter<File> {

    public FilelistAdapter(Context context, int resource, File[] files) {
        super(context, resource, files);
    }

    @Override
    public int getCount() {
        int count = 0;
        while (count < super.getCount() && getItem(count) != null) count++;
        return count;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CheckedTextView view = (CheckedTextView) super.getView(position, convertView, parent);
        File file = getItem(position);
        view.setText(file.isDirectory() ? file.getName() + File.separator : file.getName());
        view.setChecked(file.equals(Globals.selectedFile));
        return view;
    }

    void refreshEvents() {
        notifyDataSetChanged();
    }
}
