/*
 * Stand-in for PropertyNode of the a_vcard library (a port of Android's old android.syncml.pim
 * vCard parser), which no registry serves. One property line of a vCard, with only the fields
 * VCardHelper reads; the parsing itself is done by vinnie (see vcard.VCardParser).
 */
package a_vcard.android.syncml.pim;

import java.util.HashSet;
import java.util.Set;

public class PropertyNode {
	/** Property name without its group, upper-cased (item1.TEL gives TEL). */
	public String propName;
	/** Decoded value; structured values keep their components joined with ";". */
	public String propValue;
	/** The TYPE values, upper-cased, from every syntax (TEL;CELL, TYPE=cell, TYPE=CELL,VOICE, TYPE="cell,voice"). */
	public Set<String> paramMap_TYPE = new HashSet<String>();
}
