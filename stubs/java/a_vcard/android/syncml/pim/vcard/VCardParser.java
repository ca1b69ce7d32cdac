/*
 * Stand-in for VCardParser of the a_vcard library (a port of Android's old android.syncml.pim vCard
 * parser), which no registry serves. It keeps only what VCardHelper calls and hands the reading of
 * the text (line folding, quoted-printable, parameters of vCard 2.1, 3.0 and 4.0) to the served
 * library vinnie (com.github.mangstadt:vinnie).
 */
package a_vcard.android.syncml.pim.vcard;

import a_vcard.android.syncml.pim.PropertyNode;
import a_vcard.android.syncml.pim.VDataBuilder;
import a_vcard.android.syncml.pim.VNode;

import com.github.mangstadt.vinnie.VObjectProperty;
import com.github.mangstadt.vinnie.io.Context;
import com.github.mangstadt.vinnie.io.SyntaxRules;
import com.github.mangstadt.vinnie.io.VObjectDataAdapter;
import com.github.mangstadt.vinnie.io.VObjectPropertyValues;
import com.github.mangstadt.vinnie.io.VObjectReader;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class VCardParser {

	public VCardParser() {
	}

	/**
	 * Adds one VNode per BEGIN:VCARD to the builder, in file order. Returns true when there is at
	 * least one card and every card is closed by its END:VCARD; a truncated text gives false.
	 * charset decodes quoted-printable values that carry no CHARSET parameter.
	 */
	public boolean parse(String vcardText, String charset, final VDataBuilder builder) throws IOException {
		final List<VNode> open = new ArrayList<VNode>();
		VObjectReader reader = new VObjectReader(new StringReader(vcardText), SyntaxRules.vcard());
		reader.setDefaultQuotedPrintableCharset(Charset.forName(charset));
		try {
			reader.parse(new VObjectDataAdapter() {
				@Override
				public void onComponentBegin(String name, Context context) {
					if ("VCARD".equalsIgnoreCase(name)) {
						VNode node = new VNode();
						builder.vNodeList.add(node);
						open.add(node);
					}
				}

				@Override
				public void onComponentEnd(String name, Context context) {
					if ("VCARD".equalsIgnoreCase(name) && !open.isEmpty())
						open.remove(open.size() - 1);
				}

				@Override
				public void onProperty(VObjectProperty property, Context context) {
					if (!open.isEmpty())
						open.get(open.size() - 1).propList.add(toNode(property));
				}
			});
		} finally {
			reader.close();
		}
		return !builder.vNodeList.isEmpty() && open.isEmpty();
	}

	private static PropertyNode toNode(VObjectProperty property) {
		PropertyNode node = new PropertyNode();
		node.propName = property.getName().toUpperCase(Locale.US);
		// 2.1 writes types bare (TEL;CELL;VOICE), which vinnie keeps under a null name.
		for (Map.Entry<String, List<String>> param : property.getParameters())
			if (param.getKey() == null || param.getKey().equalsIgnoreCase("TYPE"))
				for (String type : param.getValue())
					for (String t : type.replace("\"", "").split(","))
						if (t.trim().length() > 0)
							node.paramMap_TYPE.add(t.trim().toUpperCase(Locale.US));
		String value = property.getValue();
		if (Arrays.asList("N", "ADR", "ORG").contains(node.propName)) {
			// Structured: components joined with ";", trailing empty ones dropped.
			List<String> parts = new ArrayList<String>(VObjectPropertyValues.parseSemiStructured(value));
			while (!parts.isEmpty() && parts.get(parts.size() - 1).length() == 0)
				parts.remove(parts.size() - 1);
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < parts.size(); i++)
				sb.append(i > 0 ? ";" : "").append(parts.get(i));
			value = sb.toString();
		} else {
			value = VObjectPropertyValues.unescape(value);
		}
		node.propValue = value;
		return node;
	}
}
