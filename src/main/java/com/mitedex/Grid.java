/*
 * Draws the children of a folder as a treemap, where each child's rounded rectangle has an area
 * proportional to its share of the folder's size. Everything is painted into an off-screen bitmap
 * that onDraw copies to the screen. With no folder given, the first real measure starts a
 * FolderScanner, and doneScanning installs the scanned root. A tap descends through changeDir,
 * which pushes the current folder onto the parent stack that goBack pops, and a tapped file asks
 * for confirmation before opening. Drags pan and pinches zoom by changing canvasLeft/canvasTop and
 * _width/_height and repainting, and longPress picks the item under the press point for a context
 * menu.
 */
package com.mitedex;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.MimeTypeMap;

import java.util.Arrays;
import java.util.EmptyStackException;
import java.util.Random;
import java.util.Stack;

public class Grid extends View {
	/**
	 * Null until the scan finishes or a constructor supplies a folder; touch input is ignored
	 * while it is null.
	 */
	private IFolderFile _curDir;
	/**
	 * Folders above _curDir, with the most recent on top.
	 */
	private Stack<IFolderFile> _parentDir;
	/**
	 * One rectangle per child in the order paintGrid laid them out; it is rebuilt on every paint
	 * and used for hit tests.
	 */
	private RectF[] _rects;
	/**
	 * Per child, group holds i+1 of the first child sharing its strip. _colors is a random fill,
	 * and _lightColors is the same colour with each channel raised by 128 and capped at 255 (r=200
	 * gives 255, r=50 gives 178), used for the label band.
	 */
	private int[] group, _colors, _lightColors;
	private Paint _paint;
	private Canvas _canvas;
	private Bitmap _bitmap;
	/**
	 * The _orig pair is the measured view size. _width/_height is the zoomed treemap size, which
	 * starts equal to the view and grows when reScale accepts a zoom. trueWidth/trueHeight keep it
	 * as floats so repeated scaling keeps fractions.
	 */
	private int _origHeight, _origWidth;
	private long _width, _height;
	private float trueWidth, trueHeight;
	private FolderScanner folderScanner;
	private LongPressTimer longPressTimer;
	
	/**
	 * Set before the first paint after a measure or folder change; only then can thin strips be
	 * merged. Later paints reuse the saved groups, so panning and zooming keep the same layout.
	 */
	private boolean first=true;

	private static final int div = 1;
	private int textSize = 14;
	private boolean scanning = false;
	
	IFolderFile selected;
	
    // constants
    static final int NONE = 0;
    static final int DRAG = 1;
    static final int ZOOM = 2;
    static final int LONG = 3;
    /**
     * DRAG after touch down, ZOOM once two fingers are over 10 px apart, LONG after a long press,
     * and NONE otherwise.
     */
    int mode = NONE;
    
    //touch data
    PointF orig = new PointF();
    /**
     * orig is the touch-down point and prev the last drag point. origMid is the pinch centre the
     * zoom scales about, prevMid and mid are the previous and current centres, and prevDist is the
     * last finger spacing.
     */
    PointF prev = new PointF();
    PointF mid = new PointF();
    PointF prevMid = new PointF();
    PointF origMid = new PointF();
    float prevDist = 1f;
	float canvasLeft = 0;
	float canvasTop = 0;

	public Grid(Context context) {
		super(context);
		_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		_paint.setTextSize(32);
		_paint.setColor(Color.WHITE);
		_paint.setStyle(Style.STROKE);
		
		_parentDir = new Stack<IFolderFile>();
		canvasLeft = 0;
		canvasTop = 0;
		longPressTimer = new LongPressTimer(this);
	}

	/**
	 * Shows a given folder without scanning and gives each child random colours.
	 */
	public Grid(Context context, IFolderFile curDir, Stack<IFolderFile> parentDir) {

		super(context);
		_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		_paint.setColor(Color.WHITE);
		_paint.setStyle(Style.STROKE);
		_parentDir = parentDir;
		canvasLeft = 0;
        canvasTop = 0;
        
        _paint.setTextSize(textSize);

		_curDir = curDir;
		_rects = new RectF[_curDir.subs().length];
		_colors = new int[_curDir.subs().length];
		_lightColors = new int[_curDir.subs().length];
		group = new int[_curDir.subs().length];
		for (int i = 0; i < _colors.length; i++) {
			Random numGen = new Random();
			int r = numGen.nextInt(256);
			int g = numGen.nextInt(256);
			int b = numGen.nextInt(256);
			_colors[i] = Color.rgb(r, g, b);
			r = Math.min(255, r + 128);
			g = Math.min(255, g + 128);
			b = Math.min(255, b + 128);
			_lightColors[i] = Color.rgb(r, g, b);
		}
	}
	
