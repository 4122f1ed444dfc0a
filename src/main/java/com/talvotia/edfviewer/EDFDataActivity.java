/*
 * Shows the header of the loaded recording as one text block built from the shared AppState. It
 * covers the file name, the patient and recording fields, the total duration and each signal's own
 * description.
 */
package com.talvotia.edfviewer;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

public class EDFDataActivity extends Activity {

	private TextView tv;
	AppState appState;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.activity_edfdata);
		appState = AppState.getInstance();
		tv = (TextView)findViewById(R.id.textView2);
		String str="File:"+appState.fileName+"\n";
		str+="Patient name:"+appState.edfData.patientName+"\n";
		str+="Recording ID:"+appState.edfData.recordingID;
		// The date and time lines are left out when empty, which is how the loader leaves them for
		// type 3 files.
		if(!appState.edfData.recordingDate.equals(""))
			str+="\nRecording Date:"+appState.edfData.recordingDate;
		if(!appState.edfData.recordingTime.equals(""))
			str+="\nRecording Time:"+appState.edfData.recordingTime;
		// Duration is truncated to whole seconds and printed as unpadded h:m:s, e.g. 3725 s gives
		// 1:2:5.
		int t = (int)appState.edfData.totalTime;
		str+="\nTotal time: "+(t/3600)+":"+((t%3600)/60)+":"+(t%60);
		str+="\nNum of signals:"+appState.edfData.numofsignals+"\n";
		for (int i=0;i<appState.edfData.numofsignals;++i)
		{
			str+=appState.edfData.sigs[i].toString();
		}
		tv.setText(str);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

}
