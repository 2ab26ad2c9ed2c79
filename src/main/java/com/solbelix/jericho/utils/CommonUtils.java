/*
 * Builds clickable spans for TextViews, chiefly turning "{id:N}" mention tokens into the mentioned
 * user's name, linked to that user's profile. processMentionedUsers replaces each token in a
 * SpannableStringBuilder and rescans after every replacement. It then strips escape backslashes
 * and sets the text on the view. Links respond only once the view has a LinkMovementMethod, which
 * processMentionedUsers or makeLinksFocusable installs.
 */
package com.solbelix.jericho.utils;

import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.solbelix.jericho.R;
import com.solbelix.jericho.activities.profile.MyProfileActivity;
import com.solbelix.jericho.activities.profile.ProfileActivity;
import com.solbelix.jericho.network.beans.response.UserBean;
import com.solbelix.jericho.preferences.SessionManager;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommonUtils
{
	/**
	 * Adapts a View.OnClickListener to a ClickableSpan so callers can pass a plain listener.
	 */
	private static class ClickableString extends ClickableSpan
	{
		private View.OnClickListener mListener;

		public ClickableString(View.OnClickListener listener)
		{
			mListener = listener;
		}

		@Override
		public void onClick(View v)
		{
			mListener.onClick(v);
		}
	}

	/**
	 * The span covers the whole text, so a tap anywhere inside it calls the listener.
	 */
	public static SpannableString makeLinkSpan(CharSequence text, View.OnClickListener listener)
	{
		SpannableString link = new SpannableString(text);
		link.setSpan(new ClickableString(listener), 0, text.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		return link;
	}

	public static void makeLinksFocusable(TextView tv)
	{
		MovementMethod m = tv.getMovementMethod();
		// Leaves an existing LinkMovementMethod in place and installs one only when the view
		// allows link clicks.
		if((m == null) || !(m instanceof LinkMovementMethod))
		{
			if(tv.getLinksClickable())
			{
				tv.setMovementMethod(LinkMovementMethod.getInstance());
			}
		}
	}

	public static void processMentionedUsers(final Context context, TextView view, ArrayList<UserBean> mentioned, CharSequence text)
	{
		SpannableStringBuilder buffer = new SpannableStringBuilder(text);
		if(mentioned.size() > 0)
		{
			// Matches "{id:digits}" that is not preceded by a backslash and captures the digits.
			Pattern p = Pattern.compile("(?<!\\\\)\\{id:(\\d+)\\}", Pattern.DOTALL);
			Matcher m = p.matcher(text);
			while(m.find())
			{
				// Copied to a final local so the click handler keeps this match's id after the
				// matcher moves on.
				final String found = m.group(1);
				buffer.setSpan(new ClickableSpan()
				{
					@Override
					public void onClick(View widget)
					{
						// Tapping your own mention opens MyProfileActivity, and any other id opens
						// ProfileActivity with that id as the "id" extra. NEW_TASK is set because
						// the context may not be an Activity.
						String myId = SessionManager.getInstance(context).getUserID();
						if(myId.equals(found))
						{
							Intent intent = new Intent(context, MyProfileActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(intent);
						}
						else
						{
							Intent intent = new Intent(context, ProfileActivity.class);
							intent.putExtra("id", found);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(intent);
						}
					}

					@Override
					public void updateDrawState(TextPaint ds)
					{
						ds.setColor(context.getResources().getColor(R.color.ColorPrimary));
					}
				}, m.start(), m.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				// The token becomes the user's full name, e.g. "Hi {id:42}" with user 42 named
				// "Ann Lee" reads "Hi Ann Lee"; an id not in mentioned becomes "". The old
				// matcher's offsets no longer fit the changed buffer, so scanning restarts on the
				// buffer from its start, and replaced tokens no longer match, which ends the loop.
				buffer.replace(m.start(), m.end(), getNameFromId(found, mentioned));
				m = p.matcher(buffer);
				m.reset();
			}
			view.setMovementMethod(LinkMovementMethod.getInstance());
		}
		// Drop the backslash from escaped "\{" sequences
		int position = 0;
		// Each "\{" loses its backslash, e.g. "a\{b" becomes "a{b", and position moves past the
		// brace so the next search starts after it.
		while((position = TextUtils.indexOf(buffer, "\\{", position)) != -1)
		{
			buffer.replace(position, position + 1, "");
			position += 1;
		}
		view.setText(buffer);
	}

	/**
	 * Linear search of mentioned by id, where the first match wins.
	 */
	private static String getNameFromId(String id, ArrayList<UserBean> mentioned)
	{
		for(UserBean bean : mentioned)
		{
			if(bean.id.equals(id))
			{
				return BeanUtils.getName(bean);
			}
		}
		return "";
	}
}