	public IFolderFile getCurDir() {
		return _curDir;
	}
	
	public Stack<IFolderFile> getLocation() {
		return _parentDir;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		_origHeight = MeasureSpec.getSize(heightMeasureSpec);
		_origWidth = MeasureSpec.getSize(widthMeasureSpec);
		// Only the first measure of a real size without a directory starts a scan. The scanning
		// flag stops later measures from starting a second one. The placeholder text gives onDraw
		// a bitmap meanwhile.
		if (!scanning && _curDir == null && _origWidth > 0 && _origHeight > 0) {
			scanning = true;
			_bitmap = Bitmap.createBitmap(_origWidth, _origHeight,
					Bitmap.Config.ARGB_8888);
			_canvas = new Canvas(_bitmap);
			String scanning = "Scanning...";
			_canvas.drawText(scanning, _origWidth/2-_paint.measureText(scanning)/2, _origHeight/2-textSize/2, _paint);
			invalidate();
			folderScanner = new FolderScanner(this);
			folderScanner.execute();
		}
		// Each measure resets the zoom to the view size and sets first, so the next paint may
		// regroup strips.
		_height = _origHeight;
		_width = _origWidth;
		//so error checking below can be done (rounding errors)
		trueWidth = _width;
		trueHeight = _height;
		setMeasuredDimension(_origWidth, _origHeight);
		first = true;
		if (_curDir != null && _origWidth > 0 && _origHeight > 0)
			paintGrid();
	}
	
	/**
	 * Runs from FolderScanner.onPostExecute on the UI thread once the scan has finished.
	 */
	public void doneScanning() {
		scanning = false;
		_paint.setTextSize(textSize);
		_curDir = folderScanner.root();
		_rects = new RectF[_curDir.subs().length];
		_colors = new int[_curDir.subs().length];
		_lightColors = new int[_curDir.subs().length];
		group = new int[_curDir.subs().length];
		for (int i = 0; i < _colors.length; i++) {
			Random numGen = new Random();
			int r = numGen.nextInt(256);
			int g = numGen.nextInt(256);
			int b = numGen.nextInt(256);
			_colors[i] = Color.rgb(r, g, b);
			r = Math.min(255, r + 128);
			g = Math.min(255, g + 128);
			b = Math.min(255, b + 128);
			_lightColors[i] = Color.rgb(r, g, b);
		}
		paintGrid();
		invalidate();
	}
	
	public void openFile(IFolderFile file) {
		try {
			String webkitMimeType = getExtension(file.name());
			if(webkitMimeType.length() > 1)
				webkitMimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(getExtension(file.name()).substring(1));
			else
				webkitMimeType = "*/*";
			
			if(webkitMimeType == null)
				webkitMimeType = "*/*";

			Intent myIntent = new Intent(android.content.Intent.ACTION_VIEW);

			myIntent.setDataAndType(Uri.fromFile(file.file()), webkitMimeType);

			// Any exception, such as no activity handling the intent, is printed and otherwise
			// ignored.
			getContext().startActivity(myIntent);

		} catch (Exception e) {
		
			e.printStackTrace();

		} 
	}
	
	/**
	 * Returns the text from the last dot with the dot included, "" without a dot, and null for
	 * null.
	 */
	private static String getExtension(String uri) {
		if (uri == null) return null;

		int dot = uri.lastIndexOf(".");
		return dot >= 0 ? uri.substring(dot) : "";
	}
	
