/*
 * Holds the confirm button of a rounded-button row so an adapter can reach it without repeated
 * lookups.
 */
package object.p2pipcam.adapter.ListViewItems;

import android.view.View;
import android.widget.Button;

import com.soldavio.lianya.R;

public class LuCornerButtonItemViewHolde {

    public Button      confirmButton;

    public LuCornerButtonItemViewHolde(View view){

        confirmButton      =  view.findViewById(R.id.confirm_button);
    }
}
