/*
 * Browses directories and returns a chosen file to the caller through setResult, with "pathName"
 * (ending in "/") and "fileName". It reads the starting path, an optional comma-separated
 * "extensions" filter and an optional "fileName" from the launching intent; a fileName also
 * enables the save row. All browsing state lives in the static TState, so when the activity is
 * recreated after a configuration change, onCreate skips the extras and keeps the current
 * directory. Tapping a " [ ]" entry changes directory; tapping a file or the save button returns
 * the result.
 */
package com.talvotia.edfviewer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TinyFileSelector extends Activity {
	
	ListView listView1;
	TextView tv2;
	EditText et1;
	Button bt1;
	TextView tv3;
	
	/**
	 * Set true by onRetainNonConfigurationInstance just before recreation, and cleared at the end
	 * of each onCreate.
	 */
	private static Boolean confchanges = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN , LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_tiny_file_selector);
		
		et1=(EditText)findViewById(R.id.editText1);
		bt1=(Button)findViewById(R.id.button1);
		tv3=(TextView)findViewById(R.id.textView3);
		
		// On a fresh start, the launching intent must carry extras containing pathName.
		if (!confchanges)
		{
		Bundle bundle = getIntent().getExtras();
		TState.get().pathName = (String) bundle.get("pathName");

		// remove final "/" if existing
		if (!TState.get().pathName.equals(""))
		if (TState.get().pathName.substring(TState.get().pathName.length()-1, TState.get().pathName.length()).equals("/"))
		{
			// "/sdcard/" becomes "/sdcard". An empty path stays empty, and makeList treats it as
			// the root.
			TState.get().pathName = TState.get().pathName.substring(0, TState.get().pathName.length()-1);
		}

		// get extensions list
		if (bundle.get("extensions") != null) {
			TState.get().extensions = (String) bundle.get("extensions");
			// Lowercased so that it matches the lowercased file extension in checkExtensions.
			TState.get().extensions = TState.get().extensions.toLowerCase();
		}
		else {
			TState.get().extensions = "*";
		}

		//get hasSave
		if (bundle.get("fileName") != null) {
			TState.get().fileName = (String) bundle.get("fileName");
			TState.get().fileName=TState.get().fileName.toLowerCase();
			TState.get().hasSave=true;
			et1.setText(TState.get().fileName);
		}
		else
			TState.get().hasSave=false; 
		}
		
		// Without a file name there is nothing to save, so the name field, button and tv3 are
		// hidden.
		if (TState.get().hasSave==false) {et1.setVisibility(View.GONE);bt1.setVisibility(View.GONE);tv3.setVisibility(View.GONE);}
		else 
		bt1.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View arg0) {
					Intent intent = new Intent();
					intent.putExtra("pathName", TState.get().pathName + "/");
					intent.putExtra("fileName", et1.getText().toString());
					// The returned path gets its trailing "/" back.
					setResult(RESULT_OK, intent);
					finish();					
			}
		});

		listView1 = (ListView) findViewById(R.id.listView1);
		listView1.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick (AdapterView<?> parent, View view, int position, long id) {
				listItemSelected(parent.getItemAtPosition(position).toString());
			}
		});

		tv2 = (TextView) findViewById(R.id.textView2);

		makeList();
		confchanges = false;
		
	}
	
	void listItemSelected(String item) {
		// makeList marks directories with the " [ ]" prefix, and the length check requires a name
		// after it. ".." trims the last segment: "/sdcard/edf" becomes "/sdcard", and "/sdcard"
		// becomes "", the root.
		if (item.length() > 4 && item.substring(0, 4).equals(" [ ]")) {
			if (item.substring(4).equals(".."))
				TState.get().pathName = TState.get().pathName.substring(0,
						TState.get().pathName.lastIndexOf("/"));
			else
				TState.get().pathName += File.separator
						+ item.substring(4);
			makeList();
		} else {
			Intent intent = new Intent();
			intent.putExtra("pathName", TState.get().pathName + "/");
			intent.putExtra("fileName", item);
			setResult(RESULT_OK, intent);
			finish();
		}
	}
	
	/**
	 * Inserts the item before the first entry that is greater, ignoring case, so equal items go
	 * after: inserting "b" into ["a","C"] gives ["a","b","C"]. Directory entries start with a
	 * space, so they sort before file names that begin with letters or digits.
	 */
	void addListSorted(List<String> list, String item )
	{
		for (int i = 0; i < list.size(); i++) 
		{
			String lst = list.get(i);
			
			if (lst.toUpperCase().compareTo (item.toUpperCase()) > 0)
			{
				list.add(i, item);
				return;
			}
		}
		list.add(item);
	}
	
	/**
	 * The extension is the text after the last dot, or the whole name if there is no dot. For
	 * "edf,bdf", the name "a.BDF" gives "bdf", and ",edf,bdf" ends with ",bdf", so it matches. The
	 * three tests cover the last, first and middle positions in the list.
	 */
	boolean checkExtensions(String pathName, String extensions) {
		if (extensions.equals ("*")) return true;
		
		String ext = pathName.substring(pathName.lastIndexOf(".") + 1, pathName.length()).toLowerCase();
		
		if (("," + extensions).endsWith("," + ext) ||	(extensions + ",").startsWith(ext + ","))	return true;
		
		if (extensions.indexOf("," + ext + ",") != -1) return true;

		return false;
	}

	void makeList() {
		List<String> fileList = new ArrayList<String>();
		
		tv2.setText(TState.get().pathName + "/");
		
		File path;
		// An empty path stands for the filesystem root.
		if (TState.get().pathName.equals(""))
			path = new File("/");
		else
			path = new File(TState.get().pathName);
		
		// listFiles returns null when the path is not a readable directory; the list then holds
		// only "..".
		File[] files = path.listFiles();
		fileList.clear();
		
		// The root gets no ".." entry, so the user cannot go up past it.
		if (!TState.get().pathName.equals(""))
			fileList.add(" [ ]" + "..");
		
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					// skip hidden entries
					if (file.getName().charAt(0) != '.')
						addListSorted(fileList, " [ ]" + file.getName());
				} else {
					// Hidden files are skipped first, and then filtered by extension.
					if (file.getName().charAt(0) != '.')
					if (checkExtensions(file.getName(), TState.get().extensions))
						addListSorted(fileList, file.getName());
				}
			}
		}
		ArrayAdapter<String> directoryList = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, fileList);
		listView1.setAdapter(directoryList);
	}
	
	/**
	 * A lazily created static instance that outlives each activity, so the current directory
	 * survives recreation.
	 */
	static class TState {
		public String pathName;
		public String extensions;
		public String fileName;
		public Boolean hasSave;
		
		private static TState tstate = null;
		
		public static TState get() {
			if (tstate == null) {
				tstate = new TState();
			}
			return tstate;
		}
	}
	
	/**
	 * Only the flag matters here; the returned value is not read back in this class.
	 */
	public Object onRetainNonConfigurationInstance() {
		confchanges = true;
		return true;
	}
}
