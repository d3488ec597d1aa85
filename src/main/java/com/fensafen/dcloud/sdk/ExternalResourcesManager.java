/*
 * Looks up drawables and colors by name at run time, using Resources.getIdentifier against the
 * package of the Context given to the constructor. Each KEY_ constant is one such resource entry
 * name. A name with no matching resource of the requested type resolves to id 0, and each method
 * handles that case differently. The Resources object and the package name are captured once at
 * construction and reused by every lookup.
 */
package com.fensafen.dcloud.sdk;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

class ExternalResourcesManager {
	/**
	 * Entry names passed to the lookup methods. Each must match a resource of the requested type
	 * in the context's package, or the lookup resolves to id 0.
	 */
	public static final String KEY_EDIT_SWING_START 	= "dcloud_edit_swing_start";
	public static final String KEY_EDIT_SWING_END 		= "dcloud_edit_swing_end";
	public static final String KEY_EDIT_TELOP_START 	= "dcloud_edit_telop_start";
	public static final String KEY_EDIT_TELOP_END 		= "dcloud_edit_telop_end";

	public static final String KEY_PALETTE_TAB_BACKGROUND		= "dcloud_palette_tab_background";
	public static final String KEY_PALETTE_TAB_PALETTE			= "dcloud_palette_tab_palette";
	public static final String KEY_PALETTE_TAB_CLOUD_PAID		= "dcloud_palette_tab_cloud";
	public static final String KEY_PALETTE_TAB_CLOUD_FREE		= "dcloud_palette_tab_cloud_free";
	public static final String KEY_PALETTE_TAB_CLOUD_NOT_LOGIN	= "dcloud_palette_tab_cloud_not_login";

	public static final String KEY_PALETTE_BUTTON_CLOUD 			= "dcloud_palette_button_cloud";
	public static final String KEY_PALETTE_BUTTON_SEARCH 		= "dcloud_palette_button_search";
	public static final String KEY_PALETTE_BUTTON_SETTINGS 		= "dcloud_palette_button_settings";

	public static final String KEY_PALETTE_CTRLBAR_OPEN_BACK   	= "dcloud_menu_open_background";
	public static final String KEY_PALETTE_CTRLBAR_OPEN   		= "dcloud_menu_open_normal";
	public static final String KEY_PALETTE_CTRLBAR_CLOSE_BACK  	= "dcloud_menu_close_background";
	public static final String KEY_PALETTE_CTRLBAR_CLOSE  		= "dcloud_menu_close_normal";
	public static final String KEY_PALETTE_CTRLBAR_SETTING  		= "dcloud_menu_edit";
	public static final String KEY_PALETTE_CTRLBAR_SEARCH  		= "dcloud_menu_search";
	public static final String KEY_PALETTE_CTRLBAR_ADD  			= "dcloud_menu_more";
	public static final String KEY_PALETTE_CTRLBAR_LOCK_BACK  	= "dcloud_menu_locked_background";
	public static final String KEY_PALETTE_CTRLBAR_LOCK  		= "dcloud_menu_lock";
	public static final String KEY_PALETTE_CTRLBAR_ICONBACK  	= "dcloud_menu_icon_back";
	public static final String KEY_PALETTE_CTRLBAR_SYNC  		= "dcloud_menu_sync";
	public static final String KEY_PALETTE_CTRLBAR_SYNCING  		= "dcloud_sync_menu_close";
	public static final String KEY_PALETTE_CTRLBAR_BACKGROUND  	= "dcloud_menu_background";

	public static final String KEY_PALETTE_ICON_SYNC  			= "dcloud_palette_icon_sync";
	public static final String KEY_PALETTE_ICON  		  		= "dcloud_palette_icon";

	public static final String KEY_PALETTE_INFOMATION_FAVORITE_EMOJI 		= "dcloud_nocontent_favoriteemoji";
	public static final String KEY_PALETTE_INFOMATION_FAVORITE_PICTURE 	= "dcloud_nocontent_favoritestamp";
	public static final String KEY_PALETTE_INFOMATION_MYDECO 				= "dcloud_nocontent_mydecome";
	public static final String KEY_PALETTE_INFOMATION_SERACH 				= "dcloud_nocontent_search";

	public static final String KEY_PALETTE_ARROW_LEFT		 			= "dcloud_palette_arrow_left";
	public static final String KEY_PALETTE_ARROW_RIGHT		 			= "dcloud_palette_arrow_right";
	public static final String KEY_PALETTE_ARROW_DOWN		 			= "dcloud_palette_arrow_down";

