package com.pelverix.android;

/**
 * A handle describing an in-process HTTP request placed via the
 * WebServiceProvider.
 *
 */
final class RequestHandle {
    
    //================================================================================
    // Fields
    //================================================================================
    
    /**
     * The actual request.
     */
    private com.loopj.android.http.RequestHandle request;
    
    //================================================================================
    // Constructor(s)
    //================================================================================    

    /**
     * Default Ctr.
     * 
     * @param httpRequest The actual internal request.
     */
    public RequestHandle(final com.loopj.android.http.RequestHandle httpRequest) {
        // The request is stored as given and may be null. RequestCancelTask treats null as nothing
        // to cancel.
        this.request = httpRequest;
    }
    
    //================================================================================
    // Property Getters / Setters
    //================================================================================
    
    /**
     * Gets the underlying request.
     * @return The request if such is defined, or null otherwise.
     */
    public final com.loopj.android.http.RequestHandle getRequest() {
        // Returns the stored reference itself, so a cancel through it acts on the live request.
        return this.request;
    }

}
