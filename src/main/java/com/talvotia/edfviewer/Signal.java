/*
 * Holds one channel's header values and its samples as 16-bit shorts, appended by loadData from a
 * stream whose sample width depends on edfData.type and datatype. While loading, it tracks the
 * smallest and largest stored value. When the fit option is on, those replace the header's digital
 * range, and the physical range is extrapolated linearly to match. draw maps the samples in the
 * startTime to startTime+screenTime window onto the canvas width and the starty..endy band, with
 * an optional grid and zero axis.
 */
package com.talvotia.edfviewer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class Signal {

	/**
	 * The constructor reads edfData.type through this, so edfData must be set up before any Signal
	 * is created.
	 */
	AppState appState = AppState.getInstance();
		
	public Signal(String label, String transducertype, String phdimension,
			float phmin, float phmax, int digmin, int digmax,
			String prefiltering, int samplesperrecord,int datatype) {
		super();
		this.label = label;
		this.transducertype = transducertype;
		this.phdimension = phdimension;
		this.phmin = phmin;
		this.phmax = phmax;
		this.digmin = digmin;
		this.digmax = digmax;
		// Type 1 samples are cut to their top 16 bits in loadData, so the digital limits are
		// scaled down by the same factor of 256.
		if (appState.edfData.type==1) {
			this.digmin = digmin/256;
			this.digmax = digmax/256;
			}
		this.prefiltering = prefiltering;
		this.samplesperrecord = samplesperrecord;
		
		readmax=0;
		readmin=0;
		
		this.datatype=datatype;
		
		data = new ArrayList<Short>();
		visible=true;
		Log.i("***","Signal "+label+" phmin/max "+phmin+"/"+phmax+"dig min/max "+digmin+"/"+digmax+" sampl/rec "+samplesperrecord+" datatype "+datatype);
	}
	
	/**
	 * Uses the linear map phys = phmin + (d - digmin)*(phmax-phmin)/(digmax-digmin) at d =
	 * readmin; for -100..100 over -32768..32767 with readmin 0, this gives about 0.
	 */
	float getpmin(){
		if (!getfit()) return phmin;
		else return phmin+(readmin-digmin)*((phmax-phmin)/(digmax-digmin));
	}
	
	/**
	 * Applies the same mapping measured from the top end, at d = readmax.
	 */
	float getpmax(){
		if (!getfit()) return phmax;
		else return phmax+(readmax-digmax)*((phmax-phmin)/(digmax-digmin));
	}
	
	int getdmin(){
		if (getfit()) return readmin;
		else return digmin;
	}
	
	int getdmax(){
		if (getfit()) return readmax;
		else return digmax;
	}
	
	/**
	 * Fit is refused for constant data, because readmax-readmin would then be zero and draw
	 * divides by getdmax()-getdmin().
	 */
	boolean getfit(){
		if (readmin==readmax) return false; //if data is constant
		return appState.edfData.fit;
	}
	
	String label;
	String transducertype; 
	String phdimension;
	float phmin;
	float phmax;
	int digmin;
	int digmax;
	String prefiltering;
	int samplesperrecord;	
	
	
	int datatype;
	
	
	/**
	 * The smallest and largest stored sample values, seeded from the signal's first sample in
	 * loadData.
	 */
	int readmin;
	int readmax;
	
	boolean visible;
	List<Short> data;

	@Override
	public String toString() {
		String s = "----------\n"+label;
		
		if (transducertype.length() != 0) s +="\n"+"Transducer type:" + transducertype;
		if (!phdimension.equals("")) s +="\n"+"Min:" + new DecimalFormat("#.##").format(getpmin()) + " " +  phdimension + " , Max:" + new DecimalFormat("#.##").format(getpmax()) + " " +  phdimension ; 
		
		
		if (prefiltering.length() != 0) s +="\n"+"Prefiltering:" + prefiltering;
		// Uses the total stored samples over the whole duration, so 25600 samples over 100 s gives
		// 256.
		s +="\n"+"Samples per sec: " + data.size() / AppState.getInstance().edfData.totalTime;
		return s + "\n";
		
	}

	/**
	 * Appends one record's samples, samplesperrecord of them. It returns false on a short read or
	 * an IOException, and samples already added stay in data.
	 */
	boolean loadData(DataInputStream dis) {
		byte[] buf = new byte[8];

		// Both tables are indexed by datatype: sizes 1, 2, 4 or 8 bytes. The endian flag
		// alternates and is passed as the last byte2int argument.
		int[] datasize = {1,1,1,2,2,4,4,8,8};
		boolean[] dataendian= {false,true,false,true,false,true,false,true,false};
		
		for (int i=0;i<samplesperrecord;i++) try {
			
			if (appState.edfData.type==0) {
				if (dis.read(buf, 0, 2)!=2) return false;
			}
			else if (appState.edfData.type==1) {
				if (dis.read(buf, 0, 3)!=3) return false;
			} else {
				if (dis.read(buf, 0, datasize[datatype])!=datasize[datatype]) return false;
			}
			
			
			int value = 0;
			if (appState.edfData.type==0) {
				value = (short) MainActivity.byte2int(buf, 0, 2, true, true);
				
			}
			else if (appState.edfData.type==1) {
				// Integer division by 256 drops the low byte, so 0x123456 becomes 0x1234 and fits
				// a short.
				value = (short) (MainActivity.byte2int(buf, 0, 3, true, true)/256);
			} else {
				value = MainActivity.byte2int(buf, 0, datasize[datatype], true, dataendian[datatype]);
				// 4- and 8-byte samples keep their top 16 bits, as 3-byte ones do.
				if (datasize[datatype]>=4) value = MainActivity.byte2int(buf, datasize[datatype]-2, 2, true, dataendian[datatype]);
			}
			// data persists across calls, so only the signal's very first sample seeds both
			// limits.
			if (data.size() == 0) readmax=readmin=value; else
			{
				if (readmin > value) readmin=value;
				if (readmax < value) readmax = value;
			}
			
			data.add((short) value);
			
		} catch (IOException e) {
			e.printStackTrace();
			Log.e("File", "Error loading signal data");
			return false;
		}	
		return true;
	}
	
	

	/**
	 * y1 is the digital span from the bottom to physical zero, and yaxis is its pixel row. For
	 * -100..100 over -32768..32767, y1 is 32767, which puts yaxis halfway up the band.
	 */
	public void draw(Canvas c,int starty,int endy,boolean drawback,int color){
		int lastx=0,lasty=0;
		Paint paint = new Paint();
		
		//grid calc
		int y1=(int) (0-getpmin()*(getdmax()-getdmin())/(getpmax()-getpmin()));
		
		
		int yaxis1=(endy-starty)*y1/(getdmax()-getdmin());
		int yaxis=endy-yaxis1;
		if (appState.edfData.drawgrid && drawback){
			paint.setColor(0xFF084408);
			// Ten vertical lines at tenths of the width, the first at x=0.
			for (int i=0;i<10;i++) {
				int x=appState.width*i/10 ;
				c.drawLine(x, starty, x, endy, paint);
			}
			int ygridsize=(endy-starty)/10;
			// Horizontal lines a tenth of the band apart, stepping up to 20 times above and below
			// the zero axis; only rows inside the band are drawn.
			for (int i=0;i<20;i++) {
				int y =yaxis-i*ygridsize ;
				if (y>=starty && y <=endy) c.drawLine(0,y , appState.width,y , paint);
				y =yaxis+i*ygridsize ;
				if (y>=starty && y <=endy) c.drawLine(0,y , appState.width,y , paint);
			}
		}
		if (appState.edfData.drawaxis && drawback) {
		if (yaxis>=starty && yaxis <=endy) {
		paint.setColor(0xFF33AA33);
		c.drawLine(0, yaxis, appState.width, yaxis, paint);
		}
		}
		//chart line
		
		int startpos=(int) (appState.edfData.startTime/appState.edfData.totalTime*data.size());
		int endpos=(int) ( (appState.edfData.startTime+appState.edfData.screenTime) /appState.edfData.totalTime*data.size());
		// Keeps at least one sample step, so the x division below never divides by zero.
		if (endpos<=startpos) endpos=startpos+1;
		paint.setColor(color);
		for (int i=startpos;i<=endpos && i< data.size();i++){
			int x =appState.width*(i-startpos)/(endpos-startpos);
			int value=data.get(i);
			// getdmin maps to endy and getdmax to starty; the +0.0 forces floating-point scaling.
			int y=(int) (endy-((endy-starty)/(getdmax()-getdmin()+0.0)*(value-getdmin())));
			// The first point only sets the starting position for the next line.
			if (i!=startpos) c.drawLine(lastx, lasty, x, y, paint);
			lastx=x;lasty=y;
		}
		
	}


}
