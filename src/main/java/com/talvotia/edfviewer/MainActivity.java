/*
 * Picks a recording, parses its header and samples on a background thread into the shared
 * AppState, then opens the viewer. The file selector is started with request code 2. Its reply
 * launches the loader, which posts progress text and, on success, starts EDFActivity with request
 * code 1 from the UI thread. The loading flag blocks a second load and also acts as a cancel
 * signal checked after each data record. A static flag tells configuration changes apart from real
 * destruction.
 */
package com.talvotia.edfviewer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

public class MainActivity extends Activity {

	AppState appState;
	final String copyright="(c)2013 Jane Doe";
	private TextView tv2;
	/**
	 * Static so it survives the activity being recreated. onRetainNonConfigurationInstance sets
	 * it, and the end of the next onCreate clears it.
	 */
	private static Boolean confchanges=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.activity_main);
        
        tv2 = (TextView)findViewById(R.id.textView2);
        
        appState=AppState.getInstance();
    	appState.mainActivity=this;
        // The default path and stored options are applied only on a real start, so a recreated
        // activity keeps the chosen path and current options.
        if (!confchanges)
        {
	        appState.pathName=Environment.getExternalStorageDirectory()+File.separator+"external_sd"+File.separator;
	        loadParams();
	        appState.loading=false;
        }
        
        tv2.setText(copyright);
        confchanges=false;
    }
    
    /**
     * Only these four options are stored; drawtime and drawlabels always start from their
     * defaults.
     */
    void loadParams()
    {
        appState.edfData.drawaxis = getPreferences(Context.MODE_PRIVATE).getBoolean("drawaxis", true);
        appState.edfData.drawgrid = getPreferences(Context.MODE_PRIVATE).getBoolean("drawgrid", true);
        appState.edfData.allinone = getPreferences(Context.MODE_PRIVATE).getBoolean("allinone", false);
        appState.edfData.fit = getPreferences(Context.MODE_PRIVATE).getBoolean("fit", false);
    }

    void saveParams()
    {
    	SharedPreferences.Editor edprefs=getPreferences(Context.MODE_PRIVATE).edit();
    	edprefs.putBoolean("drawaxis",appState.edfData.drawaxis);
    	edprefs.putBoolean("drawgrid",appState.edfData.drawgrid);
    	edprefs.putBoolean("allinone",appState.edfData.allinone);
    	edprefs.putBoolean("fit",appState.edfData.fit);
    	edprefs.commit();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    public void loadFunc(View view)
    {
    	// Ignored while a load is running. The selector gets the start directory and the accepted
    	// extensions.
    	if (!appState.loading)
    	{
	    	Intent intent = new Intent(MainActivity.this, TinyFileSelector.class);
	    	intent.putExtra("pathName",appState.pathName);
	    	intent.putExtra("extensions", "edf,bdf,gdf");
	    	startActivityForResult(intent, 2);
    	}
    }
    
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent)
	{
		Log.i("Result on Main","Result: "+requestCode+" , "+resultCode);
    	// Code 1 is the viewer returning, whatever its result. This replaces the progress text.
    	if (requestCode==1)
    	{
    		tv2.setText(copyright);
    	}
		// loadEDF joins the returned directory and file name into the full path. loading is set
		// before the thread starts, so loadFunc refuses a second load at once.
		if ((requestCode == 2)&&(resultCode == RESULT_OK))
		{
			Bundle bundle = intent.getExtras();
			appState.pathName = (String)bundle.get("pathName");
			appState.fileName = (String)bundle.get("fileName");
			appState.loading=true;
		    appState.loadingThread = new Thread(new Runnable() {
				public void run() {
					// On failure the toast and text reset are posted to the UI thread. Success is
					// handled inside loadEDF.
					if (!loadEDF())
					{
						runOnUiThread(new Runnable()
						{
							public void run()
							{
								Toast.makeText(appState.mainActivity, "Failed to load file", Toast.LENGTH_SHORT).show();
								tv2.setText(copyright);
							}
						});
					}
				}      
			});  
		    appState.loadingThread.start();
		}
	}
	
	/**
	 * Runs on the UI thread, posted by the loader.
	 */
	void startEDFActivity()
	{
		appState.loading = false;
		Intent nintent = new Intent(MainActivity.this, EDFActivity.class);
    	startActivityForResult(nintent, 1);
	}
	
	/**
	 * The byte at off+i gets weight 256^i when bigendian is true, or the reverse order when false.
	 * If signed, only the most significant byte keeps its sign. Example: bytes 0x34,0x12 with
	 * bigendian true give 0x34+0x12*256=4660, and bytes 0x00,0xFF signed give -256. The sum is
	 * formed in double and cast to int at each step, so only values that fit an int come out
	 * exact.
	 */
	static int byte2int(byte [] buffer, int off,int len, boolean bigendian, boolean signed)
	{
		int v=0,nv;
		for (int i=0;i<len;++i)
		{
			if ((i==len-1)&&signed)
			{
				if (bigendian)
					nv = buffer[off+i];
				else
					nv = buffer[off+len-i-1];
			}
			else
			{
				if (bigendian)
					nv = buffer[off+i]&0xFF;
				else
					nv = buffer[off+len-i-1]&0xFF;
			}
			v=(int)(v+nv*Math.pow(256.0, i));
		}
		return v;
	}
	
	/**
	 * Stops at the first byte below 32, which includes every byte above 127 because Java bytes are
	 * signed. It then trims trailing spaces, e.g. "ABC   " yields "ABC".
	 */
	String bytes2str(byte [] buffer, int off, int len)
	{
		int i=off;
		String str ="";
		while (i<off+len)
		{
			if (buffer[i]<32) return str;
			str+=(char)buffer[i];
			++i;
		}
		// Strip trailing spaces
		if (str.length()>0)
		{
			do{
				if (str.charAt(str.length()-1)!=' ') break;
				str=str.substring(0, str.length()-1);
			}while (str.length()!=0);
		}
		return str;
	}

	/**
	 * Unlike bytes2str, this keeps trailing spaces and also stops at the end of the buffer.
	 */
	String bytes2zeroString(byte [] buffer, int off, int len)
	{
		int i=off;
		String str ="";
		while ((i-off<len) && (i<buffer.length) && (buffer[i]>=32))
		{
			str+=(char)buffer[i];
			++i;
		}
		return str;
	}
	
	private boolean loadEDF()
	{
		FileInputStream fis = null;
    	try {
    		byte [] buffer = new byte[10000];
			fis = new FileInputStream(appState.pathName+appState.fileName);
			DataInputStream dis = new DataInputStream(fis);
			int headerRead=0;
			dis.read(buffer,0,256);
			headerRead+=256;
			appState.edfData.type=0;
			int headerLength;
			float datarecduration;
			// type comes from the first bytes: 0 by default, 1 when the first byte is 0xFF, 2 when
			// it starts with 'G', and 3 when the fifth byte is also '2'.
			if ((buffer[0]&0xFF)==255) appState.edfData.type=1;
			if ((char)buffer[0]=='G')
			{
				appState.edfData.type=2;
				if ((char)buffer[4]=='2') appState.edfData.type=3;
			}
			appState.edfData.patientName=bytes2str(buffer,8,80);
			appState.edfData.recordingID=bytes2str(buffer,88,80);
			if (appState.edfData.type<3)
			{
				appState.edfData.recordingDate=bytes2str(buffer,168,8);
				appState.edfData.recordingTime=bytes2str(buffer,176,8);
			}
			else
			{
				appState.edfData.recordingDate="";
				appState.edfData.recordingTime="";
			}
			// Types 0 and 1 store these as space-padded text. Malformed text throws, and the catch
			// below turns that into a failed load.
			if (appState.edfData.type<2)
			{
				headerLength=Integer.valueOf(bytes2str(buffer,184,8));
				appState.edfData.numofsignals=Integer.valueOf(bytes2str(buffer,252,4));
				appState.numofdatarec=Integer.valueOf(bytes2str(buffer,236,8));
				datarecduration=Float.parseFloat(bytes2str(buffer,244,8));
			}
			else
			{// GDF: binary header fields
				if (appState.edfData.type==2)
					headerLength=byte2int(buffer, 184, 8, true,true);
				else
					headerLength=byte2int(buffer, 184, 2, true,false)*256;
				// This is a single signed byte, so counts of 128 or more read as negative and are
				// rejected below.
				appState.edfData.numofsignals=buffer[252];
				appState.numofdatarec=byte2int(buffer, 236, 8, true,true);
				long num=byte2int(buffer, 244, 4, true,false);
				long denum=byte2int(buffer, 248, 4, true,false);
				// The duration is a ratio of two 4-byte fields, e.g. 1 and 256 give about 0.0039
				// s.
				datarecduration=(float)num/denum;
			}
			// For example, 600 records of 0.5 s give 300 s.
			appState.edfData.totalTime=appState.numofdatarec*datarecduration;
			if (appState.edfData.numofsignals<0)
			{
				Log.e("File","Invalid number of signals");
				dis.close();
				fis.close();
				appState.loading=false;
				return false;
			}
			// Signal headers take 256 bytes each, so the buffer grows only beyond 39 signals.
			if (appState.edfData.numofsignals*256>buffer.length)
				buffer = new byte[appState.edfData.numofsignals*256];
			appState.edfData.sigs=new Signal[appState.edfData.numofsignals];
			dis.read(buffer,0,appState.edfData.numofsignals*256);
			headerRead+=appState.edfData.numofsignals*256;
			for (int i=0;i<appState.edfData.numofsignals;++i)
			{
				if (appState.edfData.type<2)
				{
					// Each field is stored as one block for all signals, so a field of signal i
					// sits at numofsignals*blockOffset+i*fieldWidth. With 2 signals, signal 1's
					// label is at 16 and its second field at 32+80=112.
					appState.edfData.sigs[i]=new Signal(bytes2str(buffer,i*16+0,16),
						bytes2str(buffer,appState.edfData.numofsignals*16+i*80,80),
			   	   		bytes2str(buffer,appState.edfData.numofsignals*96+i*8,8),
		   	   			Float.parseFloat(bytes2str(buffer,appState.edfData.numofsignals*104+i*8,8)),
	   	   				Float.parseFloat(bytes2str(buffer,appState.edfData.numofsignals*112+i*8,8)),
	   	   				Integer.valueOf(bytes2str(buffer,appState.edfData.numofsignals*120+i*8,8)),
	   	   				Integer.valueOf(bytes2str(buffer,appState.edfData.numofsignals*128+i*8,8)),
	   	   				bytes2str(buffer,appState.edfData.numofsignals*136+i*80,80),
	   	   				Integer.valueOf(bytes2str(buffer,appState.edfData.numofsignals*216+i*8,8)),
	   	   				-1);
				}
				else
				{
					// Only two text fields and two 4-byte integers are read per signal; the other
					// arguments are fixed values.
					appState.edfData.sigs[i]=new Signal(bytes2zeroString(buffer,i*16,16),
							bytes2zeroString(buffer,appState.edfData.numofsignals*16+i*80,80),
				   	   		"",
			   	   			-1,1,
		   	   				-32768,
		   	   				32767, "",
		   	   				byte2int(buffer, appState.edfData.numofsignals*216+i*4, 4,true,false),
		   	   				byte2int(buffer, appState.edfData.numofsignals*220+i*4, 4,true,false)
		   	   				);
				}
			}
			// This skips the header bytes not yet read, so reading resumes at headerLength.
			if (headerLength>headerRead)
				dis.skipBytes(headerLength-headerRead);
			// Within each record, loadData is called for every signal in index order, so sigs must
			// follow the file's signal order.
			for (int i=0;i<appState.numofdatarec;++i)
			{
				appState.loadednumofdatarec=i;
				// Progress is posted every fifth record. The runnable reads the shared counter
				// when it runs, so the shown number may be past i.
				if ((appState.loadednumofdatarec%5)==0)
				{
					runOnUiThread(new Runnable()
					{
						public void run()
						{
							appState.mainActivity.tv2.setText("Loadding ("+appState.loadednumofdatarec+"/"+appState.numofdatarec+")");
						}
					});
				}
				for (int j=0;j<appState.edfData.numofsignals;++j)
				{
					if (!appState.edfData.sigs[j].loadData(dis))
					{
						Log.e("File","received Error loading signal data");
						dis.close();
						fis.close();
						appState.loading=false;
						return false;
					}
				}
				// Loading was cancelled
				if (!appState.loading)
				{
					// loading is not reset here because the canceller already cleared it. The
					// false result makes the caller show the failure toast.
					dis.close();
					fis.close();
					return false;
				}
			}
			// A successful load opens the view at time 0 with a one-second window.
			appState.edfData.startTime=0;
			appState.edfData.screenTime=1.0f;
			dis.close();
			fis.close();
			appState.loading=false;
			runOnUiThread(new Runnable()
    		{
				public void run()
				{
					startEDFActivity();
				}
    		});
			return true;
    	} catch (Exception e) {
			// Any exception, including header parse errors, closes the file and reports failure.
			e.printStackTrace();
			try {
				if (fis!=null) fis.close();
			} catch (Exception e1) {
			}
			appState.loading=false;
			Log.e("File","Error loading data");
			return false;
		}
	}
    
	@Override
	public Object onRetainNonConfigurationInstance() {
	        // Marks the coming onDestroy and onCreate as part of a configuration change.
	        confchanges=true;
	        return true;
	}

	@Override
	public void onDestroy()
	{
		// On a real destruction the options are saved. A running load is cancelled by clearing
		// loading, then joined so the thread finishes first.
		if (!confchanges)
		{
			saveParams();
			if (appState.loading)
			{
				appState.loading=false;
				try {
					appState.loadingThread.join();
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
			}
		}
		super.onDestroy();
	}
	
}
