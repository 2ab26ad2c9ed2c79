package com.solbelix.jericho.utils;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * A plain spinner dialog that blocks the screen while a sign-in request runs.
 */
public class ProgressDialogUtils
{
	public static ProgressDialog initProgressDialog(Activity activity)
	{
		ProgressDialog progressDialog = new ProgressDialog(activity);
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		return progressDialog;
	}

	public static void showProgressDialog(ProgressDialog progressDialog)
	{
		if(progressDialog != null && !progressDialog.isShowing())
		{
			progressDialog.show();
		}
	}

	/**
	 * Safe to call when the dialog is not showing.
	 */
	public static void dismissProgressDialog(ProgressDialog progressDialog)
	{
		if(progressDialog != null && progressDialog.isShowing())
		{
			progressDialog.dismiss();
		}
	}
}
