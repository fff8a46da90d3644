/*
 * Fragment that holds an icon id, a title and a URL set through its setters. Its view shows only
 * the title.
 */
package com.brivozo.webapp;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class BaseFragment extends Fragment 
{  
    private int iconId;  
    private String title;  
    private String url;  
      
    public int getIconId() 
    {  
        return iconId;  
    }  
  
    public String getTitle() 
    {  
        return title;  
    }  
  
    public String getUrl() 
    {  
        return url;  
    }  

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		// With a null root, layout params on the XML root are not applied. The title must be set
		// before the view is created, because a later setTitle does not update the shown text.
		View view = inflater.inflate(R.layout.fragment, null, false);  
		  
        TextView titleView = view.findViewById(R.id.text);  
          
        titleView.setText(getTitle());  
          
        return view;  
	}
  
    public void setIconId(int iconId) 
    {  
        this.iconId = iconId;  
    }  
  
    public void setTitle(String title) 
    {  
        this.title = title;  
    }  
  
    public void setUrl(String url) 
    {  
        this.url = url;  
    }	
}
