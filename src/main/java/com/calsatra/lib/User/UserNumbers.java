/*
 * Extends the profile number set with app numbers and a mobile number, and keeps its own user
 * default apart from the inherited profile default. toSet merges all three sources into the
 * inherited set itself. getDefault tries the user default, then the mobile number, then the first
 * app number, then the profile default, and remembers the choice.
 */
package com.calsatra.lib.User;

import com.calsatra.lib.common.PhoneNumber;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class UserNumbers extends CalsatraNumbers {

	private static final long serialVersionUID = -201453835579900204L;

	private Set<PhoneNumber> _appNumbers = new HashSet<PhoneNumber>();
	private PhoneNumber _mobileNumber = null;
	private PhoneNumber _userDefault = null;

	public UserNumbers() {}


	public void setAppNumbers(Collection<PhoneNumber> numbers){
		_appNumbers.clear();
		_appNumbers.addAll(numbers);
	}

	public void setMobileNumber(String mobile) {
		// An empty string leaves the current mobile number unchanged; null throws.
		if ( mobile.length() > 0 )
			_mobileNumber = new PhoneNumber(mobile);
	}

	public void setMobileNumber(PhoneNumber mobile) {
		if ( mobile.isValid() )
			_mobileNumber = mobile;
	}

	public void clearMobileNumber(){
		_mobileNumber = null;
	}

	@Override
	public Set<PhoneNumber> toSet() {
		Set<PhoneNumber> superNumbers =  super.toSet();
		// App and mobile numbers are added into the live inherited set, so they stay there after
		// clearMobileNumber or a later setAppNumbers, until clear.
		superNumbers.addAll(_appNumbers);

		if ( _mobileNumber != null)
			superNumbers.add(_mobileNumber);

		return superNumbers;
	}

	@Override
	public List<PhoneNumber> toList() {

		List<PhoneNumber> ret = new ArrayList<PhoneNumber>();

		Set<PhoneNumber> set = toSet();
		// A default that is in none of the sources is left out of the list.
		PhoneNumber def = getDefault();
		if ( containsNumber(def) )
			ret.add(def);

		for(PhoneNumber number : set){
			if ( !number.equals(def) )
				ret.add(number);
		}

		return ret;
	}


	/**
	 * Both setDefault overrides write the user default; setProfileDefault is the way to reach the
	 * inherited one.
	 */
	@Override
	public void setDefault(String _default) {
		_userDefault = new PhoneNumber(_default);
	}

	@Override
	public void setDefault(PhoneNumber _default) {
		_userDefault = _default;
	}

	public void setProfileDefault(String _default) {
		super.setDefault(_default);
	}

	public void setProfileDefault(PhoneNumber _default) {
		super.setDefault(_default);
	}

	@Override
	public PhoneNumber getDefault() {

		PhoneNumber selected = null;

		// A stored user default is returned even when it is in no set; defaultIsValid reports that
		// case.
		if (_userDefault != null){
			selected = _userDefault;
		}
		else {

			if (_mobileNumber != null) {
				_userDefault = _mobileNumber;
				selected = _mobileNumber;
			}
			else {
				// HashSet iteration order decides which app number is chosen.
				Iterator<PhoneNumber> iterator = _appNumbers.iterator();
				if (iterator.hasNext()) {
					_userDefault = iterator.next();
					selected = _userDefault;
				}
				else
				{
					// If the profile default is null, _userDefault stays null and the next call
					// runs the chain again.
					_userDefault = super.getDefault(); // Profile Default
					selected = _userDefault ;
				}
			}
		}
		return selected;
	}

	public boolean defaultIsValid() {
		// Checks only the stored user default, so it gives false while that is null, without
		// running the getDefault fallbacks.
		return containsNumber(_userDefault);
	}


	public boolean containsNumber(PhoneNumber number) {

		boolean result = false;

		if (number != null) {
			Set<PhoneNumber> set = toSet();
            result = set.contains(number);
		}

		return result;
	}

	@Override
	public void clear()
	{
		super.clear();
		_appNumbers.clear();

		_userDefault = null;
	}

}
