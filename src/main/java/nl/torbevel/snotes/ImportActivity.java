/*
 * Lets the user browse a folder for backup files, pick one and restore it with a password,
 * optionally resetting the font size of all notes first. Each folder is shown by its own instance
 * of this activity, started with a "folder" extra, so moving into or out of a folder stacks a new
 * screen. Picking a file stores it in Globals.selectedFile, and typing a password then enables the
 * save menu item. Saving blocks touch input, shows a spinner and runs the import on a background
 * thread. That thread posts the result text to a handler, which shows it, restores input and
 * closes the screen.
 */
package nl.torbevel.snotes;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Comparator;

/**
 * One screen of the restore browser for the folder passed in the "folder" extra.
 */
public class ImportActivity extends BaseActivity {
	
	
	Context context; 
	EditText				password;
	ListView				fileList;
	CheckBox                resetFonts;
	/**
	 * Entries shown in the list, in adapter order; an item click uses its id as an index into this
	 * array.
	 */
	File[] 					allFiles 				= 	null;
	TextView				restorePath,backupFileHeader;
	String					folder					=	null;
	FilelistAdapter 		mAdapter				=	null;
	/**
	 * Whether the save menu item is enabled; onPrepareOptionsMenu reads it after each
	 * invalidateOptionsMenu call.
	 */
	boolean                	enableSave				=	false;
	/**
	 * True from the start of the import thread until the handler gets its result; while it is true
	 * the back key is swallowed.
	 */
	boolean					threadIsRunning			=	false;
	private ProgressBar 	spinner;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_import);
			
			Toolbar toolbar = (Toolbar) findViewById(R.id.import_toolbar);
			setSupportActionBar(toolbar);
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
			    actionBar.setDisplayHomeAsUpEnabled(true);
			    actionBar.setDisplayShowHomeEnabled(true);
			}
			Intent myIntent = getIntent();
			Bundle b = myIntent.getExtras();
			// A missing extras bundle makes this throw, and the catch below only logs and toasts
			// the message.
			folder = b.getString("folder");
			
			password=		(EditText) findViewById(R.id.password);
			fileList=   	(ListView) findViewById(R.id.filelist);
			resetFonts=     (CheckBox) findViewById(R.id.resetFonts);
			restorePath= (TextView) findViewById(R.id.restorePath);
			backupFileHeader= (TextView) findViewById(R.id.backupFileHeader);

			resetFonts.setOnCheckedChangeListener(resetFontListener);
			
	   		spinner = (ProgressBar)findViewById(R.id.progressBar1);
	   		
	   		fileList.setOnItemClickListener(itemListener);
	   		fileList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	   		fileList.requestFocus();  
	   		
	   		restorePath.setText(folder);
	   		enableSave = false;
	   		invalidateOptionsMenu();
	   		// Each new instance, including one opened for a subfolder, starts with no file picked
	   		// and no font reset requested.
	   		Globals.selectedFile=null;
	   		Globals.resetFont = false;
	   		
	   		context = getApplicationContext();
	   		reFindFiles();
	   	}
		catch (Exception t) {
			Log.e("activity_import", t.getMessage());
			Toast toast = Toast.makeText(context, t.getMessage(), Toast.LENGTH_LONG);
			toast.show();
		} 
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_options_password, menu);
        return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The icon alpha is set as well as the enabled state, because a disabled item may keep its
		// full-colour icon: 255 is opaque and 70 dims it.
		if (enableSave) {
			MenuItem item = menu.findItem(R.id.menuSave);
			item.setEnabled(true);
		
			item.getIcon().setAlpha(255);
		}
		else {
			MenuItem item = menu.findItem(R.id.menuSave);
			item.setEnabled(false);
		
			item.getIcon().setAlpha(70);
		}
		return true;

	}

	@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			switch (item.getItemId()) {
			case R.id.menuSave: {
				importNow();
				return true;
			}
			// Up navigation cancels the restore: it clears the typed password and tells the user
			// no restore was made.
			case android.R.id.home: {
				password.setText("");
				Toast toast = Toast.makeText(context, context.getString(R.string.noRestoreMade), Toast.LENGTH_SHORT);
				toast.show();
				onBackPressed();
				return true;
			}
			
			default:
				return super.onOptionsItemSelected(item);
	   	}
	}
	/**
	 * Checking the box opens a font dialog, and only its OK button sets Globals.resetFont;
	 * cancelling leaves the box checked but resetFont unchanged. Unchecking always clears the
	 * flag.
	 */
	public CompoundButton.OnCheckedChangeListener resetFontListener=new CompoundButton.OnCheckedChangeListener() {

		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			if (isChecked) {
				 final Dialog dialog = new Dialog(ImportActivity.this);
			        dialog.setContentView(R.layout.activity_font);
			        dialog.setTitle(context.getString(R.string.selectAllFont));
			        final EditText loremIpsum=(EditText)dialog.findViewById(R.id.loremIpsum);
			 		final RadioGroup typeFaces =(RadioGroup)dialog.findViewById(R.id.typefaces);
			 		final SeekBar fontSize=(SeekBar)dialog.findViewById(R.id.fontSize);
			 		final TextView fontValue=(TextView)dialog.findViewById(R.id.fontValue);
			 		Button okButton = (Button)dialog.findViewById(R.id.buttonOK);
			 		Button cancelButton = (Button)dialog.findViewById(R.id.buttonCancel);
			 	    // The seek bar runs from 0 to 45 and starts at the current Globals.fontSize;
			 	    // each move resizes the sample text in sp and updates the number shown.
			 	    fontSize.setMax(45);
			 	    
		 		    loremIpsum.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.fontSize);
			 	    
			 	    fontSize.setProgress(Globals.fontSize);
			 	    
			 	    fontValue.setText(Integer.toString(Globals.fontSize));
			 	    	
			 	    // The typeface choice in the shared font layout does not apply here, so it is
			 	    // hidden.
			 	    typeFaces.setVisibility(View.INVISIBLE);

					fontSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

						public void onStopTrackingTouch(SeekBar seekBar) {
						}

						public void onStartTrackingTouch(SeekBar seekBar) {
						}

						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						 	    loremIpsum.setTextSize(TypedValue.COMPLEX_UNIT_SP, progress);
						fontValue.setText(Integer.toString(progress));
						}
					});
					okButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							// The new size is stored and saved right away, before any restore
							// runs.
							Globals.fontSize=fontSize.getProgress();
							Globals.saveFontSize(context);
							Globals.resetFont = true;
							dialog.dismiss();
						}
					});
				
					cancelButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
				
					dialog.show();
			} 
			else {
				Globals.resetFont = false;
			}
		}
	};

	
	private AdapterView.OnItemClickListener itemListener =
		new AdapterView.OnItemClickListener() {
		  public void onItemClick(AdapterView<?> parent, View view, int position, long itemID) {
			  // For "..", the parent path is the folder cut at its last slash: "/sdcard/backups"
			  // gives "/sdcard", and "/sdcard" gives "", which becomes "/".
			  String newFolder = parent.getAdapter().getItem((int)itemID).toString();
			  if (allFiles[(int)itemID].isDirectory()) {
					Intent myIntent = new Intent(ImportActivity.this, ImportActivity.class);
					if (newFolder.equals("..")) {
						newFolder = folder.substring(0, folder.lastIndexOf("/"));
						if (newFolder.equals("")) newFolder = "/";
					}
					myIntent.putExtra("folder", newFolder);
					startActivity(myIntent);
			  }
			  else {
				  // Picking a file only records it and redraws the list; the save item becomes
				  // enabled when the password text next changes.
				  Globals.selectedFile = allFiles[(int)itemID];
				  mAdapter.refreshEvents();

			  }
		  }
	  };
	 	  
		  /**
		   * Builds the entry list for folder and attaches it to the list view, together with the
		   * password watcher that controls the save item.
		   */
		  void reFindFiles() {
			String path = folder;
			boolean granted = false;
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
		            == PackageManager.PERMISSION_GRANTED) {
				granted = true;
			}
			if (!granted) {
				// The request is asynchronous, so the listing below runs at once whatever the user
				// answers.
				ActivityCompat.requestPermissions(this, new String[]{
		            Manifest.permission.WRITE_EXTERNAL_STORAGE
		            }, 112);
			}
			File f = new File(path);
			// only directories and backup files are listed
			File[] myFiles = f.listFiles(new FilenameFilter(){ 

				@Override
				public boolean accept(File curDir, String name){
					File checkFile = new File(curDir + File.separator + name);
					boolean retval = false;
					if (checkFile.isDirectory()) retval = true;
					else if (name.toLowerCase().endsWith(Globals.ZIP_EXTENSION)) retval = true;
					else if (name.toLowerCase().endsWith(Globals.ZIP_LEGACY_EXTENSION)) retval = true;
					return retval;
				}
			});
			// listFiles returns null when the folder cannot be read; the list then holds only
			// "..", so the user can still go back up.
			if (myFiles==null) {
				allFiles = new File[1];
				allFiles[0] = new File("..");
				Toast toast = Toast.makeText(context, context.getString(R.string.accessDenied), Toast.LENGTH_LONG);
				toast.show();
			}
			else {
				
			    // Entries are sorted by name, ignoring case, so folders and backups are mixed in
			    // alphabetical order.
			    Arrays.sort(myFiles, new Comparator<File>(){
			    	public int compare(File n1, File n2){
			    		return n1.getName().compareToIgnoreCase(n2.getName());
			    	}
			    });
			    int count = 0;
			    // One extra slot is kept for the leading ".." entry, which is left out at the root
			    // "/".
			    allFiles = new File[myFiles.length+1];
				if (!path.equals("/")) {
					allFiles[count++] = new File("..");
			    }
				for (int i=0; i < myFiles.length; i++) 
					if (!myFiles[i].getName().startsWith(".")) allFiles[count++] = myFiles[i];
			}
			if (allFiles!=null) {
			 	mAdapter=new FilelistAdapter(getApplicationContext(), R.layout.importlist_item, allFiles);
			    fileList.setAdapter(mAdapter);
				password.addTextChangedListener(new TextWatcher(){
					public void afterTextChanged(Editable s) {
					    String c = s.toString();
					    // Save is enabled only while the password is not empty and a file has been
					    // picked; otherwise it is disabled again.
					    if (c.length()>0 && Globals.selectedFile!=null) {
					    	enableSave=true;
					    	invalidateOptionsMenu();
					    } else {
					    	enableSave=false;
					    	invalidateOptionsMenu();
					    }
					}


					public void beforeTextChanged(CharSequence s,
							int start, int count, int after) {
						
					}


					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
						
					}
				});
			}
			else backupFileHeader.setText(context.getString(R.string.noBackup));
	    } 


		private void importNow() 
		{
		loadExportFile();
		} 

		  void loadExportFile() { 
			  
			  // The name is split at its last dot, and the extension keeps the dot and is
			  // lower-cased: "Notes.BAK" gives "Notes" and ".bak". A name without a dot makes
			  // substring throw.
			  String file = Globals.selectedFile.getName();
			  String type = file.substring(file.lastIndexOf("."));
			  type = type.toLowerCase();
			  file = file.substring(0, file.lastIndexOf("."));
			 
			  // Touch input stays blocked and the spinner stays visible until the handler gets the
			  // result message.
			  getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
					  WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

			  spinner.setVisibility(View.VISIBLE);

			  readThread(file, type);
		  }
		  
		  
		  /**
		   * Runs the import off the UI thread; the extension chooses between FileIO.importNew and
		   * FileIO.importLegacy, and any other extension only logs an error and reports failure.
		   */
		  private void readThread(final String file, final String type) {
				new Thread(new Runnable() {
					public void run() {
						Message myMessage = new Message();
						String myData;
						boolean result = false;
						threadIsRunning = true;
						if (type.equals(Globals.ZIP_EXTENSION)) {
							result = FileIO.importNew(context, file, folder, password.getText().toString());
						}
						else if (type.equals(Globals.ZIP_LEGACY_EXTENSION)) {
							result = FileIO.importLegacy(context, file, folder, password.getText().toString());
						}
						else Log.e(Globals.LOG_TAG, "import, okListener, Invalid extension: " + type+". Internal error");
						

						if (result) {
							myData = context.getString(R.string.restoreMade) + file;
							// After a successful import, the notes are written back to the current
							// database; if that write fails, the message reports no restore, with
							// Globals.logReason.
							if (!FileIO.write(context, Globals.databaseName))
								myData = context.getString(R.string.noRestoreMade) + "\n" + file + "\n" + Globals.logReason;
							myMessage.obj = myData;
						}
						else {
							myData = context.getString(R.string.noRestoreMade) + "\n" + file + "\n" + Globals.logReason;
							myMessage.obj = myData;
						}
						handler.sendMessage(myMessage);
					}
				}).start();
			}
			
			/**
			 * Created as a field, so it is bound to the looper of the thread that builds the
			 * activity, and handleMessage runs there, where touching views is allowed.
			 */
			private Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					String result = (String)	msg.obj;
					Toast toast = Toast.makeText(context, result, Toast.LENGTH_LONG);
					toast.show();
					spinner.setVisibility(View.GONE);
					threadIsRunning = false;
					ImportActivity.this.getWindow().clearFlags(
							WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

					// The screen closes after every import, whether it worked or not.
					finish();
				}
			};

	@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
		   // Returning true consumes the back key, so the screen cannot be left while an import is
		   // running.
		   if (threadIsRunning) return true;
		   else password.setText("");
		}
		  return super.onKeyDown(keyCode, event);
	    }

	}
