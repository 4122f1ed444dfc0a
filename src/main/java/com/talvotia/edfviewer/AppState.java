/*
 * Lazily created holder shared by all activities. The loader fills edfData and the record counters
 * on a background thread, the viewer reads them and writes width and height, and loading links the
 * two for cancellation.
 */
package com.talvotia.edfviewer;

public class AppState {

	static AppState appState=null;
	Thread loadingThread;
	
	MainActivity mainActivity;
	public String pathName;
	public String fileName;
	int numofdatarec;
	int loadednumofdatarec;
	int width,height;
	public EDFData edfData = new EDFData();
	 
	/**
	 * Volatile because the loader thread polls it while the UI thread may clear it.
	 */
	volatile boolean loading = false;
	
	AppState()
	{
	}
	
	public static AppState getInstance()
	{
		if (appState==null)
		{
			appState = new AppState();
		}
		return appState;
	}

	class EDFData
	{
		public int numofsignals;
		public byte type;
		public float totalTime;
		public float startTime;
		public float screenTime;
		public Signal [] sigs;
		public String patientName=new String();
		public String recordingID=new String();
		public String recordingDate=new String();
		public String recordingTime=new String();
		public boolean drawaxis=true;
		public boolean drawgrid=true;
		public boolean drawtime=true;
		public boolean drawlabels=true;
		public boolean allinone=false;
		public boolean fit=false;
	}

}
