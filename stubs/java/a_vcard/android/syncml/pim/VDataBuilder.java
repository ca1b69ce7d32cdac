/*
 * Stand-in for VDataBuilder of the a_vcard library (a port of Android's old android.syncml.pim vCard
 * parser), which no registry serves. Collects the cards that VCardParser reads, one VNode each.
 */
package a_vcard.android.syncml.pim;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the library's builder, this has no callbacks; the parser adds to vNodeList itself.
 */
public class VDataBuilder {
	public List<VNode> vNodeList = new ArrayList<VNode>();
}
