package com.welvavex.urbanforestry.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.welvavex.urbanforestry.R;

import app.datefilter.DrawerActivity;
import app.core2.SettingsManager;

public class SettingsHelpActivity extends DrawerActivity  {

	public TextView versionText=null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		Intent intent=getIntent();
		Bundle extras=intent.getExtras();
		// With no extras, or a mode other than 2 or 3, no layout is set and the screen stays
		// empty.
		if(extras!=null)
		{
			// A missing "dislayMode" reads as 0 from getInt, which matches no case.
			int mode=extras.getInt("dislayMode");
			String tiltle=extras.getString("activityTitle");
			switch(mode)
			{

			case 2: // About.
			{
				
				
				String versionInformation=extras.getString("arrData");
				
				setContentView(R.layout.settings_help_about);
                
             
                versionText =  (TextView) findViewById(R.id.version);
                
               // The layout's existing version label stays as a prefix, with a space before the
               // appended data.
               versionText.append(" "+versionInformation);
                TextView termsConditionsLink =(TextView) findViewById(R.id.tv_about_content_1);
                termsConditionsLink.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View view) {
						Intent launchActivity=new Intent(SettingsHelpActivity.this, TermsConditionsWebViewActivity.class);									    
						startActivity(launchActivity);
					}
				});
                
                TextView copyrightLink =(TextView) findViewById(R.id.tv_about_content_2);
                copyrightLink.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View view) {
						openUrl(getString(R.string.copyright_url));
					}
				});
                ImageButton backButton=(ImageButton)findViewById(R.id.btn_back);
				backButton.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View view) 
					{
						onBackPressed();
						
					}
				});

				break;	

			}
			case 3: // Feedback.
				
				
				// arrData is never reassigned, so the click listener below can capture it as
				// effectively final.
				String arrData=extras.getString("arrData");

				
					setContentView(R.layout.settings_help_feedback);
					final TextView feedbackContent=(TextView)findViewById(R.id.txt_feedback_content);
					Button sendFeedback=(Button) findViewById(R.id.btn_send_feedback);
					sendFeedback.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) 
						{
							//Appends the feedback to the data passed in
							String feedbackData=arrData+"\n\n"+"Feedback: \n";
							//Get the feedback content
							String feedback=feedbackContent.getText().toString();
							// For example, arrData "v1" and typed text hi give the body
							// "v1\n\nFeedback: \n\"hi\"".
							feedbackData=feedbackData+"\""+feedback+"\"";
							//set the sender intent
							Intent i = new Intent(Intent.ACTION_SEND);
							// This type asks the chooser for apps that handle email messages.
							i.setType("message/rfc822");
							i.putExtra(Intent.EXTRA_EMAIL  ,new String[] { SettingsManager.getFeedbackEmail(SettingsHelpActivity.this) });
							i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.help_feedback_email_subject));
							i.putExtra(Intent.EXTRA_TEXT, feedbackData);
							startActivity(Intent.createChooser(i,getString(R.string.help_feedback_send_via)));
							// Closing the form right after the chooser opens means returning from
							// the mail app goes back to the previous screen.
							finish();
						}
					});
					// Create back button action
					ImageButton backButton=(ImageButton)findViewById(R.id.btn_back);
					backButton.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View view) {
							onBackPressed();
							
						}
					});
				
				break;

			}

		}
	}

	@Override
	public void onDestroy() {
		// Only defers to the superclass.
		super.onDestroy();
	}

}
