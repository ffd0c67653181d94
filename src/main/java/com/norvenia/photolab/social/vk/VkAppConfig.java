/*
 * Holds the app id used for the login URL and the a_2 object.
 */
package com.norvenia.photolab.social.vk;

public class VkAppConfig
{
	public static String appId = "YOUR_VK_APP_ID";
}
