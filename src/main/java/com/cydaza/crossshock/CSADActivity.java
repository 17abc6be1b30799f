/*
 * Lists the ads held by the CrossShockAD singleton, one row per ADItem with its icon, name and
 * introduction, and reports a row's button press to the server. It never fetches the list itself:
 * it binds whatever GetAdList returns when the activity is created, so init and get_GetList must
 * have run first for any rows to appear.
 */
package com.cydaza.crossshock;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cydaza.crossshock.CrossShockAD.ADItem;
import com.cydaza.sos3.R;

public class CSADActivity extends Activity {
	
	/**
	 * One downloader serves every row bound during the activity's life.
	 */
	ImageDownloader downloader = new ImageDownloader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_csad);
		
		initListView();
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.csad, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The settings item is consumed with no action; other ids go to the default handling.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	// 종료 버튼.
	public void onClickExit(View v)
	{
		finish();
	}

	public void initListView()
	{
		ListView listView = (ListView)findViewById(R.id.listView);
		listView.setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				// Row taps are only logged; the work happens on each row's button.
				Log.v(CrossShockAD.TAG, "선택 cell = " + position);
			}
		});
		
    	// The adapter holds the singleton's list, and setView reads items through GetAdItem on
    	// that same list, so both agree on positions; a null list gives zero rows.
    	CustomListAdapter cuAdapter = new CustomListAdapter(this,
    			CrossShockAD.getInstance().GetAdList(), R.layout.custom_main_list)
    	{  		
	    	public View setView(int position, View convertView, ViewGroup parent)
    		{   
    			// Final so the click listener below can capture it; each bind of a recycled row
    			// replaces the listener with one for the current position's item.
    			final ADItem item =  CrossShockAD.getInstance().GetAdItem(position);
    			
    			ImageView ivMain = (ImageView)convertView.findViewById(R.id.ivMain);
    			
    			downloader.download(CrossShockAD.getInstance().BaseIconUrl + item.IconName, ivMain);
    			
    			TextView tvTitle = (TextView)convertView.findViewById(R.id.tvTitle);
    			tvTitle.setText(item.Name);
    			
    			TextView tvInfo = (TextView)convertView.findViewById(R.id.tvInfo);
    			tvInfo.setText(item.Introduce);
    			
    			Button btnSel = (Button)convertView.findViewById(R.id.btnSelect);
                btnSel.setOnClickListener(new Button.OnClickListener() {
                    @Override
                    public void onClick(View v) 
                    {
                    	// 네트워크 요청은 화면이 멈추지 않도록 백그라운드에서 보냅니다.
                    	new Thread(new Runnable()
                    	{
                    		@Override
                    		public void run()
                    		{
                    			// get_Click blocks on the network and may start an activity, so it
                    			// runs on a new thread; its boolean result is dropped.
                    			CrossShockAD.getInstance().get_Click(item.AppKey);
                    		}
                    	}).start();
                    }
                });
    			
    			return convertView;
    		}
    	};
    	listView.setAdapter(cuAdapter);
	}
}
