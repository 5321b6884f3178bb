/*
 * Version listing for this app, served through one shared instance.
 */
package com.bit.mobilewaiter.manager;

import bit.lib.manager.BitVersionManager;

public class VersionManager extends BitVersionManager{
	
    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public synchronized static VersionManager getInstance() {
        if (instance == null) {
        	instance = new VersionManager();
        }
        return (VersionManager) instance;
     }
    
	@Override
	protected String getSubUrl() {
		return "/wt_list_versions?did=";
	}

}
