package com.telnerix.android.engine.notifications;

import java.util.List;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import com.jalvedex.papayaandroidpark.R;

public class ZongNotificationActivity extends Activity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// The layout must be set before findViewById, or the label lookup returns null.
		setContentView(R.layout.addim);

		 
        TextView status = (TextView) findViewById(R.id.label);
      
        // Any exception below, such as from an intent without data or a URI path without segments,
        // is swallowed, so the label keeps its layout text.
        try
        {
        		// access the incoming data from the intent
        		Intent mIntent = getIntent();
        		Uri data = mIntent.getData();
        	        				
	        	// extract the game name from the intent
	        	List<String> gameNameSegment = data.getPathSegments();
	        	String gameName = gameNameSegment.get(0);
	            		
	            // extract amount of credits purchased 
	            final String amountOfCredits = data.getQueryParameter("creditsAmount");
	            		
	            // extract the price spent on credits
	            final String price = data.getQueryParameter("price");
	            		            
	        	// extract the confirmation from the incoming notification
	        	final String confirmationId = data.getQueryParameter("confirmationId");
	        		
	        	// A missing query parameter appears here as the text null rather than causing a
	        	// failure.
	        	status.setText("You have received " + amountOfCredits +
	        				" credits for the " + gameName +
	        				" game for a total price of $" +
	        				price +
	        				". Your confirmation id is " +
	        				confirmationId);
	           
        }
        catch (Exception e) {
            // do nothing
        }
		
	}

}
