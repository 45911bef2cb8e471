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
    private com.c.a.a.aj request;
    
    //================================================================================
    // Constructor(s)
    //================================================================================    

    /**
     * Default Ctr.
     * 
     * @param httpRequest The actual internal request.
     */
    public RequestHandle(final com.c.a.a.aj httpRequest) {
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
    public final com.c.a.a.aj getRequest() {
        // Returns the stored reference itself, so a cancel through it acts on the live request.
        return this.request;
    }

}
