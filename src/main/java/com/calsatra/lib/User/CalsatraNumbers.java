/*
 * Keeps a serializable set of phone numbers plus a preferred default. The default counts only
 * while it is in the set. Otherwise getDefault takes whichever number the HashSet iterates first
 * and stores it as the new default. toList puts a valid default first and the rest after it in set
 * order.
 */
package com.calsatra.lib.User;

import com.calsatra.lib.common.PhoneNumber;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class CalsatraNumbers implements Serializable {

	private static final long serialVersionUID = -1133838182351326307L;

	private HashSet<PhoneNumber> _numbers = new HashSet<PhoneNumber>();
	private PhoneNumber _default = null;

	public CalsatraNumbers() {}

	public void setNumbers(Collection<PhoneNumber> numbers) {
		_numbers.clear();
		_numbers.addAll(numbers);
	}

	public void addNumbers(Collection<PhoneNumber> numbers) {
		_numbers.addAll(numbers);
	}

	public void addNumber(String number) {
		_numbers.add(new PhoneNumber(number));
	}

	public void addNumber(PhoneNumber number) {
		_numbers.add(number);
	}

	public void setDefault(String number) {
		_default = new PhoneNumber(number);
	}

	public void setDefault(PhoneNumber number) {
		_default = number;
	}

	public PhoneNumber getDefault() {
		PhoneNumber selected = null;

		// With an empty set the stored default is left as it is, and null is returned.
		if ( (_default != null) && (_numbers.contains(_default)) ){
			selected = _default; // keep the current default
		}
		else {
			Iterator<PhoneNumber> iterator = _numbers.iterator();
			if (iterator.hasNext()){
				selected = iterator.next();
				_default = selected;
			}
		}

		return selected;
	}

	/**
	 * Returns the live set, so changes made by callers alter this object; UserNumbers.toSet adds
	 * to it directly.
	 */
	public Set<PhoneNumber> toSet() {
		return _numbers;
	}

	public List<PhoneNumber> toList() {
		List<PhoneNumber> retList = new ArrayList<PhoneNumber>();
		if (_default != null && _numbers.contains(_default))
			retList.add(_default);
		for (PhoneNumber number : _numbers) {
			if ( !number.equals(_default) )
				retList.add(number);
		}

		return retList;
	}

	public void clear() {
		_default = null;
		_numbers.clear();
	}

}
