/*
 * Caches the text views of one cloud-storage history row so an adapter can fill them without
 * repeated lookups. Apart from the state and device-ID views, the fields come as label and value
 * pairs, for record type, service, cycle, begin time, expiry and order ID. The constructor does
 * every lookup once, and the class has no behaviour beyond holding these references.
 */
package object.p2pipcam.adapter.ListViewItems;

import android.view.View;
import android.widget.TextView;

import com.soldavio.lianya.R;

public class LuCloudHistoryItemViewHolde {

    public TextView    stateTextView;
    public TextView    devidValueTextView;

    public TextView    rectypeTextView;
    public TextView    rectypeValueTextView;

    public TextView    serviceTextView;
    public TextView    serviceValueTextView;

    public TextView    cycleTextView;
    public TextView    cycleValueTextView;

    public TextView    beginTimeTextView;
    public TextView    beginTimeValueTextView;

    public TextView    expireTextView;
    public TextView    expireValueTextView;

    public TextView    orderidTextView;
    public TextView    orderidValueTextView;



    /**
     * Each lookup uses this row layout's IDs. findViewById returns null for an ID the given view
     * lacks, so the view must be inflated from the matching layout.
     */
    public LuCloudHistoryItemViewHolde(View view){

        stateTextView   = (TextView)view.findViewById(R.id.state_textview);
        devidValueTextView   = (TextView)view.findViewById(R.id.devid_value_textview);


        rectypeTextView   = (TextView)view.findViewById(R.id.rectype_textview);
        rectypeValueTextView   = (TextView)view.findViewById(R.id.rectype_value_textview);

        serviceTextView   = (TextView)view.findViewById(R.id.service_textview);
        serviceValueTextView   = (TextView)view.findViewById(R.id.service_value_textview);


        cycleTextView   = (TextView)view.findViewById(R.id.cycle_textview);
        cycleValueTextView   = (TextView)view.findViewById(R.id.cycle_value_textview);


        beginTimeTextView   = (TextView)view.findViewById(R.id.begintime_textview);
        beginTimeValueTextView   = (TextView)view.findViewById(R.id.begintime_value_textview);


        expireTextView   = (TextView)view.findViewById(R.id.expire_textview);
        expireValueTextView   = (TextView)view.findViewById(R.id.expire_value_textview);


        orderidTextView   = (TextView)view.findViewById(R.id.orderid_textview);
        orderidValueTextView   = (TextView)view.findViewById(R.id.orderid_value_textview);

    }

}
