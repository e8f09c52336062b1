/*
 * Mutable holder for the feed list, screen width and maximum image size.
 */
package it.lannorio.newsengine;

import it.lannorio.models.FeedInfo;

import java.util.ArrayList;

public class InstanceState {
	
	
	public ArrayList <FeedInfo> feeds = null;
	public int screenWidth;
	public int maxImageSize;

}
