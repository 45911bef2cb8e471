package com.pelverix.android;

/**
 * State for the entrypoint request and fetch, thst is
 * sent to the server and may influence the response
 *
 */
enum EntrypointState {
	/** None state */
	NONE 					(0),
	/** Init state */
	INIT 					(1),
	/** First interaction state */
	FIRST_INTERACTION 		(2), 
	/** Tournament results state */
	TOURNAMENT_RESULTS 		(3);
	
    /**
     * These numbers are what GamePreferences stores under npLUCSL and npNUCSL. Changing them
     * changes how stored states read back.
     */
    private final int value;
    /**
     * Create an EntrypointState
     * @param value The state value
     */
    private EntrypointState(int value) {
      this.value = value;
    }
    
    /**
     * Resolve an {@link EntrypointState} from its value
     * @param value the value to resolve for
     * @return the {@link EntrypointState} for the given value, or NONE if there is none
     */
    public static EntrypointState fromValue(int value) {
      for (EntrypointState accountType : EntrypointState.values()) {
        if (accountType.getValue() == value) {
        	return accountType;
        }
      }
      // An unknown stored number, for example 7, resolves to NONE, unlike
      // UserAccountType.fromValue, which returns null.
      return NONE;
    }
    
    /** Get the value of the EntrypointState */
    public int getValue() {
      return value;
    }
};