	public static final String KEY_PALETTE_INDICATOR					= "dcloud_palette_indicator";
	public static final String KEY_PALETTE_BACKGROUND					= "dcloud_palette_background";
	public static final String KEY_PALETTE_INDICATOR_BACKGROUND		= "dcloud_palette_indicator_background";
	public static final String KEY_PALETTE_LOADING		 				= "dcloud_palette_loading";
	public static final String KEY_LOADING_ICON		 					= "dcloud_loading_icon";
	public static final String KEY_ERROR_ICON		 					= "dcloud_error_icon";
	public static final String KEY_PALETTE_PALETTE_SHADOW_VERTICAL 		= "dcloud_palette_scroll_shadow_vertical";

	public static final String KEY_PALETTE_DIALOG_OK			 		= "dcloud_dialog_ok";
	public static final String KEY_PALETTE_DIALOG_SEARCH				= "dcloud_dialog_search";
	public static final String KEY_PALETTE_DIALOG_INPUTFORM			= "dcloud_dialog_form";

	public static final String KEY_PALETTE_PAGE_LOADING					= "dcloud_palette_page_loading";

	public static final String KEY_PALETTE_EDITCTRL_BACKGROUND			= "dcloud_cursor_background";
	public static final String KEY_PALETTE_EDITCTRL_UP					= "dcloud_cursor_up";
	public static final String KEY_PALETTE_EDITCTRL_DOWN				= "dcloud_cursor_below";
	public static final String KEY_PALETTE_EDITCTRL_LEFT				= "dcloud_cursor_left";
	public static final String KEY_PALETTE_EDITCTRL_RIGHT				= "dcloud_cursor_right";
	public static final String KEY_PALETTE_EDITCTRL_DEL					= "dcloud_backspace";
	public static final String KEY_PALETTE_EDITCTRL_ENTER				= "dcloud_indention";

	public static final String KEY_DIALOG_BUTTON_CLOSE					= "dcloud_dialog_close";
	public static final String KEY_DIALOG_BUTTON_BACKGROUND				= "dcloud_dialog_button";
	public static final String KEY_DIALOG_DISCRIPTION_ADD				= "dcloud_dialog_description_add";
	public static final String KEY_DIALOG_INSTRUCTION_ADD				= "dcloud_dialog_instruction_icon_add";
	public static final String KEY_DIALOG_INSTRUCTION_LINE				= "dcloud_dialog_instruction_line";
	public static final String KEY_DIALOG_INSTRUCTION_LOGO				= "dcloud_dialog_instruction_logo";
	public static final String KEY_DIALOG_DISCRIPTION_SYNC				= "dcloud_dialog_description_sync";
	public static final String KEY_DIALOG_DISCRIPTION_EDIT				= "dcloud_dialog_description_edit";
	public static final String KEY_DIALOG_DISCRIPTION_SEARCH			= "dcloud_dialog_description_search";
	public static final String KEY_DIALOG_INSTRUCTION_SERACH			= "dcloud_dialog_instruction_icon_search";

	/**
	 * Taken from the constructor's Context; every lookup searches this package.
	 */
	private String mPackage;
	private Resources mResources;

	public ExternalResourcesManager(Context context){
		mResources = context.getResources();
		mPackage = context.getPackageName();
	}

	public int getDrawableResourceId(String key){
		// Returns 0 when no drawable of that name exists, so callers must check the id before
		// using it.
		return mResources.getIdentifier(key, "drawable", mPackage);
	}

	public int getColorResourceId(String key){
		// Searches only the color type; returns 0 when the name is absent.
		return mResources.getIdentifier(key, "color", mPackage);
	}

	public ColorStateList getColorStateList(String key){
		// The key is resolved as a drawable, not a color, so the state list must be found under
		// that type. An unknown key gives id 0, for which Resources.getColorStateList throws
		// Resources.NotFoundException.
		final int resid = mResources.getIdentifier(key, "drawable", mPackage);
		return mResources.getColorStateList(resid);
	}

	public Drawable getDrawable(String key){
		Drawable drawable	= null;
		final Resources res = mResources;
		int resid = res.getIdentifier(key, "drawable", mPackage);
		// An unknown name yields null instead of an exception.
		if(resid != 0){
			drawable = res.getDrawable(resid);
		}
		return drawable;
	}

	public Drawable getDrawable(int resid){
		// No zero check here: the id goes straight to Resources.getDrawable, which throws
		// Resources.NotFoundException for an id that does not exist.
		return mResources.getDrawable(resid);
	}
}
