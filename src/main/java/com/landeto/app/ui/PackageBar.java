/*
 * Compound view that inflates view_package_bar and shows a progress bar tinted with a chosen
 * colour, with start and end labels. The XML constructors read optional attributes into
 * progress_color, txtEnd and txtStart. init then inflates the layout, applies those three values
 * and attaches the view. Each setter stores its new value and reapplies it to the already inflated
 * view.
 */
package com.landeto.app.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.landeto.app.R;

public class PackageBar extends LinearLayout
{
   int progress_color = 0;
   String txtStart = "";
   String txtEnd = "";
   LayoutInflater inflater = null;
   View view = null;
	
	public PackageBar(Context context)
	{
		super(context);
		inflater = LayoutInflater.from(context);
		init();
	}
	
	public PackageBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// Attributes are read before init so that init applies them; the one-argument constructor
		// skips this step, leaving colour 0 and empty labels.
		getAttrs(context, attrs);
		inflater = LayoutInflater.from(context);
		init();
	}

	public PackageBar(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		getAttrs(context, attrs);
		inflater = LayoutInflater.from(context);
		init();
	}

	private void getAttrs(Context context, AttributeSet attrs)
	{
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.MyCustomPackageBar);
		if(typedArray != null)
		{
			int N = typedArray.getIndexCount();
			
			for (int i = 0; i < N; i++) {

				// getIndex returns only the attributes actually set in XML, so unset ones keep
				// their field defaults; index 0 is the colour, 1 the end text and 2 the start
				// text.
				int attr = typedArray.getIndex(i);
				// attribute indices within the MyCustomPackageBar styleable
				if (attr == 0) 
				{
					progress_color = typedArray.getInt(attr, 0);
				}
				else if (attr == 1) 
				{
					txtEnd = typedArray.getString(attr);
				}
				else if (attr == 2) 
				{
					txtStart = typedArray.getString(attr);
				}
			}
			// The TypedArray goes back to the system pool here and must not be read after this
			// call.
			typedArray.recycle();
		}
		
	}

	private void init()
	{
		// The layout is inflated without a parent and is attached by addView at the end of init.
		view = inflater.inflate(R.layout.view_package_bar, null);
		initializePBColor();
		initializeStartTextView();
		initializeEndTextView();
		addView(view);
	}
	private void initializePBColor()
	{
		ProgressBar pb = (ProgressBar) view.findViewById(R.id.pbPackage);
		// Only the progress layer is tinted, with SRC_IN, so the fill takes progress_color while
		// keeping its clip shape; colour 0 makes the fill fully transparent.
		LayerDrawable ld = (LayerDrawable) getResources().getDrawable(R.drawable.package_progress_drawable);
		ClipDrawable d = (ClipDrawable) ld.findDrawableByLayerId(android.R.id.progress);
		d.setColorFilter(progress_color, PorterDuff.Mode.SRC_IN);
		pb.setProgressDrawable(ld);
	}
	private void initializeStartTextView()
	{
		TextView tv = (TextView) view.findViewById(R.id.tvConsumedMinutes);
		tv.setText(txtStart);
	}
	private void initializeEndTextView()
	{
		TextView tv = (TextView) view.findViewById(R.id.tvTotalMinutes);
		tv.setText(txtEnd);
	}
	public void setStartText(String text)
	{
		txtStart = text;
		initializeStartTextView();
	}
	public void setEndText(String text)
	{
		txtEnd = text;
		initializeEndTextView();
	}
	public void setPBColor(int color)
	{
		progress_color = color;
		initializePBColor();
	}
	/**
	 * The progress value is not stored in a field, so it is set straight on the bar each time.
	 */
	public void setPBProgress(int progress)
	{
		ProgressBar pb = (ProgressBar) view.findViewById(R.id.pbPackage);
		pb.setProgress(progress);
	}
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
	}
}
