/*
 * Turns an array of "::"-joined feed strings into list rows. For each position, getView parses the
 * string into a FeedItem, writes its label and a "type at time" message, and picks an icon from
 * the type. Rows are recycled through a view holder stored in each row's tag.
 */
package in.pelvolio.app.feed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import in.pelvolio.app.R;

public class FeedAdapter extends ArrayAdapter<String> {
    /**
     * Used to reach the layout inflater service when a row has to be built fresh.
     */
    private final Context context;
    /**
     * The backing strings, read by position; getView parses one on every call rather than keeping
     * parsed items.
     */
    private String[] items;

    /**
     * Keeps a row's three child views so a recycled row skips findViewById; the holder lives in
     * the row's tag.
     */
    static class FeedViewHolder {
        TextView label;
        TextView message;
        ImageView typeIcon;
    }
    public FeedAdapter(Context context, String[] items) {
        super(context, R.layout.feedrow, items);
        this.context=context;
        this.items=items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FeedViewHolder holder;
        View rowView = convertView;

        // convertView is null only when the list has no recycled row to offer, so only then are
        // the layout inflated and a holder built.
        if(rowView==null){

            LayoutInflater inflater=(LayoutInflater)context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView=inflater.inflate(R.layout.feedrow, parent, false);
            holder=new FeedViewHolder();
            holder.label=(TextView) rowView.findViewById(R.id.label);
            holder.typeIcon=(ImageView)rowView.findViewById(R.id.typeIcon);
            holder.message=(TextView) rowView.findViewById(R.id.message);
            rowView.setTag(holder);

        }else{
            holder=(FeedViewHolder) rowView.getTag();
        }

        // position indexes this array directly, so it must stay within the array given to the
        // constructor.
        String feedItem= items[position];

        FeedItem item=new FeedItem();
        item.parse(feedItem);

        holder.label.setText(item.getLabel());

        // For the string "idling::10:30::Truck 7" the message reads "idling at 10:30".
        holder.message.setText(item.getType()+" at "+item.getTime());

        // Types match case-insensitively; "overspeeding" and any unlisted type both get the
        // generic icon.
        if(item.getType().equalsIgnoreCase("idling")){
            holder.typeIcon.setImageResource(R.drawable.idle);
        }else if(item.getType().equalsIgnoreCase("overspeeding")){
            holder.typeIcon.setImageResource(R.drawable.generic);
        }else if(item.getType().equalsIgnoreCase("geozone entry")){
            holder.typeIcon.setImageResource(R.drawable.geofence_entry);
        }else if(item.getType().equalsIgnoreCase("geozone exit")){
            holder.typeIcon.setImageResource(R.drawable.geofence_exit);
        }else if(item.getType().equalsIgnoreCase("stopped")){
            holder.typeIcon.setImageResource(R.drawable.stop);
        }else{
            holder.typeIcon.setImageResource(R.drawable.generic);
        }

        return rowView;
    }
}
