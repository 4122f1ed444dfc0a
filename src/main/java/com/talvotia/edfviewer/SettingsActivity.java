/*
 * Shows a full-screen settings screen that loads display options, start time, screen time and
 * per-signal visibility from the shared AppState's edfData into widgets. It writes them back
 * through storeData when the user presses Back or the activity is destroyed. A spinner fills the
 * screen-time field with preset values, and the per-signal checkboxes are built at runtime in two
 * columns. storeData relies on onCreate having built cbs for the same signal count.
 */
package com.talvotia.edfviewer;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class SettingsActivity extends Activity {
	
	AppState appState;
	CheckBox cb1,cb2,cb3,cb4,cb5,cb6;
	TextView tv4; 
	EditText et1,et2;
	Spinner sp;
	CheckBox[] cbs;
	  
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN , LayoutParams.FLAG_FULLSCREEN);
		// requestWindowFeature has to run before setContentView, which is why the layout is set
		// only afterwards.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.activity_settings);
		
		 appState = AppState.getInstance();
		  
		 et1=(EditText)findViewById(R.id.editText1);
		 et2=(EditText)findViewById(R.id.editText2);
		 
		 cb1=(CheckBox)findViewById(R.id.checkBox1);
		 cb2=(CheckBox)findViewById(R.id.checkBox2);
		 cb3=(CheckBox)findViewById(R.id.checkBox3);
		 cb4=(CheckBox)findViewById(R.id.checkBox4);
		 
		 cb1.setChecked(appState.edfData.allinone);
		 cb2.setChecked(appState.edfData.drawgrid);
		 cb3.setChecked(appState.edfData.drawaxis);
		 cb4.setChecked(appState.edfData.fit);
		 
		 tv4 = (TextView)findViewById(R.id.textView4);
		 
		 sp =  (Spinner)findViewById(R.id.spinner1);
		// The first entry "..." is a do-nothing choice: the listener ignores it, so the spinner's
		// starting position leaves the loaded screen time in et2.
		List<String> splist = new  ArrayList<String>();
		 splist.add("...");
		 splist.add("0.1");
		 splist.add("0.2");
		 splist.add("0.5");
		 splist.add("1");
		 splist.add("2");
		 splist.add("5");
		 splist.add("10");
		 splist.add("60");
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, splist);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp.setAdapter(dataAdapter);
		sp.setOnItemSelectedListener(new OnItemSelectedListener() {
		    @Override
		    public void onItemSelected(AdapterView<?> parent, View view,	int pos, long id) {
		    	// Picking a preset such as "0.5" only fills the text field; the value reaches
		    	// edfData.screenTime when storeData parses et2.
		    	if (!parent.getItemAtPosition(pos).toString().equals("...") ) et2.setText(parent.getItemAtPosition(pos).toString());
		    }

		    @Override
		    public void onNothingSelected(AdapterView<?> parent) {
		    }

		});
		 
		 
		 // Concatenating with "" turns the float into text, so a start time of 0 shows as "0.0".
		 et1.setText(""+appState.edfData.startTime);
		 et2.setText(""+appState.edfData.screenTime);
		
		 LinearLayout ll = (LinearLayout) findViewById(R.id.linearLayout1);

		 LinearLayout llh = new LinearLayout(this); 
		 llh.setOrientation(LinearLayout.HORIZONTAL);
		 ll.addView(llh);
		 
		 LinearLayout llv1 = new LinearLayout(this); 
		 llv1.setOrientation(LinearLayout.VERTICAL);
		 llh.addView(llv1);

		 LinearLayout llv2 = new LinearLayout(this); 
		 llv2.setOrientation(LinearLayout.VERTICAL);
		 llh.addView(llv2);

		 // With a single signal this array stays full of nulls, but storeData tests the same
		 // numofsignals>1 condition, so the nulls are never read.
		 cbs = new CheckBox[appState.edfData.numofsignals];
		 
		 // With fewer than two signals there is nothing to choose, so no checkboxes are built and
		 // the label tv4 is hidden.
		 if (appState.edfData.numofsignals>1) 
		 for (int i=0;i<appState.edfData.numofsignals;i++) {
		 cbs[i]=new CheckBox(this);
		 // pad the first label so both columns get a reasonable width
		 if (i==0) if (appState.edfData.sigs[i].label.length()<13) 
			 cbs[i].setText(appState.edfData.sigs[i].label+String.format("%"+(13-appState.edfData.sigs[i].label.length())+"s","") );
			 else cbs[i].setText(appState.edfData.sigs[i].label);
			else cbs[i].setText(appState.edfData.sigs[i].label);
		 cbs[i].setChecked(appState.edfData.sigs[i].visible);
		 // Even indices fill the left column and odd ones the right: signals 0, 2 and 4 go left,
		 // and 1 and 3 go right.
		 if (i % 2 ==0 ) llv1.addView(cbs[i]);  else llv2.addView(cbs[i]);
		 
		 }
		 else tv4.setVisibility(View.GONE);
		 
	}
	
	/**
	 * Runs from both onBackPressed and onDestroy, so it may run twice on leaving; the second pass
	 * writes the same widget states again.
	 */
	void storeData(){
		
		appState.edfData.allinone=cb1.isChecked();
		appState.edfData.drawgrid=cb2.isChecked();
		appState.edfData.drawaxis=cb3.isChecked();
		appState.edfData.fit=cb4.isChecked();
		if (appState.edfData.numofsignals>1) 
		for (int i=0;i<appState.edfData.numofsignals;i++) {
			appState.edfData.sigs[i].visible=cbs[i].isChecked();
		}
		
		
		
		String text1 = et1.getText().toString();
		float f=0;
		try{
		f = Float.parseFloat(text1);
		}catch(NumberFormatException nfe ){
			
		}
		
		// A failed parse leaves f at 0, so only a nonzero number or the exact text "0" changes
		// startTime: "abc" keeps the old value, "0" sets 0, and "0.0" keeps the old value.
		if (text1.equals("0") || f!=0) appState.edfData.startTime=f;

		String text2 = et2.getText().toString();
		  f=0;
		try{
		f = Float.parseFloat(text2);
		}catch(NumberFormatException nfe ){
			
		}
		
        // Unlike the start time, a zero or unparseable screen time is never stored, so the old
        // value stays.
        if( f != 0) appState.edfData.screenTime=f;
	}

	@Override
	protected void onDestroy() {
		
		// Also saves the settings when the activity ends some way other than through Back.
		storeData();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		
		storeData();
		super.onBackPressed();
	}
	

}
