package com.norvenia.photolab.activities;

class PopupsSwitchMap
{
	// maps each popup kind to its switch case
	static final int[] $SwitchMap$com$norvenia$photolab$activities$StickersActivity$Popups =
		new int[StickersActivity.Popups.values().length];

	static
	{
		try
		{
			$SwitchMap$com$norvenia$photolab$activities$StickersActivity$Popups[StickersActivity.Popups.FontPicker.ordinal()] = 1;
		}
		catch (final NoSuchFieldError error)
		{
		}
		try
		{
			$SwitchMap$com$norvenia$photolab$activities$StickersActivity$Popups[StickersActivity.Popups.ColorPicker.ordinal()] = 2;
		}
		catch (final NoSuchFieldError error)
		{
		}
	}
}
