/*
 * Enumerates a manager's deployment role, each with a display name; toString returns that name and
 * fromString maps it back, so the two round-trip.
 */
package com.zenrelix.ascema.managercore.domain;

public enum ManagerRole {
	STANDALONE("Standalone"), PRIMARY("Primary"), SECONDARY("Secondary");
	
	private final String displayName;
	
	ManagerRole(String name) {
		this.displayName=name;
	}
	
	public String getDisplayName() {
		return displayName;
	}
	
	@Override
	public String toString() {
		return displayName;
	}
	
	public static ManagerRole fromString(String str) {
		switch (str) {
		  case "Standalone":
		    return ManagerRole.STANDALONE;
		  case "Primary":
			  return ManagerRole.PRIMARY;
		  case "Secondary":
			  return ManagerRole.SECONDARY;
		  default: 
			  // Matching is exact and case-sensitive, so "primary" or the constant name "PRIMARY"
			  // both end here; a null argument throws NullPointerException from the switch
			  // instead.
			  throw new RuntimeException("Unknown ManagerRole " + str);
		  }
	}
}
