/*
 * Public references to the views that show one report row's name, icon, date, time, duration and
 * type.
 */
package eu.mirevan.callreport.core;

import android.widget.ImageView;
import android.widget.TextView;

public class ViewRecord {

    public TextView name;
    public ImageView icon;
    public TextView date;
    public TextView time;
    public TextView duration;
    public ImageView type;

}
