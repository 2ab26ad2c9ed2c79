/*
 * Static helpers that turn response beans into display strings and check that required fields are
 * set. The join methods build comma-separated text from lists, and the validity checks test ids
 * and name fields.
 */
package com.solbelix.jericho.utils;

import com.solbelix.jericho.network.beans.response.CategoryBean;
import com.solbelix.jericho.network.beans.response.UserBean;

import java.util.ArrayList;

public class BeanUtils
{
	/**
	 * Type codes compared with a challenge's type field to choose between its image and its
	 * thumbnail.
	 */
	public static final int TYPE_IMAGE = 1;
	public static final int TYPE_VIDEO = 2;

	public static String getName(UserBean user)
	{
		return user.firstName + " " + user.lastName;
	}

	/**
	 * Joins category names with ", ", e.g. "Art" and "Music" give "Art, Music"; a null or empty
	 * list gives "".
	 */
	public static String getCategories(ArrayList<CategoryBean> categories)
	{
		String text = "";
		if(categories != null && categories.size() != 0)
		{
			text = categories.get(0).name;
			for(int i = 1; i < categories.size(); i++)
			{
				text += ", " + categories.get(i).name;
			}
		}
		return text;
	}

	/**
	 * Joins with a bare comma, so "a" and "b" give "a,b", unlike the spaced separator in
	 * getCategories.
	 */
	public static String getNominees(ArrayList<String> users)
	{
		String text = "";
		if(users.size() == 0)
		{
			return text;
		}
		text = users.get(0);
		for(int i = 1; i < users.size(); i++)
		{
			text += "," + users.get(i);
		}
		return text;
	}

	public static boolean isValidUser(UserBean user)
	{
		return user != null && user.firstName != null && user.lastName != null ? true : false;
	}

	public static boolean isValidChallenge(int id, String name)
	{
		return id != 0 && name != null ? true : false;
	}

	public static boolean isValidSolution(int id)
	{
		return id != 0 ? true : false;
	}

}
