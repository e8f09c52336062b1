/*
 * Holds one feed entry, turning its title and category into display text and its publish date into
 * a relative date string once, when the item is built.
 */
package it.lannorio.newsengine;

import android.text.Html;

import java.util.Date;

import org.ocpsoft.prettytime.PrettyTime;

public class FeedItem{
    CharSequence Title;
    Date PubDate;
    String PrettyPubDate;
    String Link;
    String Content;
    String Summary;
    String Img;
    CharSequence Category;
    
    /**
     * HTML parsing runs only if a '<' or '&' is present: "A &amp; B" goes through Html.fromHtml
     * and reads "A & B", while "Plain" is returned unchanged; null gives an empty string.
     */
    public static CharSequence getCharSeqFromString(String in){
    	CharSequence out;
    	
    	if(in != null){
        	boolean tags = false;

        	int sl = in.length(); 
    		for(int i = 0; i < sl; i++)
    			if(in.charAt(i) == '<' || in.charAt(i) == '&'){
    				tags = true;
    				break;
    			}
    		
    		if(tags){
    			out = Html.fromHtml(in);
    		}
    		else{
    			out = in;
    		}
    	}
    	else
    		out = "";
    	
    	return out;
    }

    /**
     * df must be non-null whenever _PubDate is non-null; Summary is not set here and stays null
     * until setSummary.
     */
    public FeedItem(String _Title, String _Link, Date _PubDate, PrettyTime df){
    	if(_Title == null)
    		this.Title = "";
    	else{
        	this.Title = getCharSeqFromString(_Title);
    	}

        Link = _Link;
        PubDate = _PubDate;

        if(PubDate != null)
            PrettyPubDate = df.format(PubDate);
        else
            PrettyPubDate = "";

        Content = null;
        Img = null;
        Category = null;
    }

    public String getContent() {
        return Content;
    }

    public void setContent(String content) {
        Content = content;
    }

    public String getImg() {
        return Img;
    }

    public void setImg(String img) {
        Img = img;
    }

    public String getSummary() {
        return Summary;
    }

    public void setSummary(String summary) {
        Summary = summary;
    }
    
    public void setCategory(String category){
    	this.Category = getCharSeqFromString(category);
    }
}
