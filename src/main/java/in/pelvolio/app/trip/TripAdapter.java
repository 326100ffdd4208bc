/*
 * Shows the trips built by TripActivity as list rows. Each position holds a TripRecord string that
 * getView parses back and spreads across ten text views. Row views are recycled through a holder
 * kept in the row's tag, so findViewById runs only when a row is inflated.
 */
package in.pelvolio.app.trip;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import in.pelvolio.app.R;

public class TripAdapter extends ArrayAdapter<String> {
    private final Context context;
    private String[] items;

    /**
     * One reference per text view in a trip row, filled once when the row is inflated.
     */
    static class TripViewHolder {
        TextView fromTimeLabel;
        TextView toTimeLabel;
        TextView distanceLabel;
        TextView idlingLabel;
        TextView durationLabel;
        TextView tripNo;
        TextView fromLocation;
        TextView toLocation;
        TextView startDate;
        TextView endDate;
    }
    public TripAdapter(final Context context, String[] values, final TripActivity tripActivity) {
        super(context, R.layout.feedrow, values);
        this.context=context;
        this.items=values;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TripViewHolder holder;
        View rowView = convertView;

        // Only a fresh row is inflated; a recycled row reuses its holder, and every field below is
        // rewritten so no text from the previous position remains.
        if(rowView==null){

            LayoutInflater inflater=(LayoutInflater)context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView=inflater.inflate(R.layout.triprow_new, parent, false);
            holder=new TripViewHolder();
            holder.fromLocation=(TextView) rowView.findViewById(R.id.fromLocation);
            holder.toLocation=(TextView) rowView.findViewById(R.id.toLocation);
            holder.startDate=(TextView) rowView.findViewById(R.id.start_date);
            holder.endDate=(TextView) rowView.findViewById(R.id.end_date);
            holder.fromTimeLabel=(TextView) rowView.findViewById(R.id.fromTimeLabel);
            holder.toTimeLabel=(TextView) rowView.findViewById(R.id.toTimeLabel);
            holder.distanceLabel=(TextView) rowView.findViewById(R.id.distanceLabel);
            holder.idlingLabel=(TextView) rowView.findViewById(R.id.idlingLabel);
            holder.durationLabel=(TextView) rowView.findViewById(R.id.durationLabel);
            holder.tripNo=(TextView) rowView.findViewById(R.id.tripNo);
            rowView.setTag(holder);

        }else{
            holder=(TripViewHolder) rowView.getTag();
        }

        // The items are the strings TripActivity made with TripRecord.toString, so parse restores
        // the same twelve fields.
        String record= items[position];

        TripRecord tripRecord = new TripRecord();
        tripRecord.parse(record);

        holder.fromTimeLabel.setText(tripRecord.getStartTime());
        holder.toTimeLabel.setText(tripRecord.getEndTime());
        // getDistance appends " Km", so a stored "12.5" shows as "12.5 Km".
        holder.distanceLabel.setText(tripRecord.getDistance());
        // The idling label shows the stoppage time, which reads "0 mins" when the server sent "0".
        holder.idlingLabel.setText(tripRecord.getStoppageTime());
        holder.durationLabel.setText(tripRecord.getTimeTaken());
        holder.tripNo.setText(tripRecord.getTripNo());
        holder.startDate.setText(tripRecord.getStartDate());
        holder.endDate.setText(tripRecord.getEndDate());

        holder.fromLocation.setText(tripRecord.getStartPoint());
        holder.toLocation.setText(tripRecord.getEndPoint());

        return rowView;
    }

}
