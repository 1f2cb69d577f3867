/*
 * Array adapter that shows each string in the row's android.R.id.text1 TextView in opaque black.
 * It reuses convertView when one is given and otherwise inflates layoutId without attaching it to
 * the parent.
 */
package app.lobby;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class StringListAdapter extends ArrayAdapter<String>
	{
		public String[] items;
		public Context context;
		public int layoutId;
     
		public StringListAdapter(Context context, int layoutId, String[] items)
        {
			super(context, layoutId, items);
			this.items = items;
			this.context = context;
			this.layoutId = layoutId;
        }
		
		@Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
			View view = convertView;
			
			if (view == null)
			{
				LayoutInflater mInflater = 
					(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = mInflater.inflate(layoutId, parent, false);
			}
			
			// layoutId must contain a TextView with id text1, since its result is used without a
			// null check.
			TextView text1 = (TextView)view.findViewById(android.R.id.text1);
			text1.setTextColor(0xFF000000);
			text1.setText(items[position]);
			return view;
		}
	}
