/*
 * Pairs a list of content items with a drawable ID in two public fields.
 */
package com.fensafen.dcloud.sdk;

import java.util.ArrayList;

public class ContentsListForeground {

	public ArrayList<DcloudContentData> mList;
	public int mDrawableId;
	
	public ContentsListForeground(ArrayList<DcloudContentData> list , int drawableId)
	{
		mList = list;
		mDrawableId =drawableId;
	}
}
