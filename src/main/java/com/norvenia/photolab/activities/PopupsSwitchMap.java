package com.norvenia.photolab.activities;

/**
 * Gives each popup kind a case number, 1 for the font picker and 2 for the color picker.
 */
class PopupsSwitchMap
{
	// maps each popup kind to its switch case
	static final int[] POPUP_CASES =
		new int[StickersActivity.Popups.values().length];

	/**
	 * Entries not set here keep the int default 0.
	 */
	static
	{
		try
		{
			POPUP_CASES[StickersActivity.Popups.FontPicker.ordinal()] = 1;
		}
		catch (final NoSuchFieldError error)
		{
		}
		try
		{
			POPUP_CASES[StickersActivity.Popups.ColorPicker.ordinal()] = 2;
		}
		catch (final NoSuchFieldError error)
		{
		}
	}
}
