/*
 * Stand-in for VNode of the a_vcard library (a port of Android's old android.syncml.pim vCard
 * parser), which no registry serves. One BEGIN:VCARD ... END:VCARD card: its properties in file order.
 */
package a_vcard.android.syncml.pim;

import java.util.ArrayList;

public class VNode {
	public ArrayList<PropertyNode> propList = new ArrayList<PropertyNode>();
}
