/*
 * Logon screen that checks the typed password, or one supplied by a fingerprint scan, by reading
 * the notes database, and then opens the note list. onCreate first fills shared Globals settings:
 * key iteration counts, theme colours and the SDK level. It starts PasswordActivity when
 * FileIO.isNew reports no notes, and it starts a fingerprint scan when the settings and the device
 * allow it. Both ways of logging on end in logonWithPassword, which picks the database name,
 * counts failed attempts and can turn the open button into a reset or close button. The
 * fingerprint helper is stopped whenever the screen is left or a password is typed.
 */
package nl.torbevel.snotes;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;

public class LogonActivity extends BaseActivity implements FingerprintCallback {
	final static String LOG_TAG = "safenotes+.LogonActvty";
	Context context;
	EditText				password, notebook;
    Button					open;
    TextView				status, hint,splash,copyHans,notebookText;
    ImageView 				fingerIcon;
    FingerprintHandler		helper 	= null;
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
      	requestWindowFeature(Window.FEATURE_LEFT_ICON);
    	setContentView(R.layout.activity_logon);
    	getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.safenotes48);

    	Log.i(LOG_TAG, "Logon Activity started");
    	
    	password= 	(EditText) findViewById(R.id.password);
    	notebook= 	(EditText) findViewById(R.id.notebook);
    	fingerIcon= (ImageView) findViewById(R.id.fingerIcon);
    	open=		(Button) findViewById(R.id.open);
    	status=		(TextView) findViewById(R.id.status);
    	hint=		(TextView) findViewById(R.id.hint);
    	splash=		(TextView) findViewById(R.id.splash);
    	notebookText=		(TextView) findViewById(R.id.textnotebook);
    	copyHans=	(TextView) findViewById(R.id.copyHans);
       
    	context = getApplicationContext();
    	Globals.context=context;
    	// These iteration counts are set on every logon screen start, so values left over from a
    	// previous session are overwritten.
    	Globals.keygenIterationsIntern=1000;  // number of key generation iterations, internal
    	Globals.keygenIterationsExtern=Globals.ITERATIONS_FREE_EXTERN;
        
        if (Globals.logonNotebooks) {
        	notebookText.setVisibility(View.VISIBLE);
        	notebook.setVisibility(View.VISIBLE);
        	Log.i(LOG_TAG, "Multiple notebooks supported");
        }
        else {
        	notebookText.setVisibility(View.GONE);
        	notebook.setVisibility(View.GONE);
        	Log.i(LOG_TAG, "Single notebook support");
        	
        }
        Globals.version = "1.4.99-FREE";
        
        TypedValue typedValue= new TypedValue();
		Resources.Theme theme= getTheme();
		theme.resolveAttribute(R.attr.theme_dependent_GREEN, typedValue, true);
		Globals.themeDependentGreen = typedValue.data;
		theme.resolveAttribute(R.attr.theme_dependent_RED, typedValue, true);
		Globals.themeDependentRed = typedValue.data;
		Globals.sdkVersion = getSdkVersion();
        
        open.setOnClickListener(openButtonListener);
        
		// Always create password to begin
        if (FileIO.isNew(context)) {
            Log.i(LOG_TAG, "New Logon, establishing password");
        	Intent myIntent = new Intent(this, PasswordActivity.class);
        	myIntent.putExtra("isNew", true);
            startActivity(myIntent);
        }
        Fingerprint fp=new Fingerprint(context);
        final String response =  fp.deviceCanUseFingerprint();
        // A device that could use a fingerprint is marked as capable even if no scan is started
        // below.
        if (response.contains(Globals.FINGERPRINT_POSSIBLE)) Globals.canUseFingerprint=true;
        // A scan runs only when fingerprint is enabled, single-notebook logon is in use and a
        // fingerprint was registered, and the device reports it ready.
        if (Globals.enableFingerprint && ! Globals.logonNotebooks && Globals.fingerprint) {
        	
        	if (response.contains(Globals.FINGERPRINT_OK)) {
        		if (Globals.enableFingerprintIcon) fingerIcon.setVisibility(View.VISIBLE);
        		Globals.canUseFingerprint=true;	

            	helper =new FingerprintHandler(context,this);
                helper.startAuth(fp.getManager(),Globals.FINGERPRINT_GETKEY);
            }
        }
	}
    
	/**
	 * Called by the fingerprint handler with the stored password; a null value is ignored and the
	 * user can still type the password.
	 */
	@Override
	public void fingerPrintOnSuccess(String password) {
		if (password != null) {
			Globals.password.setPassword(password);
			logonWithPassword(Globals.password.getLogonPassword());
		}
		
	}

	/**
	 * Any scan error turns off the saved fingerprint setting, so later starts do not try a scan
	 * until it is set up again.
	 */
	@Override
	public void fingerPrintOnError(String notOk) {
		Log.e(LOG_TAG,"Fingerprint error: "+ notOk);
		status.setText(context.getString(R.string.fingerprintError));
		Globals.saveFingerprint(this, false);
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
            password.setText("");
            if (helper != null) {
               	helper.stopAuth();
               	helper=null;
            }
        }

		return super.onKeyDown(keyCode, event);
	    }

    @Override
	protected void onRestart() {
    	// Coming back to this screen, for example after leaving the note list, clears the typed
    	// password and the messages and shows the splash views again.
    	password.setText("");
    	status.setText("");
    	hint.setText("");
    	splash.setVisibility(View.VISIBLE);
    	copyHans.setVisibility(View.VISIBLE);
       	// With no password object left in Globals, the screen closes instead of staying open.
       	if (Globals.password==null) finish();
        if (helper != null) {
           	helper.stopAuth();
           	helper=null;
        }
    	super.onRestart();
    }
    
    // A scan still running when the screen goes (rotation, leaving it) is cancelled with it.
    @Override
    protected void onDestroy() {
        if (helper != null) {
            helper.stopAuth();
            helper=null;
        }
        super.onDestroy();
    }

    private View.OnClickListener openButtonListener = new View.OnClickListener() {
    	public void onClick(View v) {
    		if (password.length() < 1) {
    			password.setError(context.getString(R.string.enterPassword));
            }
            else {
               	// The typed text goes into Globals.password, and the field is cleared before the
               	// check; a running scan is stopped so it cannot start a second logon.
               	Globals.password.setPassword(password.getText().toString());
               	password.setText("");
               	if (helper != null) {
                   	helper.stopAuth();
                   	helper=null;
               	}
        	    logonWithPassword(Globals.password.getLogonPassword());
            }
        }
    };
    
    /**
     * Set as the open button's listener only once attempts are used up and autoUnlock is 0; it
     * resets all notes through FileIO.reset.
     */
    private View.OnClickListener resetAllListener = new View.OnClickListener() {
        public void onClick(View v) {
            FileIO.reset(context);
            Toast toast = Toast.makeText(context, context.getString(R.string.notesDeleted), Toast.LENGTH_LONG);
            toast.show();
            finish();
        }
    };
    
    private View.OnClickListener closeListener = new View.OnClickListener() {
        public void onClick(View v) {
            Toast toast = Toast.makeText(context, context.getString(R.string.goodbye), Toast.LENGTH_SHORT);
            toast.show();
        	finish();
        }
    };
    
    /**
     * A filled notebook field selects the database "safenotes.<name>", and an unknown name stops
     * with an error on that field; an empty field uses the default database.
     */
    private void logonWithPassword(String pwd) {
        Globals.orientation = getResources().getConfiguration().orientation;

        if (notebook.getText().toString().length()>0) {
        	Globals.databaseName = "safenotes."+ notebook.getText().toString();
        	if (FileIO.isNew(context)) {
        		notebook.setError(context.getString(R.string.validNotebook));
        		return;
        	}
        }
        else Globals.databaseName = Globals.SAFENOTES_FREE;

        if (!FileIO.read(context, Globals.databaseName)) {
        	// Locked once attempts reach maxPasswords, except when maxPasswords is 99, which never
        	// locks. With 5 allowed and 5 used, the button becomes reset, or close when autoUnlock
        	// is not 0.
        	if ((Globals.maxPasswords - Globals.attempts <= 0 && Globals.maxPasswords != 99)) {		
        		clearAdds();
        		status.setText(context.getString(R.string.notesLocked) + ".\n" + context.getString(R.string.deleteNotes2) + ".\n");
        		if (Globals.autoUnlock == 0) {
            		hint.setText(context.getString(R.string.resetNotesWarning));
        			open.setText(context.getString(R.string.resetNotes));
        			open.setTextColor(Globals.themeDependentRed);
        			open.setOnClickListener(resetAllListener);
        		}
        		else {
            		open.setText(context.getString(R.string.closeNotes));
            		open.setTextColor(Globals.themeDependentRed);
            		open.setOnClickListener(closeListener);
        		}
            }
        	else {
        		clearAdds();
        		// Remaining tries are maxPasswords minus attempts: with 5 allowed and 4 used, 1 is
        		// left and the last-attempt text is shown.
        		String left = "(" + Integer.toString(Globals.maxPasswords - Globals.attempts) + " ";
                Log.i(LOG_TAG, "Logon error " + Globals.logReason);
        		String message = context.getString(R.string.errorLogin) + " (" + Globals.logReason + ").\n\n";
        		if (Globals.maxPasswords - Globals.attempts == 1) {
        			left = left + context.getString(R.string.oneAttemptLeft) + ").";
        			message = message + context.getString(R.string.lastAttempt);
        		}
        		else {
        			left = left + context.getString(R.string.attemptsLeft) + ").";
        			message = message + context.getString(R.string.tryAgain);
        		}
        		message = message + "\n" + left + "\n";
        		status.setText(message);
        		// The password hint is shown only from the second failed attempt on.
        		if (Globals.attempts >= 2) hint.setText(context.getString(R.string.hint) + "\r\n" + Globals.hint);
        		else hint.setText("");
            }
        	Toast toast = Toast.makeText(context, Globals.logReason, Toast.LENGTH_SHORT);
        	toast.show();
        }
        else {
        	// A successful read makes this password the logon password before the note list opens.
        	Globals.password.setThisAsLogonPassword();
        	Globals.AppType="free";
            Log.i(LOG_TAG, "Logon ok, starting notelist ");
    	    Intent myIntent = new Intent(this, NoteListActivity.class);
            startActivity(myIntent);
       }
	}
    
    private void clearAdds() {
		splash.setVisibility(View.INVISIBLE);
	    copyHans.setVisibility(View.INVISIBLE);
	}
	
    /**
     * Returns SDK_INT only when it equals a Build.VERSION_CODES constant, and 0 otherwise, for
     * example on a platform newer than the constants compiled in.
     */
    int getSdkVersion() {
		int sdkVersion=0;

		Field[] fields = Build.VERSION_CODES.class.getFields();
		
		for (Field field : fields) {
			int fieldValue = -1;

			try { 
				// The fields are static, so getInt ignores the object passed; a non-int field
				// throws, is logged, and keeps the value -1.
				fieldValue = field.getInt(new Object());
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}


			if (fieldValue == Build.VERSION.SDK_INT) {
				sdkVersion=fieldValue;
			}
		}
		return sdkVersion;
  }

}
