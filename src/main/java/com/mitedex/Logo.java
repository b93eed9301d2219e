package com.mitedex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.Arrays;
import java.util.Random;

public class Logo extends View {
	private Bitmap _bitmap;
	private RectF[] _rects;
	private IFolderFile _curDir;
	private Canvas _canvas;
	private int _width,_height;
	private int[] _colors;
	private int[] _lightColors;
	//divisor applied to the available width/height when laying out; 1 leaves them unchanged
	private static final int div = 1;
	private Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public Logo(Context context, AttributeSet attrs) {
		super(context, attrs);
		_paint.setColor(Color.WHITE);
		_paint.setStyle(Paint.Style.STROKE);
		// The five entry sizes add up to 150, the size of the parent, so their shares add up to 1.
		IFolderFile[] files = new IFolderFile[5];
		files[0]=new LogoFile("Grid", 50, null);
		files[1]=new LogoFile(" ", 45, null);
		files[2]=new LogoFile("Size", 25, null);
		files[3]=new LogoFile("Free", 20, null);
		files[4]=new LogoFile(" ", 10, null);
		_curDir = new LogoFile(" ",150,files);
		_rects=new RectF[_curDir.subs().length];
		_colors=new int[_curDir.subs().length];
		_lightColors=new int[_curDir.subs().length];
		for(int i=0;i<_colors.length;i++){
			Random numGen=new Random();
			int r=numGen.nextInt(256);
			int g=numGen.nextInt(256);
			int b=numGen.nextInt(256);
			_colors[i]=Color.rgb(r, g, b);
			// Light colors add 128 to each channel and cap it at 255, so 200 becomes 255 and 60
			// becomes 188.
			r+=128;
			g+=128;
			b+=128;
			r=Math.min(255, r);
			g=Math.min(255, g);
			b=Math.min(255, b);
			_lightColors[i]=Color.rgb(r,g,b);
			
		}
	}
	@Override
	protected void onMeasure(
			int widthMeasureSpec, 
			int heightMeasureSpec
	)
	{
		_height=MeasureSpec.getSize(heightMeasureSpec);
		_width=MeasureSpec.getSize(widthMeasureSpec);
		// A fresh array is needed because a non-null entry at i+1 marks a box already laid out
		// together with entry i.
		_rects=new RectF[_curDir.subs().length];
		setMeasuredDimension(_width, _height);
		// The bitmap is rebuilt on every measure pass, and onDraw only copies it.
		paintGrid();
	}
	private void paintGrid(){
			_bitmap=Bitmap.createBitmap(_width, _height, Bitmap.Config.ARGB_8888);
			_canvas=new Canvas(_bitmap);
			//sort so bigger files are painted first
			IFolderFile[] list=_curDir.subs();
			// This sorts the subs array of the directory in place, not a copy.
			Arrays.sort(list);
			float[] percentages=new float[list.length];
			// Sum shrinks as entries are placed, so every share is a share of what remains, which
			// matches the remaining space.
			long sum=_curDir.size();
			int space=_height*_width;
			int left=0; int top=0; int height=_height; int width=_width;
			boolean down=true;
			
			for(int i=0;i<percentages.length;i++){
				// For example, with a total of 150 on a 300x200 view, the first entry of size 50
				// gets 0.333, which is 20000 pixels, a row 66 high.
				percentages[i]=(float)(list[i].size())/sum;
				int myHeight=0; int myWidth=0;
				//area for this file based on its share of the remaining size
				float mySpace=space*percentages[i];
				//stacking rows: full width, height from the area
				if(down){
					myHeight=(int)(mySpace/(width/div));
					myWidth=width;
				//stacking columns: full height, width from the area
				}else{
					myHeight=height;
					myWidth=(int)(mySpace/(height/div));
				}
				//if the box would be too thin, share the row or column with the next file
				if(down){
					//if there is a following one, and the box is too flat
					if((i+1<percentages.length)&&((float)myHeight/(float)myWidth<0.4)){
						//include the following one in the area
						percentages[i+1]=(float)(list[i+1].size())/sum;
						mySpace=(percentages[i]+percentages[i+1])*space;
						//split the shared area between this file and the following one
						float myPercentage=(float)(list[i].size())/(list[i+1].size()+list[i].size());
						mySpace=myPercentage*mySpace;
						myWidth=(int)((float)width*myPercentage);
						myHeight=(int)(mySpace/(myWidth/div));
						//the following one takes the rest of the row
						_rects[i+1]=new RectF(left+myWidth+1, top+1, left+width-1, top+myHeight-1);
					}
				//stacking columns
				}else{
					//too narrow
					if((i+1<percentages.length)&&((float)myWidth/(float)myHeight<0.4)){
						//include the following one in the area
						percentages[i+1]=(float)(list[i+1].size())/sum;
						mySpace=(percentages[i]+percentages[i+1])*space;
						//split the shared area between this file and the following one
						float myPercentage=(float)(list[i].size())/(list[i+1].size()+list[i].size());
						mySpace=myPercentage*mySpace;
						myHeight=(int)(height*myPercentage);
						myWidth=(int)(mySpace/(myHeight/div));
						//the following one takes the rest of the column
						_rects[i+1]=new RectF(left+1, top+myHeight+1, left+myWidth-1, top+height-1);
					}
				}
				//left and top are the corner of the current box
				_rects[i]=new RectF(left+1, top+1, left+myWidth-1, top+myHeight-1);
				_paint.setColor(_colors[i]);
				_paint.setStyle(Paint.Style.FILL);
				_canvas.drawRoundRect(_rects[i], 10, 10, _paint);
				_paint.setColor(_lightColors[i]);
				_canvas.drawRoundRect(new RectF(left+5,top+5,left+myWidth-5,top+30), 5, 5, _paint);
				_paint.setColor(Color.BLACK);
				_paint.setStyle(Paint.Style.STROKE);
				_paint.setTextSize(20);
				_canvas.drawText(list[i].name(), left+10, top+25, _paint);
				// The placed size leaves the remainder so later shares grow to fill the leftover
				// region.
				sum-=list[i].size();
				// A box set ahead of time means entry i+1 was placed in this same strip, so it is
				// drawn now and the loop skips it.
				if(i+1<percentages.length && _rects[i+1]!=null){
				//the following file was laid out together with this one, so paint it now and skip it
				i++;
				int mLeft; int mTop;
				if(down){
					mLeft=left+myWidth;
					mTop=top;
				}else{
					mTop=top+myHeight;
					mLeft=left;
				}
				_paint.setColor(_colors[i]);
				_paint.setStyle(Paint.Style.FILL);
				_canvas.drawRoundRect(_rects[i], 10, 10, _paint);
				_paint.setColor(_lightColors[i]);
				_canvas.drawRoundRect(new RectF(mLeft+5,mTop+5,mLeft+(down?width-myWidth:myWidth)-5,mTop+30), 5, 5, _paint);
				_paint.setColor(Color.BLACK);
				_paint.setStyle(Paint.Style.STROKE);
				_paint.setTextSize(10);
				_canvas.drawText(list[i].name(), mLeft+10, mTop+20, _paint);
				sum-=list[i].size();
				}
				// The used strip is cut off the free region, and space keeps equal to its area.
				if(down){
					top+=myHeight;
					height-=myHeight;
					space-=myHeight*width;
				}else{
					left+=myWidth;
					width-=myWidth;
					space-=height*myWidth;
				}
				
				// Rows and columns alternate to keep boxes from getting too thin.
				if(down){
					down=false;
				}else{
					down=true;
				}
			}
			if(percentages.length==0){
				_paint.setColor(Color.WHITE);
				_paint.setStyle(Paint.Style.STROKE);
				String size=_curDir.size()/1024.0F + ".00";
				size=size.substring(0, size.indexOf('.')+3);
				_canvas.drawText(_curDir.name()+": "+size+" KB", left+10, top+20, _paint);
			}
		}
		@Override
				protected void onDraw(Canvas canvas){
					// The bitmap is the one built in onMeasure, so a measure pass must come first.
					canvas.drawBitmap(_bitmap, 0, 0, _paint);
		}
}
