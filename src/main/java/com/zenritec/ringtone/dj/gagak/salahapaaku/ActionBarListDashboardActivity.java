/*
 * Abstract DashboardActivity base for list screens; concrete subclasses must implement onItemClick
 * to handle taps.
 */
package com.zenritec.ringtone.dj.gagak.salahapaaku;

import android.widget.AdapterView;

public abstract class ActionBarListDashboardActivity
  extends DashboardActivity
  implements AdapterView.OnItemClickListener
{
}
