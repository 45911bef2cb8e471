package com.pelverix.android;

import java.util.Comparator;

/**
 * A comparator for comparing profile items with each
 * other based on the order property<br>
 * This is for sorting the profile items in an array
 * according to their order index
 * 
 *
 */
final class ProfileSectionComparator implements Comparator {
	final ProfileManager profileManager;

	ProfileSectionComparator(ProfileManager profileManager) {
		this.profileManager = profileManager;
	}
	
	@Override
	public final int compare(Object a, Object b) {
		// Elements that are not ProfileSectionItem make the sort throw ClassCastException.
		UserProfile.GameInfo.ProfileSectionItem oneSection = (UserProfile.GameInfo.ProfileSectionItem)a;
		UserProfile.GameInfo.ProfileSectionItem anotherSection = (UserProfile.GameInfo.ProfileSectionItem)b;
		
		int oneRank = oneSection.getOrder();
		int anotherRank = anotherSection.getOrder();

		// Comparing instead of subtracting avoids overflow. For example, Integer.MIN_VALUE minus 1
		// would wrap to a positive result.
		int rankCmp = 0; 
		if (oneRank < anotherRank) rankCmp =  -1;
		else if (oneRank > anotherRank) rankCmp = 1;
		
		return rankCmp;
	}	
}
