package com.qualevik.sdk.authenticator.controller;

import android.content.Context;
import android.os.Bundle;

import com.qualevik.sdk.authenticator.exception.ControllerInitializationException;

/**
 * The class used to instantiate controllers.
 */
public class ControllerInstantiator {

    /**
     * Controller instantiator.
     * @param controllerClass The class to initialize.
     * @param context The context to initialize the controller with.
     * @param controllerExtras Controller specific extras passed to the controller's initialization.
     * @return The initialized controller, or null if no class is given.
     */
    public CaptureControllerProtocol initializeFromClass(Class<?> controllerClass, Context context,
                                               Bundle controllerExtras) throws Exception {
        // Stays null only for a null class, the one case in which null is returned.
        CaptureControllerProtocol controller = null;
        if (controllerClass != null) {
            // Requires an accessible no-argument constructor, or newInstance throws.
            Object classInstance = controllerClass.newInstance();
            if (classInstance instanceof CaptureControllerProtocol) {
                // Both interfaces are required; if either is missing,
                // ControllerInitializationException code 2012 is thrown.
                if (classInstance instanceof InitializableController) {
                    // initialize runs before return, so callers always receive an initialized
                    // controller.
                    controller = (CaptureControllerProtocol)classInstance;
                    ((InitializableController)classInstance).initialize(context, controllerExtras);
                } else {
                    throw new ControllerInitializationException(2012,
                            "Controller class " + controllerClass.getName() + " must implement InitializableController.");
                }
            } else {
                throw new ControllerInitializationException(2012,
                        "Controller class " + controllerClass.getName() + " must implement CaptureControllerProtocol.");
            }
        }
        return controller;
    }
}
