/*
 * A view that plots three scaled accelerometer values inside a rectangle given by setGraphScreen,
 * either as three bars with extreme markers or as three line traces over a sample history.
 * setSensorData scales each value, updates the running extremes, appends a sample to a history
 * capped at the rectangle width in pixels, and requests a redraw. onDraw picks the drawing by
 * nGraphType, which starts as E_LINE and is not changed by any method here. Positive values are
 * drawn below the center line because canvas y grows downward.
 */
package jp.peldeno.maplerecorder;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import java.util.ArrayList;

public class View_Graph extends View{
	private final String TAG = "jp.peldeno.maplerecorder.View_Graph";
	enum GraphType{
		E_BAR,
		E_LINE
	};
	private GraphType nGraphType = GraphType.E_LINE; 
	
	private float fLeft = 0.0f;
	private float fTop = 0.0f;
	private float fWidth = 0.0f;
	private float fHeight = 0.0f;
	/**
	 * Running extremes of the scaled values; starting at 0 keeps MaxPlus at or above 0 and
	 * MaxMinus at or below 0, and they are never reset.
	 */
	private float fx_MaxMinus = 0.0f;
	private float fy_MaxMinus = 0.0f;
	private float fz_MaxMinus = 0.0f;
	private float fx_MaxPlus = 0.0f;
	private float fy_MaxPlus = 0.0f;
	private float fz_MaxPlus = 0.0f;
	/**
	 * Latest scaled values, drawn by the bar graph.
	 */
	private float fx = 0.0f;
	private float fy = 0.0f;
	private float fz = 0.0f;
	/**
	 * Counts calls so that every tenth sample is flagged as a grid sample.
	 */
	private int nGridCount = 0;
	/**
	 * Sample history in arrival order; the line graph draws sample i at x = fLeft + i, one pixel
	 * each.
	 */
	private ArrayList<clsSensorAcceleroMeter> sensorAcceleroMeter = null;
	
	protected class clsSensorAcceleroMeter{
		private float fx = 0.0f;
		private float fy = 0.0f;
		private float fz = 0.0f;
		
		private boolean bCaution = false;
		private boolean bGrid = false;
		
		void setData(float x,float y,float z,boolean caution,boolean grid){
			fx = x;
			fy = y;
			fz = z;
			bCaution = caution;
			bGrid = grid;
		}
	}
	
	public View_Graph(Context context) {
		super(context);
		
		sensorAcceleroMeter = new ArrayList<clsSensorAcceleroMeter>();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		if(GraphType.E_BAR == nGraphType){
			drawBarGraph(canvas);
		}
		if(GraphType.E_LINE == nGraphType){
			drawLineGraph(canvas);
		}
	}
	
	public void setGraphScreen(float left,float top,float width,float height){
		fLeft = left;
		fTop = top;
		fWidth = width;
		fHeight = height;
		
		// Forces onDraw with the new rectangle.
		invalidate();
	}
	
	public void setSensorData(float x,float y,float z,int nMagnification,boolean caution)
	{
		// Value times magnification is a pixel offset from the center, e.g. 0.5 times 20 = 10
		// pixels below it.
		this.fx = x * nMagnification;
		if(this.fx > fx_MaxPlus)
		{
			this.fx_MaxPlus = this.fx;
		}
		if(this.fx < fx_MaxMinus)
		{
			this.fx_MaxMinus = this.fx;
		}
		this.fy = y * nMagnification;
		if(this.fy > fy_MaxPlus)
		{
			this.fy_MaxPlus = this.fy;
		}
		if(this.fy < fy_MaxMinus)
		{
			this.fy_MaxMinus = this.fy;
		}
		this.fz = z * nMagnification;
		if(this.fz > fz_MaxPlus)
		{
			this.fz_MaxPlus = this.fz;
		}
		if(this.fz < fz_MaxMinus)
		{
			this.fz_MaxMinus = this.fz;
		}
		
		boolean grid = false;
		nGridCount++;
		// True on calls 10, 20, 30 and so on, since the counter restarts at 0.
		if(10 <= nGridCount){
			grid = true;
			nGridCount = 0;
		}
		
		clsSensorAcceleroMeter sample = new clsSensorAcceleroMeter();
		sample.setData(this.fx,this.fy,this.fz,caution,grid);
		sensorAcceleroMeter.add(sample);
		// Keeps at most fWidth samples, e.g. 300 for a 300-pixel width; before setGraphScreen the
		// width is 0, so each new sample is removed at once and the history stays empty.
		if(this.fWidth < sensorAcceleroMeter.size())
		{
			sensorAcceleroMeter.remove(0);
		}
		
		invalidate();
	}
	
