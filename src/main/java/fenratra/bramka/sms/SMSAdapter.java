/*
 * Binds a list of SMSItem records to list rows and picks one of four row layouts for each item
 * from its typ and the SystemTools.duzaczcionka setting. getView inflates a layout only when no
 * recycled view is passed in. It then fills the body text, optionally through Emoty, and the date
 * line, optionally extended with a status from SystemTools.raportydb. Last it sets an optional
 * image, and it registers the body view for the hosting Activity's context menu.
 */
package fenratra.bramka.sms;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

public class SMSAdapter extends ArrayAdapter<SMSItem> {

	  /**
	   * The same list given to the superclass, read by position in getItemViewType and getView.
	   */
	  private ArrayList<SMSItem> objects;

	  public SMSAdapter(Context context, int textViewResourceId,
	    ArrayList<SMSItem> objects) {
	   super(context, textViewResourceId, objects);
	   this.objects = objects;

	  }
	  /**
	   * Must cover the range 0 to 3 returned by getItemViewType, so that the list recycles a view
	   * only into a row of the same layout.
	   */
	  @Override
	  public int getViewTypeCount() {
	      return 4; // Count of different layouts
	  }

	  @Override
	  public int getItemViewType(int position) {
		  if(objects.size()<position) return 0;
	      // Example: with duzaczcionka "n", typ "2" gives 1 and any other typ gives 0; with any
	      // other duzaczcionka value they give 3 and 2. getTyp must not return null here.
	      return SystemTools.duzaczcionka.contentEquals("n") ? (objects.get(position).getTyp().contentEquals("2") ? 1 : 0) : (objects.get(position).getTyp().contentEquals("2") ? 3 : 2); // Layout type: sent/received, normal/large font (0-3)
	  }

	  @Override
	  public View getView(int position, View convertView, ViewGroup parent) {
	   View v = convertView;
	   if(objects.size()>position)
	   {
	   SMSItem i = objects.get(position);
	   // The layout is chosen only when inflating; a recycled convertView is reused as it is.
	   if (v == null) {
	    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    int type = getItemViewType(position);
	    if(type == 1) v =  inflater.inflate(R.layout.sms_itemlist, null);
	    if(type == 0) v =  inflater.inflate(R.layout.sms_itemlist_odb, null);
	    if(type == 3) v =  inflater.inflate(R.layout.sms_itemlist_big, null);
	    if(type == 2) v =  inflater.inflate(R.layout.sms_itemlist_odb_big, null);
	   }
	   if (i != null)
	   {
	    TextView d = (TextView) v.findViewById(R.id.data);
	    TextView b = (TextView) v.findViewById(R.id.body);
	    // Each view lookup is null-checked, so a layout may leave out any of these views.
	    if(b!=null)
	    {
	    String body = i.getBody() == null ? "" : i.getBody();
		if(SystemTools.emoty.contentEquals("t"))
		{
	      SpanableClass sc = Emoty.getSmiledText(this.getContext(), body);
	      b.setText(sc.tekst);
	      
	      }
		  else
		  {
			  b.setText(body);
		  }
	    // getSmsid must be non-null, and the adapter's context must be an Activity for the cast
	    // below.
	    b.setContentDescription(i.getSmsid().toString());
		  ((Activity)this.getContext()).registerForContextMenu(b);
	    }
	    String data = i.getDataczas();
	    if(d!=null)
	    {
	    	if(SystemTools.raporty.contentEquals("t") && i.getTyp().contentEquals("2"))
	    	{
	    		// The lookup is keyed on orgbody, the text before findFoto stripped any image
	    		// marker, together with the number and dataczas2.
	    		String[] raporty = SystemTools.raportydb.status(i.getNumer(), i.getOrgbody(), i.getDataczas2());
	    		if(raporty!=null)
	    		{
		        // Example: a first field "abcdefg" is cut to "abcde" and shown as " [ABCDE] "
		        // followed by the second field, which gets a default label when it is null or the
		        // text "null".
		        if(raporty[0]!=null && raporty[0].length()>4) raporty[0] = raporty[0].substring(0, 5);
		        if(raporty[1]==null || raporty[1].contentEquals("null")) raporty[1] = "łączenie";
		        if(raporty[0]!=null && raporty[0].length()>0) data+=" ["+raporty[0].toUpperCase(Locale.getDefault())+"] "+raporty[1];
	    		}
	    	}
	    	 d.setText(data);
	    }
	    ImageView im = (ImageView) v.findViewById(R.id.image);
	    if(im!=null)
	    {
	    	// Setting null in the else branch clears a bitmap left over from a recycled row.
	    	if(i.getImage()!=null)
	    	{
	    		im.setImageBitmap(i.getImage());
	    		im.setAdjustViewBounds(true);
	    	}
	    	else
	    	im.setImageBitmap(null);
	    }
	   }
	   }
	   // For an out-of-range position convertView is returned unchanged, which may be null.
	   return v;
	  }

	 }
