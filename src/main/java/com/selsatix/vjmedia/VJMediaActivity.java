package com.selsatix.vjmedia;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;

public class VJMediaActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vjmedia);
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_vjmedia, menu);
		return true;
	}
	
	
}
