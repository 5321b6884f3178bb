/*
 * Common base for the app's controllers. It passes the application context to BitController and
 * keeps the Model that subclasses and the database-version parser share.
 */
package com.bit.mobilewaiter.common;

import bit.lib.common.BitController;
import bit.lib.manager.BitResourcesManager;
import bit.lib.manager.BitVersionManager;
import bit.lib.parser.BitDbVerResponseParser;

import com.bit.mobilewaiter.MyApplication;
import com.bit.mobilewaiter.mvc.Model;
import com.bit.mobilewaiter.parser.DbVerResponseParser;

public abstract class CommonController extends BitController {
    protected Model model;

    protected CommonController(BitResourcesManager resourcesManager,
            BitVersionManager versionManager, long serverPeriod, Model model) {
        super(resourcesManager, versionManager, serverPeriod, MyApplication.getAppContext());
        this.model = model;
    }

    /**
     * Each call builds a new DbVerResponseParser bound to the model given to the constructor.
     */
    @Override
    protected BitDbVerResponseParser newDbVerParser() {
        return new DbVerResponseParser(model);
    }

}
