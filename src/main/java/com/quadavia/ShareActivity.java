package com.quadavia;

import android.content.Intent;
import android.os.Bundle;

import com.quadavia.Controllers.LoginController;
import com.quadavia.Utils.CmnUtils;

public class ShareActivity extends FlexActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Any throwable, including from the share view, is handled here instead of crashing
		// creation.
		try
		{
			boolean isUserLoggedIn = LoginController.getLoggedInUser() != null;

			//show share intent:
			if(isUserLoggedIn && savedInstanceState==null) //if screen was rotated we don't want to restart the whole activity (would mess up overlapping fragments etc)
				showViewForShareIntent(getIntent());

			//go back to main activity if user is not (or no longer) logged in:
			if(LoginController.getLoggedInUser() == null)
			{
				CmnUtils.makeAndShowToast(R.string.error_unauthorized);
				Intent intent = new Intent(this, MainActivity.class);
				startActivity(intent);
			}

		}catch(Throwable err) {CmnUtils.handleException(err);}
	}
}
