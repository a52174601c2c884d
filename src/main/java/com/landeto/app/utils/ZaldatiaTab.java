/*
 * Abstract base for a tab. It keeps a tag fixed at construction and declares the view setup, count
 * badge and associated class that subclasses provide.
 */
package com.landeto.app.utils;

import android.graphics.drawable.Drawable;
import android.view.View;

abstract public class ZaldatiaTab {
	
	
	String mTag;
	
	abstract public ZaldatiaTab prepareTabView(View view,String title,int icon,Drawable drawable,boolean displayCount);
	abstract public ZaldatiaTab setClassName(Class<?> which);
	abstract public void   setCount(int count);
	abstract public View   getView();
	abstract public Class<?> getClassName();
	
	
	protected ZaldatiaTab(String tag){
		mTag = tag;
	}
	
	public String getTag(){
		return mTag;
	}

}