	private void drawBarGraph(Canvas canvas){
		Paint paint = new Paint();
	    paint.setAntiAlias(true);

	    Path path_back = new Path();
		path_back.moveTo(fLeft, this.fTop);
		path_back.lineTo(fLeft, this.fTop+this.fHeight);
		path_back.lineTo(fLeft+this.fWidth, this.fTop+this.fHeight);
		path_back.lineTo(fLeft+this.fWidth, this.fTop);
		paint.setColor(0xDD808080);
		canvas.drawPath(path_back, paint);
		paint.setColor(Color.WHITE);
		// Vertical middle of the rectangle; zero values lie on this line.
		float fCenter = fHeight / 2 + this.fTop;
		canvas.drawLine(this.fLeft, fCenter, this.fLeft+this.fWidth, fCenter, paint);

		// Splits the width into 7 slots so the x, y and z bars take slots 1, 3 and 5 with gaps
		// between; a width of 700 puts them 100-200, 300-400 and 500-600 pixels from fLeft.
		float fSpace = this.fWidth / 7;
		
		Path path_x = new Path();
		float fValue_x = fCenter + this.fx;
		float fxMaxP = fCenter + this.fx_MaxPlus;
		float fxMaxM = fCenter + this.fx_MaxMinus;
		float fOffset_x = this.fLeft + fSpace;
		// Bar spans from the center to the value; the default fill style closes the open
		// three-segment path.
		path_x.moveTo(fOffset_x, fValue_x);
		path_x.lineTo(fOffset_x, fCenter);
		path_x.lineTo(fOffset_x + fSpace, fCenter);
		path_x.lineTo(fOffset_x + fSpace, fValue_x);
		paint.setColor(0x887CFC00);
		canvas.drawPath(path_x, paint);
		paint.setColor(0x88FFFF00);
		// Yellow lines mark the highest and lowest values seen so far.
		canvas.drawLine(fOffset_x, fxMaxP, fOffset_x + fSpace, fxMaxP, paint);
		canvas.drawLine(fOffset_x, fxMaxM, fOffset_x + fSpace, fxMaxM, paint);

		Path path_y = new Path();
		float fValue_y = fCenter + this.fy;
		float fyMaxP = fCenter + this.fy_MaxPlus;
		float fyMaxM = fCenter + this.fy_MaxMinus;
		float fOffset_y = fOffset_x + 2 * fSpace;
		path_y.moveTo(fOffset_y, fValue_y);
		path_y.lineTo(fOffset_y, fCenter);
		path_y.lineTo(fOffset_y + fSpace, fCenter);
		path_y.lineTo(fOffset_y + fSpace, fValue_y);
		paint.setColor(0x887CFC00);
		canvas.drawPath(path_y, paint);
		paint.setColor(0x88FFFF00);
		canvas.drawLine(fOffset_y, fyMaxP, fOffset_y + fSpace, fyMaxP, paint);
		canvas.drawLine(fOffset_y, fyMaxM, fOffset_y + fSpace, fyMaxM, paint);

		Path path_z = new Path();
		float fValue_z = fCenter + this.fz;
		float fzMaxP = fCenter + this.fz_MaxPlus;
		float fzMaxM = fCenter + this.fz_MaxMinus;
		float fOffset_z = fOffset_y + 2 * fSpace;
		path_z.moveTo(fOffset_z, fValue_z);
		path_z.lineTo(fOffset_z, fCenter);
		path_z.lineTo(fOffset_z + fSpace, fCenter);
		path_z.lineTo(fOffset_z + fSpace, fValue_z);
		paint.setColor(0x887CFC00);
		canvas.drawPath(path_z, paint);
		paint.setColor(0x88FFFF00);
		canvas.drawLine(fOffset_z, fzMaxP, fOffset_z + fSpace, fzMaxP, paint);
		canvas.drawLine(fOffset_z, fzMaxM, fOffset_z + fSpace, fzMaxM, paint);
	}
	
	private void drawLineGraph(Canvas canvas){
		Paint paint = new Paint();
	    paint.setAntiAlias(true);

	    Path path_back = new Path();
		path_back.moveTo(fLeft, this.fTop);
		path_back.lineTo(fLeft, this.fTop+this.fHeight);
		path_back.lineTo(fLeft+this.fWidth, this.fTop+this.fHeight);
		path_back.lineTo(fLeft+this.fWidth, this.fTop);
		paint.setColor(0xDD505050);
		canvas.drawPath(path_back, paint);
		paint.setColor(Color.WHITE);
		float fCenter = fHeight / 2 + this.fTop;
		canvas.drawLine(this.fLeft, fCenter, this.fLeft+this.fWidth, fCenter, paint);
		
		// Each trace starts at the left end of the center line, so its first segment runs from
		// there to sample 0.
		float baseX_X = this.fLeft;
		float baseY_X = fCenter;
		float baseX_Y = this.fLeft;
		float baseY_Y = fCenter;
		float baseX_Z = this.fLeft;
		float baseY_Z = fCenter;
		for(int i=0;i<this.sensorAcceleroMeter.size();i++){
			float nowX_X = this.fLeft + i;
			float nowY_X = fCenter + this.sensorAcceleroMeter.get(i).fx;
			paint.setColor(0xFFFF00FF);
			canvas.drawLine(baseX_X, baseY_X, nowX_X, nowY_X, paint);
			baseX_X = nowX_X;
			baseY_X = nowY_X;
			
			float nowX_Y = this.fLeft + i;
			float nowY_Y = fCenter + this.sensorAcceleroMeter.get(i).fy;
			paint.setColor(0xFF00FF00);
			canvas.drawLine(baseX_Y, baseY_Y, nowX_Y, nowY_Y, paint);
			baseX_Y = nowX_Y;
			baseY_Y = nowY_Y;
			
			float nowX_Z = this.fLeft + i;
			float nowY_Z = fCenter + this.sensorAcceleroMeter.get(i).fz;
			paint.setColor(0xFFFFFF00);
			canvas.drawLine(baseX_Z, baseY_Z, nowX_Z, nowY_Z, paint);
			baseX_Z = nowX_Z;
			baseY_Z = nowY_Z;
			
			// Samples recorded with caution set get a full-height red line at their x position.
			boolean bCaution = this.sensorAcceleroMeter.get(i).bCaution;
			if(bCaution){
				float nowX_Caution = this.fLeft + i;
				paint.setColor(0xFFFF0000);
				canvas.drawLine(nowX_Caution, this.fTop, nowX_Caution, this.fTop + this.fHeight, paint);
			}
		}
	}
}
