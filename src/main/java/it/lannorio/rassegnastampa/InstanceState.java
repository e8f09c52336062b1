package it.lannorio.rassegnastampa;

import java.util.ArrayList;

public class InstanceState {
	
	
	/**
	 * Null until filled in; code that reads it assumes it is set.
	 */
	ArrayList <FeedInfo> feeds = null;

}
