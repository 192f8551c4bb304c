/*
 * Keeps a TabHost and a group id in static fields, so every HostTab instance shares them;
 * getGroupID turns any non-positive stored id into 0.
 */
package by.telsara.minimarket;

import android.widget.TabHost;

public class HostTab{
		private static TabHost tabHost;
		private static long  group_id_to_transfer;
		
		
		public TabHost getTab(){
			return tabHost;
		}
		public void setTab(TabHost tab) {
			HostTab.tabHost = tab;
		}
		public long getGroupID() {
			if (group_id_to_transfer > 0) {
				return group_id_to_transfer;
			}
			return 0;
		}
		public void setGroupID(long group_id) {
			group_id_to_transfer = group_id;
		}
}