	public void changeDir(IFolderFile newRoot, boolean goback) {
		// OK is handled by GridOnClickListener with this file, and Cancel does nothing.
		if(!goback && newRoot.file().isFile()) {
			
			GridOnClickListener okButtonListener = new GridOnClickListener(this, newRoot);
			
			DialogInterface.OnClickListener cancelButtonListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {}
			};
			
			AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
			alertDialog.setTitle("Question");
			alertDialog.setMessage("Do you want to open that file?\n" + newRoot.name());
			alertDialog.setButton("OK", okButtonListener);
			alertDialog.setButton2("Cancel", cancelButtonListener);
			alertDialog.show();
		}
		else {
			// Only forward moves push, so the folder goBack just popped is not pushed again.
			if(!goback) {
				_parentDir.push(_curDir);
			}
			first = true;
			_curDir = newRoot;
			group = new int[_curDir.subs().length];
			_colors = new int[_curDir.subs().length];
			_lightColors = new int[_curDir.subs().length];
			
			for (int i = 0; i < _colors.length; i++) {
				Random numGen = new Random();
				int r = numGen.nextInt(256);
				int g = numGen.nextInt(256);
				int b = numGen.nextInt(256);
				_colors[i] = Color.rgb(r, g, b);
				r = Math.min(255, r + 128);
				g = Math.min(255, g + 128);
				b = Math.min(255, b + 128);
				_lightColors[i] = Color.rgb(r, g, b);
			}
			
			// A new folder starts with no pan and no zoom.
			canvasLeft = 0;
			canvasTop = 0;
			_width = _origWidth;
			_height = _origHeight;
			//so error checking below can be done (rounding errors)
			trueWidth = _width;
			trueHeight = _height;
			paintGrid();
			invalidate();
		}
	}
	
	/**
	 * Lays out the sorted children in strips along the shorter side of the free area, with each
	 * child taking its share of the size not yet placed. The result is painted into a new bitmap.
	 */
	public void paintGrid() {
		_bitmap = Bitmap.createBitmap(_origWidth, _origHeight,
				Bitmap.Config.ARGB_8888);
		_canvas = new Canvas(_bitmap);
		_rects = new RectF[_curDir.subs().length];
		IFolderFile[] list = _curDir.subs();
		Arrays.sort(list);
		float[] percentages = new float[list.length];
		long sum = _curDir.size();
		boolean down = true;
		long left = (long) canvasLeft;
		long top = (long) canvasTop;
		// The bottom 30 px are kept for the path and the usage bar.
		long height = _height-(30);
		long width = _width;
		long space = height * width;
		// A wide area gets a vertical strip that spans the full height and takes width from the
		// left; a tall area gets a full-width strip across the top.
		if (_width > _height) {
			down = false;
		}
		for (int i = 0; i < percentages.length; i++) {
			// Example: in a 480x770 free area, a child worth 40% of the remaining size has mySpace
			// 147840, which makes a full-width strip 308 px high.
			percentages[i] = ((float) list[i].size()) / sum;
			float mySpace = percentages[i] * space;
			long myHeight = 0, myWidth = 0;
			if (down) {
				myHeight = (long) (mySpace / width);
				myWidth = width;
			} else {
				myHeight = height;
				myWidth = (long) (mySpace / height);
			}

			if (down) {
				int j = 0;
				long sumOfSize = 0;
				long firstWidth = 0;
				group[i] = i + 1; 
				// On the first paint, a strip flatter than 0.4 takes in the next child; later
				// paints merge only children already grouped. The group's combined area sets the
				// strip height, and the first child gets width in proportion to its size within
				// the group.
				while (i + j + 1 < percentages.length
						&& (group[i] == group[i + j + 1] || (first && (float) myHeight
								/ (float) myWidth < .4))) {
					j++;
					group[i + j] = i+1;
					percentages[i + j] = ((float) list[i + j].size()) / sum;
					float sumOfPercent = 0;
					for (int k = i; k < i+j+1; k++) {
						sumOfPercent += percentages[k];
					}
					mySpace = sumOfPercent * space;
					sumOfSize = 0;
					for (int k = i; k < i+j+1; k++) {
						sumOfSize += list[k].size();
					}
					// Example: width 480, height 770, remaining sum 1000, children 20 and 10.
					// Alone the first would be 15 px high. Merged, mySpace is 11088, the first
					// child gets 2/3 of the width (320), the strip is 23 px high, and firstWidth
					// is 160 for the other child.
					float myPercentage = ((float) list[i].size()) / sumOfSize;
					float mySpace1 = myPercentage * mySpace;
					myWidth = (long) (width * myPercentage);
					myHeight = (long) (mySpace1 / myWidth);
					sumOfSize -= list[i].size();
					firstWidth = width - myWidth;
				}
				// Splits the rest of the strip left to right among the other members, each by its
				// share of the members after the first.
				for (int k = i + 1; k < i + j + 1; k++) {
					percentages[k] = ((float) list[k].size()) / sumOfSize;
					long thisWidth = (long) (firstWidth * percentages[k]);
					_rects[k] = new RectF(width - firstWidth + left + 1, 1 + top,
							width - firstWidth + left + thisWidth - 1, top + myHeight - 1);
					firstWidth -= thisWidth;
					sumOfSize -= list[k].size();
				}

			} else {
				// Mirrors the horizontal case with width and height swapped.
				int j = 0;
				long sumOfSize = 0;
				long firstHeight = 0;
				group[i] = i + 1;
				while (i + j + 1 < percentages.length
						&& (group[i] == group[i + j + 1] || (first && (float) myWidth
								/ (float) myHeight < .4))) {
					j++;
					group[i + j] = i+1;
					percentages[i + j] = ((float) list[i + j].size()) / sum;
					float sumOfPercent = 0;
					for (int k = i; k < i+j+1; k++) {
						sumOfPercent += percentages[k];
					}
					mySpace = sumOfPercent * space;
					sumOfSize = 0;
					for (int k = i; k < i+j+1; k++) {
						sumOfSize += list[k].size();
					}
					float myPercentage = ((float) list[i].size()) / sumOfSize;
					float mySpace1 = myPercentage * mySpace;
					myHeight = (long) (height * myPercentage);
					myWidth = (long) (mySpace1 / myHeight);
					sumOfSize -= list[i].size();
					firstHeight = height - myHeight;
				}
				for (int k = i + 1; k < i + j + 1; k++) {
					percentages[k] = ((float) list[k].size()) / sumOfSize;
					long thisHeight = (long) (firstHeight * percentages[k]);
					_rects[k] = new RectF(1 + left, height - firstHeight + top
							+ 1, left + myWidth - 1, height - firstHeight + top
							+ thisHeight - 1);
					firstHeight -= thisHeight;
					sumOfSize -= list[k].size();
				}
			}
			
			_rects[i] = new RectF(1 + left, 1 + top, left + myWidth - 1, top
					+ myHeight - 1);
			_paint.setColor(_colors[i]);
			_paint.setStyle(Style.FILL);
			_canvas.drawRoundRect(_rects[i], 5, 5, _paint);
			// Only rectangles at least textSize+21 (35) px tall get a label, drawn on a light band
			// 27 px high.
			if(_rects[i].bottom-_rects[i].top >= textSize+21) {
				_paint.setColor(_lightColors[i]);
				_canvas.drawRoundRect(new RectF(_rects[i].left+3, _rects[i].top+3, _rects[i].right-3, _rects[i].top+30), 5, 5, _paint);
				_paint.setColor(Color.BLACK);
				_paint.setStyle(Style.STROKE);
				// Appending "00" guarantees two digits after the point to cut to: 1536 bytes gives
				// "1.500", shown as "1.50 KB". breakText then trims the label to the rectangle
				// width less 14.
				String size = "" + (list[i].size() / 1024f) + "00";
				size = size.substring(0, size.indexOf('.') + 3);
				size = list[i].name() + ": " + size + " KB";
				size = size.substring(0, _paint.breakText(size, true,
						_rects[i].width() - 14, null));
				_canvas.drawText(size, _rects[i].left+10, _rects[i].top+20, _paint);
			}

			// Later shares are taken of the size not yet laid out.
			sum -= list[i].size();
			
			// Draws the group members placed above and moves i past them. It stops at the first
			// slot with no rectangle, which starts the next strip.
			for (int j = i + 1;  j < percentages.length && _rects[i+1] != null; j++) {
				i = j;
				_paint.setColor(_colors[i]);
				_paint.setStyle(Style.FILL);
				_canvas.drawRoundRect(_rects[i], 5, 5, _paint);
				if(_rects[i].bottom-_rects[i].top >= textSize+21) {
					_paint.setColor(_lightColors[i]);
					_canvas.drawRoundRect(new RectF(_rects[i].left+3, _rects[i].top+3, _rects[i].right-3, _rects[i].top+30), 5, 5, _paint);
					_paint.setColor(Color.BLACK);
					_paint.setStyle(Style.STROKE);
					String size = "" + (list[i].size() / 1024f) + "00";
					size = size.substring(0, size.indexOf('.') + 3);
					size = list[i].name() + ": " + size + " KB";
					size = size.substring(0, _paint.breakText(size, true,
							_rects[i].width() - 14, null));
					_canvas.drawText(size, _rects[i].left+8, _rects[i].top+20-1, _paint);
				}
				sum-=list[i].size();
			}

			// Removes the strip just placed from the free area and picks the next direction from
			// the new shape.
			if (down) {
				top += myHeight;
				height -= myHeight;
				space -= (myHeight * width);
			} else {
				left += myWidth;
				width -= myWidth;
				space -= height * myWidth;
			}
			if (width > height)
				down = false;
			else
				down = true;
		}
		_paint.setColor(Color.WHITE);
		_paint.setStyle(Style.FILL);
		// Footer: a white band with the folder path, then a dark grey bar whose length is the
		// folder's share of the external storage total.
		_canvas.drawRect(new RectF(0, _origHeight-30+1, _origWidth, _origHeight), _paint);
		_paint.setColor(Color.BLACK);
		_paint.setStyle(Style.STROKE);
		_canvas.drawText(_curDir.path(), 5, _origHeight-17, _paint);
		_paint.setColor(Color.DKGRAY);
		StatFs stats = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
		long totalSize = ((long) stats.getBlockCount()) * stats.getBlockSize();
		float totalPercent = ((float) _curDir.size()) / totalSize;
		float x = totalPercent*_origWidth;
		_canvas.drawRect(new RectF(0, _origHeight-5, x, _origHeight-2), _paint);
		totalPercent*=100;
		String tPercent;
		// Shows one decimal, truncated: 12.34 becomes "12.34.0", which is cut after the first dot
		// plus one digit to "12.3". Values under 0.1 show as 0.0.
		if(totalPercent >= .1) {
			tPercent = totalPercent + ".0";
			tPercent = tPercent.substring(0, tPercent.indexOf('.')+2);
		}
		else
			tPercent = "0.0";
		_paint.setColor(Color.BLACK);
		_paint.setStyle(Style.STROKE);
		_canvas.drawText(tPercent+"%", Math.max(x-40, 5), _origHeight-5, _paint);
		// An empty folder gets only its own name and size at the top left.
		if (percentages.length == 0) {
			_paint.setColor(Color.WHITE);
			_paint.setStyle(Style.STROKE);
			String size = "" + (_curDir.size() / 1024f) + "00";
			size = size.substring(0, size.indexOf('.') + 3);
			_canvas.drawText(_curDir.name() + ": " + size + " KB", 10, 20, _paint);
		}
		first=false;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Copies the bitmap from paintGrid, or the scanning placeholder.
		canvas.drawBitmap(_bitmap, 0, 0, _paint);
	}
	
	public IFolderFile getSelected() {
		return selected;
	}
	
	/**
	 * Picks the child whose rectangle holds the press point orig, or the current folder when none
	 * does. Setting mode to LONG keeps the next lift from counting as a tap.
	 */
	public void longPress() {
		mode = LONG;
		selected = null;
		for (int i = 0; i < _rects.length; i++) {
			if (_rects[i].contains(orig.x, orig.y)) {
				selected = _curDir.subs()[i];
				break;
			}
		}
		if (selected == null)
			selected = _curDir;
		showContextMenu();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Until the scan has given a folder there is nothing to touch, and the placeholder stays.
		if (_curDir == null)
			return true;
		try{
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			// Each press starts a new LongPressTimer; moving, a second finger or lifting cancels
			// it.
			prev.set(event.getX(), event.getY());
			orig.set(event.getX(), event.getY());
			mode = DRAG;
			longPressTimer = new LongPressTimer(this);
			longPressTimer.execute();
			break;
		case MotionEvent.ACTION_POINTER_UP:
			longPressTimer.cancel(true);
			mode = NONE;
			break;
		case MotionEvent.ACTION_UP:
			// After a long press a lift only clears the mode. Otherwise a lift within 10 px of the
			// press is a tap that opens the child under it.
			if (mode != LONG) {
				mode = NONE;
				longPressTimer.cancel(true);
				float x = event.getX(0)-orig.x, y = event.getY(0)-orig.y;
				if (FloatMath.sqrt(x*x+y*y) < 10) {
					for (int i = 0; i < _rects.length; i++) {
						if (_rects[i].contains(event.getX(0), event.getY(0))) {
							changeDir(_curDir.subs()[i], false);
							return true;
						}
					}
				}
			} else {
				mode = NONE;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (mode == DRAG) {
				float x = event.getX(0)-orig.x, y = event.getY(0)-orig.y;
				if (FloatMath.sqrt(x*x+y*y) > 10)
					longPressTimer.cancel(true);
				//check for errors (minor rounding errors)
				canvasLeft = Math.min(0, canvasLeft+event.getX()-prev.x);
				canvasTop = Math.min(0, canvasTop+event.getY()-prev.y);
				// Offsets stay between the view size minus the zoomed size and 0. Zoomed to 960
				// wide in a 480 view, canvasLeft ranges from -480 to 0; unzoomed, no pan is
				// possible.
				canvasLeft = Math.max(0-_width+_origWidth, canvasLeft);
				canvasTop = Math.max(0-_height+_origHeight, canvasTop);
				prev.set(event.getX(), event.getY());
				paintGrid();
			} else if (mode == ZOOM) {
				float newDist = spacing(event);
				if(newDist > 10f) {
					// The scale is relative to the last spacing, so each move applies only the
					// change since the previous one.
					float scale = newDist/prevDist;
					prevDist = newDist;
					Matrix matrix = new Matrix();
					matrix.postScale(scale, scale, origMid.x, origMid.y);
					midPoint(mid, event);
					reScale(matrix, scale, mid, prevMid);
					prevMid.set(mid);
				}
			}
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			// A second finger more than 10 px away starts a pinch, unless a long press has already
			// fired.
			if (mode != LONG) {
				prevDist = spacing(event);
				if (prevDist > 10f) {
					midPoint(origMid, event);
					midPoint(prevMid, event);
					mode = ZOOM;
					longPressTimer.cancel(true);
				}
			}
			break;
		}
		invalidate();
		}
		catch(Exception e) {
			
		}

		// Every event is reported as consumed, including ones whose handling threw above.
		return true;
	}
	
	/**
	 * Moves the offsets by the pinch centre's drift and scales the treemap bounds about origMid.
	 * The result is kept only if it is larger than the view in some direction, so zooming out
	 * stops at the view size. In a 480x800 view, scale 1.1 gives 528 wide and is kept, while 0.9
	 * at the original size gives 432x720 and is dropped.
	 */
	private void reScale(Matrix matrix, float scale, PointF mid, PointF prevMid) {
		canvasLeft = Math.min(0, canvasLeft+(mid.x-prevMid.x)*scale);
		canvasTop = Math.min(0, canvasTop+(mid.y-prevMid.y)*scale);
		RectF rect = new RectF(canvasLeft, canvasTop, canvasLeft+trueWidth, canvasTop+trueHeight);
		matrix.mapRect(rect);
		if((long)rect.width() > _origWidth || (long)rect.height() > _origHeight) {
			canvasLeft = rect.left;
			canvasTop = rect.top;
			trueWidth = rect.width();
			trueHeight = rect.height();
			_height = (long) trueHeight;
			_width = (long) trueWidth;
		}
		//check for errors (minor rounding errors)
		canvasLeft = Math.max((0-_width+_origWidth), canvasLeft);
		canvasTop = Math.max(0-_height+_origHeight, canvasTop);
		paintGrid();
		invalidate();
	}

	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}
	
	private void midPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}
	
	/**
	 * Returns false with nothing changed when the stack is empty.
	 */
	public boolean goBack() {
		try {
			changeDir(_parentDir.pop(), true);
			return true;
		} catch (EmptyStackException e) {}
		return false;
	}
}
