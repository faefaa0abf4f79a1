/*
 * Stand-in for the access-manager runtime: a credential's attributes, each a collection of values.
 */
package com.tivoli.pd.jutil;

import java.util.Collection;
import java.util.HashMap;

public class PDAttrs extends HashMap<String, Collection<PDAttrValue>> {
	private static final long serialVersionUID = 1L;

	/** The values of the attribute, or null when it is absent. */
	public Collection<PDAttrValue> getValues(String name) {
		return get(name);
	}
}
