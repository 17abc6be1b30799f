/*
 * BaseAdapter over a list of ADItem that inflates the row layout only when the ListView offers no
 * recycled view, then hands the row to the subclass's setView to fill. Counts and items come
 * straight from the held list, with the position used as the id.
 */
package com.cydaza.crossshock;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

import com.cydaza.crossshock.CrossShockAD.ADItem;

public abstract class CustomListAdapter extends BaseAdapter 
{
	private Context context;
    private ArrayList<ADItem> mAdList;
    public ArrayList<ADItem> getItems()
    {
    	return mAdList;
    }
    public void setItems(ArrayList<ADItem> items)
    {
    	this.mAdList = items;
    }
	
	private int layout;
	
	public CustomListAdapter(Context context, ArrayList<ADItem> items, int itemLayout) 
	{
		this.context = context;
        this.mAdList = items;
        this.layout = itemLayout;
	}
	
	@Override
	public int getCount()
	{
		// A null list counts as empty, so the ListView shows no rows instead of failing.
		return mAdList == null ? 0 : mAdList.size();
	}
	
	@Override
	public ADItem getItem(int i)
	{
		return mAdList.get(i);
	}
	
	@Override
	public long getItemId(int i)
	{
		return i;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		final LayoutInflater inflater = (LayoutInflater)
	    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// convertView(리스트뷰에서 변경될 내용) 가 없다면
		if (convertView == null)
		{
			convertView = inflater.inflate(layout, parent, false);
		}
		// setView's returned view is ignored; the row returned is always convertView, so setView
		// must fill it in place.
		setView(position, convertView, parent);
		
		return convertView;
	}
 
	public abstract View setView(int position, View convertView, ViewGroup parent);  
}
